/*
 * WorkManager worker that, when run, starts a java.util.Timer that repeats CheckAlermMessageTask
 * every ten minutes, then reports success at once. Its constructor first sets up shared Common
 * state: the context, the QR-code list reloaded from the "QRCodeList" preferences when it is
 * empty, and an empty alarm-message map when none exists.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Timer;

public class CheckAlermMessage extends Worker {

    private String TAG = getClass().getSimpleName();
    /**
     * The value is 600000 ms, which is ten minutes between task runs; the first run has no delay.
     */
    private long m_nWait = 600000;
    int m_nTime=0;

    public CheckAlermMessage(Context context, WorkerParameters params) {
        super(context, params);
        try {
            Common.m_bAppFirstStart = false;
            if (Common.m_context == null) Common.m_context = getApplicationContext();
            if (Common.m_szQRCodeDataList.size() == 0) {
                Common.m_szQRCodeDataList = Common.m_context.getSharedPreferences("QRCodeList", 0).getAll();
            }
            if(Common.g_szAlermMessage == null) Common.g_szAlermMessage = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    synchronized public Result doWork() {
        // doWork returns before the task has run, and the timer keeps firing on its own thread
        // after the worker finishes.
        new Timer().schedule(new CheckAlermMessageTask(this), 0, m_nWait);
        return Result.success();
    }
}
