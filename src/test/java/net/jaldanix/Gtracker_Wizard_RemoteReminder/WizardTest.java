package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** The wizard's first screen: re-adding the account's devices, and finding a device's access point. */
public class WizardTest extends AppTestBase {
    static final String MAC = "A0B1C2D3E4F5";

    /** The first screen as LoginActivity opens it after a login. */
    private RemoteReminderFirstActivity afterLogin() {
        Common.szEmail = EMAIL;
        Common.szPwd = PASSWORD;
        return Robolectric.buildActivity(RemoteReminderFirstActivity.class).setup().get();
    }

    private static AlertDialog question() {
        waitUntil("the question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void yesReAddsTheAccountsDevicesWithTheirWarnAlarmsAndOpensTheList() {
        Common.szEmail = EMAIL;
        String id = Common.nbIot.create_device_by_mac(MAC, "ExampleCorp", "Kitchen", 7);
        Common.nbIot.assign_device_to_user(MAC, id);
        Common.nbIot.set_warn(PHONE_MAC, MAC, 2, "0645", "06", 3, 2, 5);
        RemoteReminderFirstActivity first = afterLogin();

        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the list", first::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC + ",DeviceName:Kitchen,DeviceID:" + id + ",userid:" + EMAIL,
                devices().getString("QRCodeData1", ""));
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals("設備加入完成!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yesWithoutDevicesOnTheAccountSaysNoneFound() {
        RemoteReminderFirstActivity first = afterLogin();
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the toast", () -> "找不到已經存在的設備!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(devices().getAll().isEmpty());
        assertEquals(null, shadowOf(first).getNextStartedActivity());
    }

    @Test
    public void withoutANetworkTheSpinnerCloses() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        afterLogin();
        waitUntil("the spinner to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private RemoteReminderFirstActivity nextWith(ScanResult... aps) {
        shadowOf(wifi()).setScanResults(Arrays.asList(aps));
        RemoteReminderFirstActivity first = afterLogin();
        question().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        first.findViewById(R.id.btnNext).performClick();
        return first;
    }

    @Test
    public void nextWithADeviceAccessPointOpensTheProvisioningScreen() {
        RemoteReminderFirstActivity first = nextWith(
                ShadowScanResult.newInstance("HomeWiFi", "66:55:44:33:22:11", "[WPA2]", -40, 2437),
                ShadowScanResult.newInstance("ASIO-025-RR", "a0:b1:c2:d3:e4:f5", "", -50, 2412));
        waitUntil("the next screen", first::isFinishing);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(RemoteReminderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Collections.singletonList("ASIO-025-RR"), Common.m_DeviceAPlist.stream().map(ap -> ap.SSID).toList());
    }

    @Test
    public void nextWithoutADeviceAccessPointShowsTheAlert() {
        RemoteReminderFirstActivity first = nextWith(ShadowScanResult.newInstance("HomeWiFi", "66:55:44:33:22:11", "[WPA2]", -40, 2437));
        waitUntil("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && first.findViewById(R.id.btnNext).isEnabled());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("找不到設備,請確認已開啟WIFI網路及設備電源已經開啟而且在重置的狀態",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(first).getNextStartedActivity());
    }
}
