package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class WarnAlermReceiverTest extends AppTestBase {
    static final String MAC = "A0B1C2D3E4F5";
    static final String RECORD = "0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC + ",DeviceName:Kitchen,DeviceID:d1,userid:" + EMAIL;

    /** The alarm intent Common.SetAlermForWarn would set for the given fire time. */
    private Intent alarm(Calendar fire, int alermId, String days) {
        return new Intent(app.getPackageName(), Uri.parse(MAC), app, WarnAlermReceiver.class)
                .addCategory("ID.fire")
                .putExtra("WarnYear", fire.get(Calendar.YEAR))
                .putExtra("WarnMonth", fire.get(Calendar.MONTH))
                .putExtra("WarnDate", fire.get(Calendar.DATE))
                .putExtra("WarnTime", String.format("%02d%02d", fire.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.MINUTE)))
                .putExtra("days", days)
                .putExtra("DeviceName", "Kitchen")
                .putExtra("AlermID", alermId)
                .putExtra("WarnDesc", "Pills");
    }

    /** "HHmm" some hours away, so no warn time is passed while the test runs. */
    private static String hoursFromNow(int hours) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, hours);
        return String.format("%02d%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    private static String today(Calendar day) {
        return String.valueOf(day.get(Calendar.DAY_OF_WEEK) - 1);
    }

    /** The system delivering the alarm (early: it plays only in its minute, the rest runs anyway). */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarms()).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private boolean serverHasWarn(int id) {
        return Common.QueryWarns(PHONE_MAC, MAC, false).contains("SCH=" + id + ",");
    }

    @Test
    public void inItsMinuteItNotifiesAndReArmsAWeekLater() {
        devices().edit().putString("QRCodeData1", RECORD).commit();
        Calendar now = Calendar.getInstance();
        Intent intent = alarm(now, 3, today(now) + "6");

        new WarnAlermReceiver().onReceive(app, intent);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        String time = now.get(Calendar.HOUR_OF_DAY) + String.format(":%02d", now.get(Calendar.MINUTE));
        assertEquals(time + " Pills (Kitchen)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ScheduledAlarm next = shadowOf(alarms()).getNextScheduledAlarm();
        Calendar week = (Calendar) now.clone();
        week.add(Calendar.DATE, 7);
        assertEquals(week.getTimeInMillis() / 60000, next.getTriggerAtMs() / 60000);
        Intent rearmed = shadowOf(next.operation).getSavedIntent();
        assertEquals(week.get(Calendar.DATE), rearmed.getIntExtra("WarnDate", 0));
        assertEquals(MAC, rearmed.getDataString());
    }

    @Test
    public void aWeekIntoTheNextMonthAndYearIsReArmedWithThem() {
        devices().edit().putString("QRCodeData1", RECORD).commit();
        Calendar fire = new GregorianCalendar(2030, Calendar.DECEMBER, 28, 12, 0);

        new WarnAlermReceiver().onReceive(app, alarm(fire, 3, today(fire)));

        Intent rearmed = shadowOf(shadowOf(alarms()).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(List.of(2031, Calendar.JANUARY, 4), List.of(rearmed.getIntExtra("WarnYear", 0),
                rearmed.getIntExtra("WarnMonth", -1), rearmed.getIntExtra("WarnDate", 0)));
    }

    @Test
    public void forADeviceNoLongerSavedItCancelsItsWarns() {
        assertTrue(Common.nbIot.set_warn(PHONE_MAC, MAC, 1, hoursFromNow(2), "12345", 1, 1, 5));
        assertTrue(Common.nbIot.set_warn(PHONE_MAC, MAC, 2, hoursFromNow(5), "06", 1, 1, 5));
        Common.SetWarns("Kitchen", PHONE_MAC, MAC, "");
        assertEquals(7, shadowOf(alarms()).getScheduledAlarms().size());

        fire(shadowOf(alarms()).peekNextScheduledAlarm());

        assertFalse(serverHasWarn(1));
        assertFalse(serverHasWarn(2));
        assertEquals(List.of(), shadowOf(alarms()).getScheduledAlarms());
    }

    @Test
    public void theTempWarnIsCancelledOnTheDeviceAndNotReArmed() {
        devices().edit().putString("QRCodeData1", RECORD).commit();
        String days = today(Calendar.getInstance());
        assertTrue(Common.nbIot.set_warn(PHONE_MAC, MAC, 10, hoursFromNow(1), days, 1, 1, 5));
        Common.SetAlermForWarn("Kitchen", MAC, 10, hoursFromNow(1), days, "", "Walk");

        fire(shadowOf(alarms()).peekNextScheduledAlarm());

        assertFalse(serverHasWarn(10));
        assertEquals(List.of(), shadowOf(alarms()).getScheduledAlarms());
    }
}
