/*
 * Base for the app tests, which run under Robolectric. Before each test it starts a local server
 * on a free port, points Common at that server, and makes WorkManager run work synchronously. It
 * also clears Common's static state and fakes a connected 2.4 GHz Wi-Fi with location allowed.
 * Helpers let tests save devices the way the app does, find buttons by their text, and drive the
 * main looper until a condition holds.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server with one account, on a phone whose Wi-Fi is
 * connected at 2.4 GHz, with location on and its permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String EMAIL = "user@example.com", PASSWORD = "secret";
    static final String PHONE_MAC = "02:11:22:33:44:55";
    protected Application app;
    protected StandInServer server;

    @Before
    public void setUpPhoneAndServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock (Calendar) reads the real time too
        // Port 0 lets the OS pick a free port, and each account is an "email:password" entry.
        server = StandInServer.start(0, accounts());
        // Rebuilds Common.nbIot so that every server call in the test goes to this server.
        Common.SetServerHost("127.0.0.1:" + server.getPort());
        // With a synchronous executor, enqueued work runs at once on the thread that enqueues it,
        // so tests can check its state right away.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Common keeps its state in static fields, so this clears what an earlier test left and
        // installs this test's context.
        resetCommon();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // 2437 MHz is in the 2.4 GHz band, so NetUtils.is5G reports false for it.
        setWifi("HomeWiFi", 2437);
    }

    /**
     * Subclasses override this to start the server with other or more accounts.
     */
    protected String[] accounts() {
        return new String[]{EMAIL + ":" + PASSWORD};
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void resetCommon() {
        Common.m_context = app;
        Common.m_WifiManager = null;
        Common.m_MainActivity = null;
        // An empty phone MAC makes SetDevicesCallback read it again from the faked Wi-Fi, which
        // gives PHONE_MAC.
        Common.m_Token = Common.m_AccessToken = Common.szEmail = Common.szPwd = Common.m_szContents = Common.m_szphonemac = "";
        Common.m_szQRCodeDataList = new HashMap<>();
        Common.m_DeviceAPlist = new ArrayList<>();
        Common.g_szAlermMessage.clear();
        Common.m_LocationSettingData.clear();
        Common.m_DisplaySettingData.clear();
        Common.m_szDeviceACCESS_TOKEN.clear();
        Common.m_DeviceList.clear();
        Common.m_iotSocketArray.clear();
    }

    protected void setWifi(String ssid, int frequency) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID(ssid);
        shadow.setBSSID("66:55:44:33:22:11");
        shadow.setMacAddress(PHONE_MAC);
        // Any network ID other than -1 counts as connected for NetUtils.isWifiConnected.
        shadow.setNetworkId(1);
        shadow.setFrequency(frequency);
        shadowOf(wifi()).setConnectionInfo(info);
    }

    /** Points the app at a server that takes each call but never answers; closing it fails them. */
    protected static ServerSocket silentServer() throws IOException {
        // Accept is never called, so connections wait in the backlog of 50 and calls block until
        // the socket is closed.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Common.SetServerHost("127.0.0.1:" + silent.getLocalPort());
        return silent;
    }

    protected WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    protected SharedPreferences devices() {
        return app.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
    }

    /** Registers the device on the server for the account and saves it as the app does; returns its record. */
    protected String saveDevice(String key, String name, String mac) {
        Common.szEmail = EMAIL;
        // 7 is the type code that Common maps to "ASIO-025-RR".
        String id = Common.nbIot.create_device_by_mac(mac, "ExampleCorp", name, 7);
        Common.nbIot.assign_device_to_user(mac, id);
        // Same comma and "label:" layout that Common.Field and IsDevice parse; the leading 0 marks
        // it as a device.
        String record = "0,Device Type:ASIO-025-RR,Type Code:7,MAC:" + mac + ",DeviceName:" + name + ",DeviceID:" + id + ",userid:" + EMAIL;
        // commit writes synchronously, so Common sees the record at once.
        devices().edit().putString(key, record).commit();
        return record;
    }

    /** The button showing that text, as the user finds it on the screen. */
    protected static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window's view tree, and only a Button with that text counts.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found)
            if (view instanceof Button)
                return view;
        throw new AssertionError("no button " + text);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Runs the tasks that background threads have posted to the paused main looper,
            // because Robolectric does not run them on its own.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
