/*
 * Runs the first step of the remote-reminder setup. On start it shows a spinner while a background
 * thread checks the network. If no contents are loaded yet, it then offers on the UI thread to
 * re-add the account's devices and starts a device access-point scan. The volatile m_WaitProcess
 * flag ties each job to a ShowProgressDialog task, which keeps the spinner up until the job clears
 * the flag, so every job sets it before starting the task and clears it when done. Next waits for
 * any running scan, rescans if nothing was found and opens RemoteReminderActivity only when a
 * device AP exists, while a receiver refreshes Common's Wi-Fi AP list on fresh scan results.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class RemoteReminderFirstActivity extends AppCompatActivity {
    /**
     * The most recently started spinner task; each new job replaces it with a fresh instance.
     */
    protected ShowProgressDialog m_ShowProgressDialog;
    /**
     * Set true before a spinner task starts and cleared when its job ends; ShowProgressDialog
     * polls it every 2 ms, so a path that leaves it true keeps the dialog on screen.
     */
    private volatile boolean m_WaitProcess = false;

    /**
     * The activity as a Context, so anonymous Runnables and dialog listeners can build dialogs and
     * toasts without qualifying this.
     */
    private final Context m_this = this;
    private final Object m_lock = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Published before any spinner task runs, because ShowProgressDialog builds its dialog
        // from Common.m_RemoteReminderFirstActivity rather than from the enclosing activity.
        Common.m_RemoteReminderFirstActivity = this;
        setContentView(R.layout.activity_remotereminder_first);

        // Registered in onCreate and unregistered in onDestroy, so scan results are handled for
        // the activity's whole lifetime, not only while it is visible.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mwifiScanReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A one-element array, so the UI-thread Runnable can assign the result of LoadUserDevices
        // from inside an anonymous class.
        final boolean [] bLoadUserDevices = {false};

        // The flag must be true before execute, or the background poll could see false and dismiss
        // the spinner immediately.
        m_WaitProcess = true;
        m_ShowProgressDialog = new ShowProgressDialog();
        m_ShowProgressDialog.execute();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetched once and cached in Common for later use here and elsewhere.
                    if (Common.m_WifiManager == null)
                        Common.m_WifiManager = (WifiManager) m_this.getSystemService(Context.WIFI_SERVICE);

                    // When the network is down or contents are already loaded, nothing is loaded
                    // and the spinner is closed at once.
                    if (Common.isNetworkAvailable() && Common.m_szContents.equals("")) {
                        // LoadUserDevices builds dialogs and the button is updated, so this work
                        // is posted to the UI thread; the flag is cleared only at the end of that
                        // posted work.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bLoadUserDevices[0] = LoadUserDevices(Common.szEmail, Common.szPwd);
                                LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                // A scan with argument 1000 starts only when at least one location
                                // provider is on and no device AP is known yet.
                                if ((lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) || lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) && Common.m_DeviceAPlist.size() == 0)
                                    Common.ScanDeviceAP(1000);

                                Button btnNext = findViewById(R.id.btnNext);
                                // Next is enabled only while Wi-Fi is on, and its text colour
                                // follows the enabled state.
                                btnNext.setEnabled(Common.m_WifiManager.isWifiEnabled());
                                btnNext.setTextColor(btnNext.isEnabled() ? getColorStateList(R.color.RemoteReminder_White) : getColorStateList(R.color.RemoteReminder_dark));
                                m_WaitProcess = false;
                            }
                        });
                    } else
                        m_WaitProcess = false;
                } catch (Exception e) {
                    // Cleared on failure too, so the spinner task stops polling and dismisses the
                    // dialog.
                    m_WaitProcess = false;
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mwifiScanReceiver);
        // Cleared only if the static reference still points here, so a newer instance that already
        // replaced it is left untouched.
        if (Common.m_RemoteReminderFirstActivity == this)
            Common.m_RemoteReminderFirstActivity = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back explicitly opens MainActivity and finishes this screen, then still passes the key
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(RemoteReminderFirstActivity.this, MainActivity.class);
            startActivity(intent);

            RemoteReminderFirstActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The button is disabled at once to block repeated taps and re-enabled on each outcome: the
     * location prompt, the not-found dialog, the failure toast, or the move to the next screen.
     */
    public void onNext(View v) {
        v.setEnabled(false);
        try {
            LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Either GPS or network location is enough; only when both are off does it stop and
            // ask for location to be turned on.
            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                new AlertDialog.Builder(m_this).setMessage("請開啟定位服務").setPositiveButton(android.R.string.ok, null).show();
                v.setEnabled(true);
            } else {
                m_WaitProcess = true;
                m_ShowProgressDialog = new ShowProgressDialog();
                m_ShowProgressDialog.execute();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the start-up scan found nothing, it first waits for any scan
                            // thread still running, polling every 20 ms, and only then scans again
                            // with argument 0 if the list is still empty.
                            if (Common.m_DeviceAPlist.size() == 0) {
                                while (Common.m_Thread_ScanDeiceAP.isAlive())
                                    Thread.sleep(20);
                                if (Common.m_DeviceAPlist.size() == 0)
                                    Common.ScanDeviceAP(0);
                            }
                            // Cleared before posting the result, so the spinner goes away as the
                            // dialog or the next screen appears.
                            m_WaitProcess = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (Common.m_DeviceAPlist.size() == 0)
                                    {
                                        new AlertDialog.Builder(m_this).setMessage("找不到設備,請確認已開啟WIFI網路及設備電源已經開啟而且在重置的狀態").setPositiveButton(android.R.string.ok, null).show();
                                        v.setEnabled(true);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(RemoteReminderFirstActivity.this, RemoteReminderActivity.class);
                                        intent.putExtra("IsFriendDevice_EXTRA", 0);
                                        startActivity(intent);
                                        v.setEnabled(true);
                                        RemoteReminderFirstActivity.this.finish();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            m_WaitProcess = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(m_this, "搜尋設備失敗!", Toast.LENGTH_SHORT).show();
                                    v.setEnabled(true);
                                }
                            });
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the locally stored QRCodeList preferences; when that store is empty it offers to
     * fetch the account's devices from the server, otherwise it only checks location. The return
     * value is true exactly when the store was empty and the offer was shown, not whether a device
     * was added, since the answer arrives later through the listeners. It builds dialogs, so it
     * must run on the UI thread.
     */
    private boolean LoadUserDevices(String user_id, String user_pwd) {
        final LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        final SharedPreferences sp = getSharedPreferences("QRCodeList", Activity.MODE_PRIVATE);
        Map<String, ?> data = sp.getAll();
        if (data.size() == 0) {
            // Tapping outside does not dismiss this dialog, so the user answers yes or no.
            new AlertDialog.Builder(m_this)
                    .setTitle("新增設備")
                    .setMessage("是否要自動加入之前設定的設備?")
                    .setNegativeButton(R.string.AlertBtnNO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining still checks location, since both the scan and Next depend
                            // on it.
                            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                                new AlertDialog.Builder(m_this).setMessage("請開啟定位服務").setPositiveButton(android.R.string.ok, null).show();
                            }
                        }
                    })
                    .setPositiveButton(R.string.AlertBtnYES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same spinner protocol as onStart: flag first, then the task, and the
                            // worker clears the flag after AutoAddDevice returns.
                            m_WaitProcess = true;
                            m_ShowProgressDialog = new ShowProgressDialog();
                            m_ShowProgressDialog.execute();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final boolean bSucc = AutoAddDevice(user_id, user_pwd);
                                    m_WaitProcess = false;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Set on every outcome, not only on success.
                                            Common.m_bFirst = true;
                                            if (bSucc) {
                                                // Success with m_bHasDevice false means the server
                                                // answered but no device of type code 7 was stored;
                                                // only when at least one was stored are callbacks
                                                // set and MainActivity reopened.
                                                if (m_bHasDevice) {
                                                    Common.SetDevicesCallback();
                                                    Toast.makeText(m_this, "設備加入完成!", Toast.LENGTH_SHORT).show();
                                                    Intent intent = new Intent();
                                                    intent.setClass(RemoteReminderFirstActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    RemoteReminderFirstActivity.this.finish();
                                                } else
                                                    Toast.makeText(m_this, "找不到已經存在的設備!", Toast.LENGTH_SHORT).show();
                                            } else
                                                Toast.makeText(m_this, "設備加入失敗!", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                }
                            }).start();
                        }
                    })
                    .show().setCanceledOnTouchOutside(false);

        } else {
            if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lmgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                new AlertDialog.Builder(m_this).setMessage("請開啟定位服務").setPositiveButton(android.R.string.ok, null).show();
            }
        }
        // Example: an empty store has size 0, so the offer is shown and true is returned; a store
        // holding one entry returns false.
        return data.size() == 0;
    }

    /**
     * Shows an indeterminate spinner on the activity held in Common, waits in the background until
     * m_WaitProcess is false, then dismisses the spinner. It takes no input and reports no
     * progress.
     */
    private class ShowProgressDialog extends AsyncTask<String, Void, Void> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Uses the instance stored in Common, which onCreate sets before any task is started.
            mProgressDialog = new ProgressDialog(Common.m_RemoteReminderFirstActivity);
            mProgressDialog.setMessage(Common.m_RemoteReminderFirstActivity.getString(R.string.szProcessing));
            mProgressDialog.setCanceledOnTouchOutside(false);

            mProgressDialog.setIndeterminate(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
        }

        @Override
        protected synchronized Void doInBackground(String... unused) {
            // Keep the dialog up until the running job clears m_WaitProcess
            try {
                while (m_WaitProcess) {
                    Thread.sleep(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return (null);
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Runs on the UI thread once the wait loop ends, so the dialog can be dismissed here.
            mProgressDialog.dismiss();
        }
    }

    /**
     * Set by AutoAddDevice to whether any type-7 device was stored, and read by the dialog's UI
     * callback after the worker finishes.
     */
    boolean m_bHasDevice = false;

    /**
     * Runs on a worker thread. It fetches an access token if none is cached, lists the user's
     * devices and fetches details for each. Each detail entry whose type code resolves to 7 is
     * saved as a comma-separated key:value string under QRCodeData1, QRCodeData2 and so on, and is
     * registered with SetWarns. Any exception, such as malformed JSON, makes it return false.
     */
    private synchronized boolean AutoAddDevice(String userId, String userPwd) {
        boolean bSucc = true;
        try {
            final SharedPreferences sp = getSharedPreferences("QRCodeList", Activity.MODE_PRIVATE);

            if (Common.m_AccessToken.equals(""))
                Common.m_AccessToken = Common.nbIot.get_access_token();

            String DeviceID = "";
            String SID = "";
            String szDevices = Common.nbIot.get_user_device(userId, userPwd);
            JSONArray jsonArray = new JSONArray(szDevices);
            int iQRCodeCount = 0;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("device_id")) DeviceID = jsonObject.getString("device_id");
                if (jsonObject.has("sid")) SID = jsonObject.getString("sid");

                String szDeviceInfo = Common.nbIot.GetDeviceInfo(DeviceID);
                // Null or empty details skip that device without failing the whole run.
                if (szDeviceInfo == null || szDeviceInfo.equals("")) continue;

                JSONArray jsonArray2 = new JSONArray(szDeviceInfo);
                for (int j = 0; j < jsonArray2.length(); j++) {
                    jsonObject = jsonArray2.getJSONObject(j);

                    String DeviceName = jsonObject.getString("name");
                    String DeviceTypeStr = jsonObject.getString("type");
                    int DeviceType = 0;

                    // The type may come as a number or as a name: "7" is parsed and mapped to its
                    // name by GetDeviceType, while a name is mapped to its code by GetTypeCode, so
                    // both forms end with a code and a name.
                    if (Common.IsNumber(DeviceTypeStr)) {
                        DeviceType = Integer.parseInt(DeviceTypeStr);
                        DeviceTypeStr = Common.GetDeviceType(DeviceType);
                    } else
                        DeviceType = Common.GetTypeCode(DeviceTypeStr);

                    if (DeviceType == 7) {
                        iQRCodeCount++;
                        // Example: a type-7 device named Tag with SID ab12 yields "...,Type
                        // Code:7,MAC:AB12,DeviceName:Tag,...", which ResetWarnsAlerm later splits
                        // on commas and colons.
                        String QRcode = "0,Device Type:" + DeviceTypeStr + ",Type Code:" + String.valueOf(DeviceType) + ",MAC:" + SID.toUpperCase() + ",DeviceName:" + DeviceName + ",DeviceID:" + DeviceID + ",userid:" + Common.szEmail;
                        // Numbering counts only stored entries, so if only the second and third
                        // devices are type 7, their keys are QRCodeData1 and QRCodeData2; apply
                        // writes asynchronously.
                        String tag = "QRCodeData" + String.valueOf(iQRCodeCount);
                        sp.edit().putString(tag, QRcode).apply();

                        // The phone MAC is looked up once and then cached in Common.
                        if (Common.m_szphonemac == null || Common.m_szphonemac.equals(""))
                            Common.m_szphonemac = Common.GetphoneMac();

                        // The SID is passed in the MAC position, the same value stored after
                        // "MAC:" above.
                        Common.SetWarns(DeviceName, Common.m_szphonemac, SID, "");
                    }
                }
            }
            m_bHasDevice = iQRCodeCount > 0;
            Common.m_bFirst = true;
        } catch (Exception e) {
            e.printStackTrace();
            bSucc = false;
        }
        return bSucc;
    }

    private BroadcastReceiver mwifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                    // Only acts on scan results that the system marks as updated; a broadcast with
                    // EXTRA_RESULTS_UPDATED false, or with no action, is ignored.
                    boolean success = intent.getBooleanExtra(
                            WifiManager.EXTRA_RESULTS_UPDATED, false);
                    if (success)
                        Common.GetWifiAPList();
                }
            }
        }
    };
}
