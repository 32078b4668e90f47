/*
 * WorkManager job that re-registers warnings for every stored device. It loads QRCodeList entries
 * from Common's cache or from preferences, parses each comma-separated entry for the device name
 * and MAC, and calls Common.SetWarns with the phone's MAC. Without network it posts a toast to the
 * main thread and asks WorkManager to retry; an exception fails the run, otherwise it succeeds.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Collection;
import java.util.Iterator;

public class ResetWarnsAlerm extends Worker {
    private String TAG = getClass().getSimpleName();
    public ResetWarnsAlerm(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Stores this context in Common, where the toast and the preference read below get it.
        Common.m_context = context;
    }

    @Override
    public Result doWork() {
        boolean bSucc = true;
        try {
            if (!Common.isNetworkAvailable()) {
                Common.WriteLog("onReceive", TAG, "is Not NetworkAvailable");
                // The worker thread has no Looper, so the toast is shown from the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Common.m_context,"Network is not Available.",Toast.LENGTH_LONG).show();
                    }
                });
                // Retry lets WorkManager run the job again later, per its backoff policy, instead
                // of ending it.
                return Result.retry();
            }
            else {
                // Preferences are read only when the cache is empty; a non-empty cache is used as
                // is.
                if (Common.m_szQRCodeDataList.size() == 0)
                    Common.m_szQRCodeDataList = Common.m_context.getSharedPreferences("QRCodeList", Activity.MODE_PRIVATE).getAll();

                Collection collection = Common.m_szQRCodeDataList.values();
                // With no stored entries nothing is registered, and the run still returns success.
                if (collection.size() > 0) {
                    String[] szToken;
                    Iterator it = collection.iterator();
                    String szDeviceID = "";
                    String szSID = "";
                    String szMac = "";
                    String szDeviceName = "";
                    String szTmp = "";

                    if (Common.m_szphonemac == null || Common.m_szphonemac.equals(""))
                        Common.m_szphonemac = Common.GetphoneMac();

                    while (it.hasNext()) {
                        // Entries are cast to String; a value of another type throws and fails the
                        // run.
                        szTmp = (String) it.next();
                        szToken = szTmp.split(",");
                        for (int i = 0; i < szToken.length; i++) {
                            // The MAC and SID keys are matched at the start of the token, so a
                            // device name holding "MAC" or "SID" does not hit these branches.
                            if (szToken[i].startsWith("MAC:"))
                                szMac = szToken[i].split(":")[1];

                            if (szToken[i].startsWith("SID:"))
                                szSID = szToken[i].split(":")[1];

                            // Example: "DeviceID:42" gives "42", and "DeviceName:Tag" below gives
                            // "Tag".
                            if (szToken[i].contains("DeviceID"))
                                szDeviceID = szToken[i].split(":")[1];

                            if (szToken[i].contains("DeviceName"))
                                szDeviceName = szToken[i].split(":")[1];

                        }
                        Common.WriteLog("SetWarns", TAG, "szDeviceName=" + szDeviceName);
                        // The MAC parsed from the entry goes in the same position that
                        // AutoAddDevice filled with the SID.
                        Common.SetWarns(szDeviceName, Common.m_szphonemac, szMac, "");
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            bSucc = false;
            Log.e(TAG,"ResetWarnsAlerm fail.");
        }

        if (bSucc) {
            Log.e(TAG,"ResetWarnsAlerm finish.");
            return Result.success();
        }
        else {
            Log.e(TAG,"ResetWarnsAlerm fail.");
            return Result.failure();
        }
    }
}
