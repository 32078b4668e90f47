/*
 * Handles the system boot broadcast by calling Common.RunJobService_ResetWarnsAlerm, first storing
 * the receiving context in the shared Common.m_context if none is set yet.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    private String TAG = getClass().getSimpleName();

    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        try {
            if(Common.m_context == null)Common.m_context = context;
            if (intent != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                Common.RunJobService_ResetWarnsAlerm();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are printed and logged through Common.WriteLog under this class's name, so
            // no exception leaves the receiver.
            Common.WriteLog("onReceive fail",TAG,e.getMessage());
        }
    }
}
