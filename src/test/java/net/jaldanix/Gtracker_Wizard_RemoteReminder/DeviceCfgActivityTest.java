/*
 * Drives DeviceCfgActivity through Robolectric against the test server and checks what it saves on
 * the server, in preferences and as scheduled phone alarms. Before each test the clock is fixed at
 * a Wednesday 10:00; show() then opens the screen and inflates its options menu into a
 * MenuBuilder, and open() also waits for the display panel to fill. Server state is read back
 * through Common.QueryWarns and Common.ReadWarnDesc. Alarms are read from the AlarmManager shadow,
 * filtered by receiver and alarm id, and daysAhead measures each alarm from midnight of the fixed
 * day.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceCfgActivityTest extends AppTestBase {
    /**
     * The MAC of the device opened by show(), so warns, descriptions and alarms in every test are
     * keyed by it.
     */
    static final String MAC = "A0B1C2D3E4F5";
    /**
     * Replaced on each call to show(), so after reopening, findViewById reads the new screen.
     */
    private DeviceCfgActivity cfg;
    /**
     * Rebuilt by show() for each new screen; select(int) finds its items here.
     */
    private MenuBuilder menu;
    /**
     * The fixed time in milliseconds; daysAhead subtracts 10 hours from it to reach that
     * Wednesday's midnight.
     */
    private long clock;

    /**
     * The app takes the time of day from android.icu Calendar, which reads Robolectric's clock: a
     * Wednesday, 10:00, some days ahead, so the warns here fall on other days or later today.
     */
    @Before
    public void setClockToAWednesdayMorning() {
        // Moving 7 days ahead before setting the weekday keeps the Wednesday at least one day
        // after the real date, whatever day the week starts on: the weekday offset within a week
        // is at most 6.
        Calendar wednesday = Calendar.getInstance();
        wednesday.add(Calendar.DATE, 7);
        wednesday.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        wednesday.set(Calendar.MINUTE, 0);
        wednesday.set(Calendar.SECOND, 0);
        wednesday.set(Calendar.MILLISECOND, 0);
        clock = wednesday.getTimeInMillis();
        SystemClock.setCurrentTimeMillis(clock);
    }

    @Test
    public void displayAndLocationAreSavedToTheServerAndShownOnReopening() throws Exception {
        open();
        Spinner county = cfg.findViewById(R.id.spCounty), site = cfg.findViewById(R.id.spSiteName);
        // The county spinner is filled from the station data, which is also written to the
        // external cache file checked next.
        assertEquals(Arrays.asList("臺北市", "新北市", "臺中市", "高雄市"), items(county));
        File cache = new File(cfg.getExternalCacheDir(), "AirsData_temp_TW.dat");
        assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("\"SiteName\":\"忠明\""));

        // Index 2 is 臺中市, which refills the site spinner with its three stations; index 1 of those
        // is 忠明, whose coordinates fill the latitude and longitude fields.
        select(county, 2);
        assertEquals(Arrays.asList("西屯", "忠明", "大里"), items(site));
        select(site, 1);
        assertEquals("24.151958", text(R.id.edtlat));
        assertEquals("120.641092", text(R.id.edtlng));
        // The reopened screen shows these indexes as 12小時制, F, AQI, UV and UTC+9 (index 21), which
        // is how the asserts below check them.
        select(cfg.findViewById(R.id.spTimesystem), 0);
        select(cfg.findViewById(R.id.sptempidx), 1);
        select(cfg.findViewById(R.id.spairidx), 1);
        select(cfg.findViewById(R.id.spuvidx), 0);
        select(cfg.findViewById(R.id.sptzone), 21);
        cfg.findViewById(R.id.btnSaveDisplayMode).performClick();
        // The save shows two toasts; waiting for both before reading the latest keeps the success
        // check from seeing a save still in progress.
        waitUntil("two save toasts", () -> ShadowToast.shownToastCount() == 2);
        assertEquals(cfg.getString(R.string.SaveSucc), ShadowToast.getTextOfLatestToast());

        // The phone forgets its copies, so the reopened panel shows what the server holds.
        Common.m_DisplaySettingData.clear();
        Common.m_LocationSettingData.clear();
        open();
        // Because the local copies were cleared, these values can only come from the server's
        // saved settings.
        assertEquals("臺中市", selected(R.id.spCounty));
        assertEquals("忠明", selected(R.id.spSiteName));
        assertEquals("24.151958", text(R.id.edtlat));
        assertEquals("12小時制", selected(R.id.spTimesystem));
        assertEquals("F", selected(R.id.sptempidx));
        assertEquals("AQI", selected(R.id.spairidx));
        assertEquals("UV", selected(R.id.spuvidx));
        assertEquals("UTC+9", selected(R.id.sptzone));
    }

    @Test
    public void displayPanelFillsOnceASlowStationListArrivesWithoutHoldingTheScreen() {
        // A task queued ahead of the station-list load holds it back, as a slow network would.
        CountDownLatch network = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocked task holds back every AsyncTask
        // queued after it, including the station-list load.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                network.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            show();
            // Idling the main looper while the load is blocked returns only if the activity does
            // not wait for the load on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Released in finally so the executor is freed even if show() fails; otherwise later
            // AsyncTasks would stay queued behind the blocked task.
            network.countDown();
        }
        waitForDisplayPanel();
        // No toast means the late arrival is not reported as an error.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void repeatingWarnIsAddedWithItsAlarmsListedEditedAndDeleted() throws Exception {
        // Warn id 1 already exists, so the list starts with one row and the new-warn form picks id
        // 2.
        Common.nbIot.set_warn(PHONE_MAC, MAC, 1, "0600", "0", 1, 1, 5);
        open();
        select(R.id.mnusetwarn);
        ListView list = cfg.findViewById(R.id.lstDeviceWarns);
        waitUntil("the warn list", () -> list.getChildCount() == 1);

        cfg.findViewById(R.id.btnAddWarn).performClick();
        // The form is taken as filled once the blink seconds show their default of 5.
        waitUntil("the new warn form", () -> text(R.id.edtsecondOfBlink).equals("5"));
        assertEquals("2", selected(R.id.spID));
        // The save checks the time first (MissWarnTime) and then the days (MissDays), so each
        // check is reached by fixing only the earlier field.
        setText(R.id.edtWarntime, "");
        cfg.findViewById(R.id.btnwarnSave).performClick();
        assertEquals(cfg.getString(R.string.MissWarnTime), ShadowToast.getTextOfLatestToast());
        setText(R.id.edtWarntime, "07:30");
        cfg.findViewById(R.id.btnwarnSave).performClick();
        assertEquals(cfg.getString(R.string.MissDays), ShadowToast.getTextOfLatestToast());

        ((CheckBox) cfg.findViewById(R.id.chk1)).setChecked(true);
        ((CheckBox) cfg.findViewById(R.id.chk5)).setChecked(true);
        setText(R.id.edtWarnDesc, "Pills");
        cfg.findViewById(R.id.btnwarnSave).performClick();
        waitUntil("the warn list with the new warn", () -> list.getChildCount() == 2);
        assertEquals(cfg.getString(R.string.SaveSucc), ShadowToast.getTextOfLatestToast());
        // The server entry holds id 2 and the time without its colon, 0730.
        assertTrue(Common.QueryWarns(PHONE_MAC, MAC, false).contains("SCH=2,1,0730,15,PLAY="));
        assertEquals("Pills", Common.ReadWarnDesc(MAC, 2));
        List<ScheduledAlarm> alarms = alarmsOf(2);
        // Each checked day gets its own alarm; from a Wednesday these fall 2 and 5 days later, on
        // Friday and Monday, and alarmsOf sorts them in that order.
        assertEquals(2, alarms.size());
        assertEquals(Arrays.asList(2, 5), Arrays.asList(daysAhead(alarms.get(0)), daysAhead(alarms.get(1))));
        assertEquals("Pills", intentOf(alarms.get(0)).getStringExtra("WarnDesc"));
        // The new warn is the second row, after the existing id 1.
        View row = list.getChildAt(1);
        assertEquals("編號:2", ((TextView) row.findViewById(R.id.lblID)).getText().toString());
        assertEquals("0730", ((TextView) row.findViewById(R.id.txtWarnTime)).getText().toString());
        assertTrue(((ToggleButton) row.findViewById(R.id.tog1)).isChecked());
        assertTrue(((ToggleButton) row.findViewById(R.id.tog5)).isChecked());
        assertFalse(((ToggleButton) row.findViewById(R.id.tog0)).isChecked());

        // Clearing the form first proves that Edit reloads it; the time comes back with a colon,
        // 07:30, although it is stored as 0730.
        setText(R.id.edtWarntime, "");
        setText(R.id.edtWarnDesc, "");
        ((CheckBox) cfg.findViewById(R.id.chk1)).setChecked(false);
        row.findViewById(R.id.btnEdit).performClick();
        waitUntil("the warn loaded back", () -> text(R.id.edtWarnDesc).equals("Pills"));
        assertEquals("07:30", text(R.id.edtWarntime));
        assertTrue(((CheckBox) cfg.findViewById(R.id.chk1)).isChecked());
        assertTrue(((CheckBox) cfg.findViewById(R.id.chk5)).isChecked());
        assertFalse(((CheckBox) cfg.findViewById(R.id.chk0)).isChecked());

        ServerSocket silent = silentServer();
        row.findViewById(R.id.btnDel).performClick();
        // The button is already disabled when the click returns, so the request runs off the main
        // thread while the silent socket answers nothing.
        assertFalse(row.findViewById(R.id.btnDel).isEnabled()); // the screen is not held while the server is silent
        // Closing the socket makes the request fail: the button is enabled again, a failure toast
        // names the id, and the row stays.
        silent.close();
        waitUntil("the delete answer", () -> row.findViewById(R.id.btnDel).isEnabled());
        assertEquals("鬧鈴 2 刪除失敗", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getChildCount());

        // Points the host back at the test server so the second delete succeeds.
        Common.SetServerHost("127.0.0.1:" + server.getPort());
        row.findViewById(R.id.btnDel).performClick();
        waitUntil("the row gone", () -> list.getChildCount() == 1);
        assertEquals("鬧鈴 2 已刪除", ShadowToast.getTextOfLatestToast());
        assertFalse(Common.QueryWarns(PHONE_MAC, MAC, false).contains("SCH=2,"));
        // Only the deleted warn's alarms are cancelled; the alarm for id 1 remains.
        assertEquals(0, alarmsOf(2).size());
        assertEquals(1, alarmsOf(1).size());
    }

    @Test
    public void addingAWarnWithAllNineIdsUsedSaysTheListIsFull() {
        // Ids 1 to 9 are all taken, so the add button has no free id to offer.
        for (int id = 1; id <= 9; id++)
            Common.nbIot.set_warn(PHONE_MAC, MAC, id, "0600", "0", 1, 1, 5);
        open();
        select(R.id.mnusetwarn);
        ListView list = cfg.findViewById(R.id.lstDeviceWarns);
        View add = cfg.findViewById(R.id.btnAddWarn);
        // Also waits for the add button's listener, since a click before it is attached would do
        // nothing.
        waitUntil("the nine warns", () -> list.getAdapter() != null && list.getAdapter().getCount() == 9 && add.hasOnClickListeners());
        add.performClick();
        assertEquals(cfg.getString(R.string.WarnFull), ShadowToast.getTextOfLatestToast());
        // The list stays shown and the warn form stays hidden.
        assertEquals(View.VISIBLE, cfg.findViewById(R.id.cvwarnlist).getVisibility());
        assertEquals(View.INVISIBLE, cfg.findViewById(R.id.cvwarn).getVisibility());
    }

    @Test
    public void savingAWarnKeepsTheDescriptionOfAnotherWarnThatNamesItsId() {
        Common.nbIot.set_warn(PHONE_MAC, MAC, 2, "0600", "0", 1, 1, 5);
        // The description "Call at 1:30" contains "1:", so saving id 1 must match whole ids and
        // keep id 2's entry.
        app.getSharedPreferences("WarnDesc", Context.MODE_PRIVATE).edit().putStringSet(MAC, new HashSet<>(Arrays.asList("2:Call at 1:30"))).commit();
        open();
        select(R.id.mnusetwarn);
        View add = cfg.findViewById(R.id.btnAddWarn);
        waitUntil("the warn list", () -> add.hasOnClickListeners());
        add.performClick();
        waitUntil("the new warn form", () -> text(R.id.edtsecondOfBlink).equals("5"));
        // Id 2 is taken, so the form offers the lowest free id, 1.
        assertEquals("1", selected(R.id.spID));
        ((CheckBox) cfg.findViewById(R.id.chk1)).setChecked(true);
        setText(R.id.edtWarnDesc, "Pills");
        cfg.findViewById(R.id.btnwarnSave).performClick();
        waitUntil("the save toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Pills", Common.ReadWarnDesc(MAC, 1));
        assertEquals("Call at 1:30", Common.ReadWarnDesc(MAC, 2));
    }

    @Test
    public void tempWarnIsSavedAsId10ForTodayAndShownBack() {
        open();
        select(R.id.mnusettempwarn);
        // The temp warn length defaults to 30.
        waitUntil("the temp warn panel", () -> text(R.id.edtTempWarnLenght).equals("30"));
        setText(R.id.edtTempWarnLenght, "45");
        setText(R.id.edtTempWarnDesc, "Tea");
        cfg.findViewById(R.id.btntempwarnSave).performClick();
        waitUntil("the save toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(cfg.getString(R.string.SaveSucc), ShadowToast.getTextOfLatestToast());
        // From the 10:00 clock, a length of 45 gives 1045, stored under id 10.
        assertTrue(Common.QueryWarns(PHONE_MAC, MAC, true).contains("SCH=10,1,1045,3,PLAY="));
        // The temp warn's phone alarm is looked up under alarm id 103, and its single alarm falls
        // today, 0 days ahead.
        List<ScheduledAlarm> alarms = alarmsOf(103);
        assertEquals(1, alarms.size());
        assertEquals(0, daysAhead(alarms.get(0)));

        waitUntil("the saved temp warn shown back", () -> text(R.id.txtlatestWarnTime).equals("1045"));

        // Saved again in a row, the new temp warn replaces the one shown, on the server and on the phone.
        setText(R.id.edtTempWarnLenght, "50");
        cfg.findViewById(R.id.btntempwarnSave).performClick();
        waitUntil("the second save toast", () -> ShadowToast.shownToastCount() == 2);
        assertTrue(Common.QueryWarns(PHONE_MAC, MAC, true).contains("SCH=10,1,1050,3,PLAY="));
        alarms = alarmsOf(103);
        assertEquals(1, alarms.size());
        assertEquals("1050", intentOf(alarms.get(0)).getStringExtra("WarnTime"));

        waitUntil("the second temp warn shown back", () -> text(R.id.txtlatestWarnTime).equals("1050"));
        // Clearing the field before reopening proves that the length 50 and the description are
        // loaded back rather than left over.
        setText(R.id.edtTempWarnLenght, "");
        select(R.id.mnusettempwarn);
        waitUntil("the length shown back on reopening", () -> text(R.id.edtTempWarnLenght).equals("50"));
        assertEquals("Tea", text(R.id.edtTempWarnDesc));
    }

    /** Opens the screen and waits until its display panel is filled and no progress dialog is left. */
    private void open() {
        show();
        waitForDisplayPanel();
    }

    private void waitForDisplayPanel() {
        // Both conditions are needed: the latitude field fills when the data arrives, and the
        // dialog check makes sure no progress dialog is still covering the screen.
        waitUntil("the display panel", () -> !text(R.id.edtlat).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the screen for the device as the app saves it, with its options menu. */
    private void show() {
        // The extra key is spelled as the app reads it, and the record has the comma-separated
        // form the app stores for a device, with the test account's email.
        Intent intent = new Intent(app, DeviceCfgActivity.class).putExtra("DaviceData_EXTRA",
                "0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC + ",DeviceName:Kitchen,DeviceID:dev-1,userid:" + EMAIL);
        // setup() runs the activity through create, start and resume.
        cfg = Robolectric.buildActivity(DeviceCfgActivity.class, intent).setup().get();
        // The options menu is built and filled by calling onCreateOptionsMenu directly, so
        // select(int) can find its items.
        menu = new MenuBuilder(cfg);
        cfg.onCreateOptionsMenu(menu);
    }

    private void select(int menuItem) {
        cfg.onOptionsItemSelected(menu.findItem(menuItem));
    }

    private void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        waitUntil("the selection", () -> true);
    }

    private String selected(int spinner) {
        // String.valueOf turns a missing selection into "null" instead of throwing.
        return String.valueOf(((Spinner) cfg.findViewById(spinner)).getSelectedItem());
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add(String.valueOf(adapter.getItem(i)));
        return items;
    }

    private String text(int view) {
        return ((TextView) cfg.findViewById(view)).getText().toString();
    }

    private void setText(int view, String text) {
        ((TextView) cfg.findViewById(view)).setText(text);
    }

    /** The phone alarms for WarnAlermReceiver with this alarm ID. */
    private List<ScheduledAlarm> alarmsOf(int alarmId) {
        List<ScheduledAlarm> found = new ArrayList<>();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = intentOf(alarm);
            // Both the receiver class and the AlermID extra must match; the -1 default leaves out
            // alarms that lack the extra.
            if (intent.getComponent().getClassName().equals(WarnAlermReceiver.class.getName()) && intent.getIntExtra("AlermID", -1) == alarmId)
                found.add(alarm);
        }
        // Sorted by trigger time so callers can index the alarms in firing order.
        found.sort((a, b) -> Long.compare(a.getTriggerAtMs(), b.getTriggerAtMs()));
        return found;
    }

    private static Intent intentOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** Whole days from the clock's day to the alarm's, after checking it fires at its warn's time. */
    private int daysAhead(ScheduledAlarm alarm) {
        Calendar fire = Calendar.getInstance();
        fire.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm's hour and minute, formatted as HHmm, must equal its WarnTime extra.
        assertEquals(intentOf(alarm).getStringExtra("WarnTime"), String.format("%02d%02d", fire.get(Calendar.HOUR_OF_DAY), fire.get(Calendar.MINUTE)));
        // The clock minus 10 hours is that Wednesday's midnight; for example, an alarm on Friday
        // at 07:30 is 2 days and 7.5 hours later, and integer division gives 2.
        return (int) ((alarm.getTriggerAtMs() - (clock - 10 * 3600000L)) / 86400000L);
    }
}
