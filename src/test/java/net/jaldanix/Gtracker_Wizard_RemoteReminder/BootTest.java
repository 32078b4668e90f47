/*
 * Checks what a BOOT_COMPLETED broadcast leads to. One test checks that the single ResetWarnsAlerm
 * work it enqueues turns each warn listed on the server into phone alarms on the right weekdays
 * and times. The other checks that without an active network the work is left enqueued for a retry
 * and succeeds once the network returns.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class BootTest extends AppTestBase {
    static final String MAC = "A0B1C2D3E4F5";

    private WorkInfo bootAndReset() throws Exception {
        // Idling the main looper lets the boot receiver run. WorkManager tags each request with
        // its worker's class name, which is what the lookup here relies on.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(ResetWarnsAlerm.class.getName()).get();
        assertEquals(1, works.size());
        return works.get(0);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void afterBootEveryWarnTheServerListsGetsItsPhoneAlarms() throws Exception {
        devices().edit().putString("QRCodeData1", "0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC
                + ",DeviceName:Kitchen,DeviceID:d1,userid:" + EMAIL).commit();
        // Warn 1 at 07:30 on days "135" (Monday, Wednesday, Friday); warn 2 at 21:15 on day "0"
        // (Sunday).
        assertTrue(Common.nbIot.set_warn(PHONE_MAC, MAC, 1, "0730", "135", 1, 1, 5));
        assertTrue(Common.nbIot.set_warn(PHONE_MAC, MAC, 2, "2115", "0", 1, 1, 5));

        long now = System.currentTimeMillis();
        assertEquals(WorkInfo.State.SUCCEEDED, bootAndReset().getState());

        List<String> fired = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Every alarm must lie in the future and within a week, with one hour of slack.
            assertTrue(alarm.getTriggerAtMs() > now && alarm.getTriggerAtMs() <= now + 7 * 86400000L + 3600000L);
            assertEquals(MAC, intent.getDataString());
            assertEquals("Kitchen", intent.getStringExtra("DeviceName"));
            assertEquals(at.get(Calendar.DATE), intent.getIntExtra("WarnDate", 0));
            // Builds "AlermID@weekday HHmm=WarnTime", with weekday 0 for Sunday, from the alarm's
            // actual trigger time.
            fired.add(intent.getIntExtra("AlermID", 0) + "@" + (at.get(Calendar.DAY_OF_WEEK) - 1)
                    + String.format(" %02d%02d=", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)) + intent.getStringExtra("WarnTime"));
        }
        // Sorting keeps the check independent of the order the alarms were scheduled in.
        fired.sort(null);
        // Four alarms, one per weekday, show that days sharing a request code do not replace each
        // other.
        assertEquals(List.of("1@1 0730=0730", "1@3 0730=0730", "1@5 0730=0730", "2@0 2115=2115"), fired);
    }

    @Test
    public void withoutANetworkTheResetIsRetried() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Leaves the phone with no active network while the boot work runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        WorkInfo work = bootAndReset();
        // The work is waiting for a retry after one run, not failed.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        assertEquals(1, work.getRunAttemptCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Marks the retry's wait as over so the work runs again at once, now with the network
        // back.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState());
    }
}
