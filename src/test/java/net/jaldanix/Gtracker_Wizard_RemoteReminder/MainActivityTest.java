/*
 * Drives MainActivity, whose gdlmydevice grid holds one Device card per saved device record,
 * against the test server. Each test saves records with saveDevice, starts the activity, then acts
 * through a card's buttons, its long-press menu or the options menu. The results are checked in
 * the device preferences, in server state through Common.nbIot, and in the AlarmManager shadow.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.gridlayout.widget.GridLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    static final String KITCHEN = "A0B1C2D3E4F5", HALL = "A0B1C2D3E4F6";

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Device card(MainActivity main, int index) {
        return (Device) ((GridLayout) main.findViewById(R.id.gdlmydevice)).getChildAt(index);
    }

    /**
     * Finds the card by name rather than by position; throws if no card has that name.
     */
    private static Device card(MainActivity main, String name) {
        GridLayout grid = main.findViewById(R.id.gdlmydevice);
        for (int i = 0; i < grid.getChildCount(); i++)
            if (card(main, i).GetDeviceName().equals(name))
                return card(main, i);
        throw new AssertionError("no card " + name);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void savedDevicesShowAsCardsWithTheirOnlineState() {
        saveDevice("QRCodeData1", "Kitchen", KITCHEN);
        saveDevice("QRCodeData2", "Hall", HALL);
        // Only the kitchen device has a session, so only its switch should turn on.
        Common.nbIot.login_device(PHONE_MAC, KITCHEN);
        MainActivity main = start();
        assertEquals(2, ((GridLayout) main.findViewById(R.id.gdlmydevice)).getChildCount());

        // Runs the online check once, directly, instead of waiting for it to be scheduled.
        main.ChkDeviceIsActive_task.run();
        Switch kitchen = card(main, "Kitchen").findViewById(R.id.sw), hall = card(main, "Hall").findViewById(R.id.sw);
        waitUntil("the online state", kitchen::isChecked);
        assertFalse(hall.isChecked());
    }

    @Test
    public void configureOpensTheDeviceSettingsOfThatDevice() {
        saveDevice("QRCodeData1", "Kitchen", KITCHEN);
        String hall = saveDevice("QRCodeData2", "Hall", HALL);
        MainActivity main = start();
        card(main, "Hall").findViewById(R.id.btncfg).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceCfgActivity.class.getName(), next.getComponent().getClassName());
        // The extra is exactly the stored record that saveDevice returned for that device.
        assertEquals(hall, next.getStringExtra("DaviceData_EXTRA"));
    }

    @Test
    public void deleteAsksThenRemovesTheDeviceItsWarnsAlarmsAndSession() {
        saveDevice("QRCodeData1", "Kitchen", KITCHEN);
        Common.nbIot.set_warn(PHONE_MAC, KITCHEN, 1, "0730", "135", 505, 1, 5);
        Common.SetWarns("Kitchen", PHONE_MAC, KITCHEN, "");
        Common.nbIot.login_device(PHONE_MAC, KITCHEN);
        // Three alarms are scheduled before the delete, and the delete must leave none.
        assertEquals(3, shadowOf(alarms()).getScheduledAlarms().size());
        MainActivity main = start();

        card(main, "Kitchen").findViewById(R.id.btndelDevice).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the confirm template with %s replaced by the device name.
        assertEquals(main.getString(R.string.szConfirmDelDevice).replace("%s", "Kitchen"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until both the stored records and the alarms are gone.
        waitUntil("the device removed", () -> devices().getAll().isEmpty()
                && shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertFalse(Common.QueryWarns(PHONE_MAC, KITCHEN, false).contains("SCH="));
        waitUntil("its session ended", () -> !Common.nbIot.query_online(PHONE_MAC).contains(KITCHEN));
    }

    @Test
    public void renameFromTheLongPressMenuRenamesOnTheServerAndInTheEntry() throws Exception {
        String record = saveDevice("QRCodeData1", "Kitchen", KITCHEN);
        MainActivity main = start();
        ContextMenuBuilder menu = new ContextMenuBuilder(main);
        // Creating the title's context menu fills it with the items the activity registers, so the
        // rename item can be found.
        card(main, "Kitchen").txtTitle.createContextMenu(menu);
        main.onContextItemSelected(menu.findItem(R.id.ReName));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText("Study");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the new name", () -> devices().getString("QRCodeData1", "").contains("DeviceName:Study,"));
        assertEquals(record.replace("DeviceName:Kitchen", "DeviceName:Study"), devices().getString("QRCodeData1", ""));
        // Takes the DeviceID value, up to the next comma, from the stored record.
        String id = record.replaceAll(".*DeviceID:([^,]*).*", "$1");
        assertTrue(Common.nbIot.GetDeviceInfo(id).contains("\"name\":\"Study\""));
        waitUntil("the card renamed", () -> card(main, 0).GetDeviceName().equals("Study")); // the grid is rebuilt after the entry is saved

        // With the silent socket as host, idling the main looper shows no toast yet, so the rename
        // does not hold the screen.
        ServerSocket silent = silentServer();
        menu = new ContextMenuBuilder(main);
        card(main, "Study").txtTitle.createContextMenu(menu);
        main.onContextItemSelected(menu.findItem(R.id.ReName));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText("Hall");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount()); // the screen is not held while the server is silent
        silent.close();
        // Once the socket closes, the rename fails with one toast, and the card keeps the name
        // Study.
        waitUntil("the failure toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(main.getString(R.string.szReNameDeviceFail), ShadowToast.getTextOfLatestToast());
        assertEquals("Study", card(main, 0).GetDeviceName());
    }

    @Test
    public void optionsMenuShowsTheVersionClearsDataButKeepsDevicesAndOpensTheWizard() {
        saveDevice("QRCodeData1", "Kitchen", KITCHEN);
        MainActivity main = start();
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);

        menu.performIdentifierAction(R.id.mnuAbout, 0);
        // The About item shows the version in a dialog.
        assertEquals("版本：1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        menu.performIdentifierAction(R.id.mnuClear, 0);
        // Clearing data reports success but keeps the one saved device record.
        assertEquals("清除數據成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, devices().getAll().size());

        // The wizard item goes back to LoginActivity and finishes this screen.
        menu.performIdentifierAction(R.id.settingwizard, 0);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
