package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

/** Sending the Wi-Fi to the device found by its access point, then naming and registering it. */
public class RemoteReminderActivityTest extends AppTestBase {
    static final String MAC = "A0B1C2D3E4F5";

    /** The provisioning screen as the wizard opens it, with one device access point scanned. */
    private RemoteReminderActivity provisioning() {
        Common.szEmail = EMAIL;
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("ASIO-025-RR", "a0:b1:c2:d3:e4:f5", "", -50, 2412)));
        Common.ScanDeviceAP(0);
        RemoteReminderActivity activity = Robolectric.buildActivity(RemoteReminderActivity.class,
                new Intent().putExtra("IsFriendDevice_EXTRA", 0)).setup().get();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitUntil("the Wi-Fi state", () -> true);
        return activity;
    }

    private void switchWifi(boolean on) {
        wifi().setWifiEnabled(on);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        waitUntil("the Wi-Fi state", () -> true);
    }

    private static String text(RemoteReminderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void confirmTakesTheDeviceFromTheSingleAccessPointAndFinishShowsTheNamingScreen() {
        RemoteReminderActivity activity = provisioning();
        assertEquals("HomeWiFi", text(activity, R.id.apSsidText));
        ((EditText) activity.findViewById(R.id.apPasswordEdit)).setText("wifi-pass");
        activity.findViewById(R.id.confirmBtn).performClick();

        waitUntil("the naming screen", () -> activity.findViewById(R.id.txtMySID) != null);
        assertEquals("0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC, Common.m_szContents);
        assertEquals("ASIO-025-RR", text(activity, R.id.txtMyDeviceType));
        assertEquals(MAC, text(activity, R.id.txtMySID));
        assertTrue(text(activity, R.id.txtMyDeviceName).matches("ASIO-025-RR_\\d{4}"));
    }

    @Test
    public void confirmIsOffWhileTheWifiIsDisconnectedAndOnAgainWhenItReconnects() {
        RemoteReminderActivity activity = provisioning();
        switchWifi(false);
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
        switchWifi(true);
        assertTrue(activity.findViewById(R.id.confirmBtn).isEnabled());
    }

    /** The naming screen, as Finish shows it for the device the confirm step found. */
    private RemoteReminderActivity namingScreen() {
        RemoteReminderActivity activity = provisioning();
        Common.m_szContents = "0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC;
        activity.onFinish(null);
        return activity;
    }

    private static void next(RemoteReminderActivity activity, String name) {
        ((EditText) activity.findViewById(R.id.txtMyDeviceName)).setText(name);
        button(activity, activity.getString(R.string.btnNext)).performClick();
    }

    @Test
    public void nextRegistersAndSavesTheDeviceThenOpensItsSettings() {
        RemoteReminderActivity activity = namingScreen();
        next(activity, "Kitchen");
        waitUntil("the settings", activity::isFinishing);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceCfgActivity.class.getName(), settings.getComponent().getClassName());
        String record = devices().getString("QRCodeData1", "");
        assertEquals(record, settings.getStringExtra("DaviceData_EXTRA"));
        String id = record.replaceAll(".*DeviceID:([^,]*).*", "$1");
        assertEquals("0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + MAC + ",DeviceName:Kitchen,DeviceID:" + id + ",userid:" + EMAIL, record);
        assertTrue(Common.nbIot.get_user_device(EMAIL, PASSWORD).contains("\"device_id\":\"" + id + "\""));
    }

    @Test
    public void anEmptyOrDuplicateNameIsRefused() {
        saveDevice("QRCodeData1", "Kitchen", "A0B1C2D3E4F6");
        RemoteReminderActivity activity = namingScreen();
        next(activity, "");
        assertEquals(activity.getString(R.string.inputdevicename), ShadowToast.getTextOfLatestToast());
        next(activity, "Kitchen");
        assertEquals(activity.getString(R.string.devicenameduplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, devices().getAll().size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nextDoesNotHoldTheScreenWhileTheServerIsSilent() throws Exception {
        RemoteReminderActivity activity = namingScreen();
        View next = button(activity, activity.getString(R.string.btnNext));
        ServerSocket silent = silentServer();
        next(activity, "Kitchen");
        assertFalse(next.isEnabled()); // the tap has returned while the server has not answered yet
        silent.close();
        waitUntil("the failure", next::isEnabled);
        assertEquals(activity.getString(R.string.CreateDevicefail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceAlreadySavedCannotBeSentTheWifiAgain() {
        saveDevice("QRCodeData1", "Kitchen", MAC);
        Common.setDeviceList(); // as the app's start loads the saved devices
        RemoteReminderActivity activity = provisioning();
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
        assertEquals(activity.getString(R.string.Device_Exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        switchWifi(false);
        switchWifi(true);
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
    }

    @Test
    public void a5GHzWifiDisablesConfirmWithItsMessage() {
        setWifi("HomeWiFi5G", 5180);
        RemoteReminderActivity activity = provisioning();
        assertFalse(activity.findViewById(R.id.confirmBtn).isEnabled());
        assertEquals(activity.getString(R.string.RemoteReminder1_wifi_5g_message), text(activity, R.id.messageView));
    }
}
