/*
 * Provisions a nearby device onto the phone's current Wi-Fi network with the EspTouch library,
 * then registers it with a server and stores its record. onCreate registers a broadcast receiver
 * whose network and location events pass through a LiveData into onWifiChanged. onWifiChanged runs
 * check() (permission, then location, then Wi-Fi) and updates the view model and the confirm
 * button. Confirm starts RemoteReminderAsyncTask, which runs the EspTouch task on its own thread
 * for a bounded time and matches replies against the device access points scanned into Common. A
 * matched device is written to the shared Common.m_szContents string, which onFinish parses into a
 * naming screen; on_NextClick then creates and assigns the device through Common.nbIot before
 * saving or forwarding the record.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.MutableLiveData;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.espressif.iot.esptouch.util.ByteUtil;
import com.espressif.iot.esptouch.util.TouchNetUtil;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.API.NetUtils;
import net.jaldanix.Gtracker_Wizard_RemoteReminder.API.RemoteReminderViewModel;

public class RemoteReminderActivity extends AppCompatActivity {

    private static final String TAG = RemoteReminderActivity.class.getSimpleName();
    /**
     * Static so the static task class can read it when building the record string; it becomes the
     * first field of that record, and SetRemoteReminder only continues when it is 0.
     */
    private static int m_nIsFriendDevice = 0;
    /**
     * The running provisioning task, or null when none runs; it is replaced on each confirm,
     * cleared by onPostExecute and on Wi-Fi loss, and cancelled on back.
     */
    private RemoteReminderAsyncTask mTask;
    private RemoteReminderViewModel mViewModel;
    /**
     * Receives the action name of each network or location broadcast; because it is observed with
     * this activity as lifecycle owner, onWifiChanged runs only while the activity is started.
     */
    private MutableLiveData<String> mBroadcastData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_remotereminder);
        setTitle(R.string.adddevice);
        // Cleared so a record left over from an earlier run cannot reach onFinish.
        Common.m_szContents = "";
        Intent intent = this.getIntent();
        // Stays 0 when the caller sent no extra.
        m_nIsFriendDevice = intent.getIntExtra("IsFriendDevice_EXTRA", 0);

        mViewModel = new RemoteReminderViewModel();
        mViewModel.apSsidTV = findViewById(R.id.apSsidText);
        mViewModel.apPasswordEdit = findViewById(R.id.apPasswordEdit);
        mViewModel.messageView = findViewById(R.id.messageView);
        mViewModel.confirmBtn = findViewById(R.id.confirmBtn);
        mViewModel.confirmBtn.setOnClickListener(v -> executeRemoteReminder());
        mBroadcastData = new MutableLiveData<>();

        // The receiver registered here is unregistered in onDestroy. Location provider changes are
        // only listened for on P and later, the same versions on which checkLocation requires
        // location to be on.
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        registerReceiver(mReceiver, filter);

        // Any network or provider change re-runs the whole state check and button logic.
        mBroadcastData.observe(this, intentAction -> {
            Log.d(TAG, "onCreate: Broadcast=" + intentAction);
            onWifiChanged();
        });

        // With no scanned device access point there is nothing to provision, so confirm stays off;
        // onWifiChanged applies the same test and keeps it off.
        if (Common.m_DeviceAPlist.size() == 0) {
            mViewModel.confirmBtn.setEnabled(false);
            new AlertDialog.Builder(RemoteReminderActivity.this)
                    .setMessage(R.string.Device_Not_Found)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // Only the first scanned device access point is tested against stored records.
            boolean isExist = CheckExistDevices();
            mViewModel.confirmBtn.setEnabled(!isExist);
            if (isExist) {
                new AlertDialog.Builder(RemoteReminderActivity.this)
                        .setMessage(R.string.Device_Exist)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * Requires a non-empty Common.m_DeviceAPlist, because get(0) would throw otherwise; both
     * callers test the size first. The first AP's BSSID loses its colons and is uppercased, so
     * "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". The method returns true when any stored record
     * string contains both that text and the AP's SSID.
     */
    private boolean CheckExistDevices() {
        ScanResult scanResult = Common.m_DeviceAPlist.get(0);
        String szScanResult_BSSID = scanResult.BSSID.replace(":", "");
        String szScanResult_SSID = scanResult.SSID;
        szScanResult_BSSID = szScanResult_BSSID.toUpperCase();
        // Substring matching, so the SSID and MAC may sit anywhere in a stored record.
        for (Object s : Common.m_szQRCodeDataList.values()) {
            if (s.toString().contains(szScanResult_SSID) && s.toString().contains(szScanResult_BSSID))
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back cancels any running task, which dismisses its dialogs and interrupts EspTouch
        // sending, then returns to RemoteReminderFirstActivity; the key event is still passed to
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTask != null) {
                mTask.cancelRemoteReminder();
            }
            Intent intent = new Intent();
            intent.setClass(RemoteReminderActivity.this, RemoteReminderFirstActivity.class);
            startActivity(intent);
            RemoteReminderActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * Result of one check step. message is what the screen should show, and each check method sets
     * only its own flags on a fresh instance, so check() copies earlier outcomes onto later
     * results.
     */
    protected static class StateResult {
        public CharSequence message = null;
        public boolean permissionGranted = false;
        public boolean locationRequirement = false;
        public boolean wifiConnected = false;

        public boolean is5G = false;
        public InetAddress address = null;
        public String ssid = null;
        public byte[] ssidBytes = null;
        public String bssid = null;
    }

    /**
     * Stops at the first step that fails, so location is only checked once permission is granted,
     * and Wi-Fi only once location is not required. Each later step returns a new object, which is
     * why the flags from earlier steps are set again here.
     */
    private StateResult check() {
        StateResult result = checkPermission();
        if (!result.permissionGranted) return result;
        result = checkLocation();
        result.permissionGranted = true;
        if (result.locationRequirement) return result;
        result = checkWifi();
        result.permissionGranted = true;
        result.locationRequirement = false;
        return result;
    }

    protected StateResult checkPermission() {
        StateResult result = new StateResult();
        result.permissionGranted = false;

        // Runtime permission only exists from M on; on older versions the permission counts as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String info = getString(R.string.RemoteReminder_message_permission);
            // The resource must have exactly two lines; any other count throws out of check() and
            // onWifiChanged.
            String[] values = info.split("\n");
            if (values.length != 2) {
                throw new IllegalArgumentException("Invalid String @RES RemoteReminder_message_permission");
            }
            // The first line stays plain and the second line gets a colour span, both joined into
            // one message.
            SpannableStringBuilder sb = new SpannableStringBuilder(values[0]);
            sb.append('\n');
            SpannableString str = new SpannableString(values[1]);
            str.setSpan(new ForegroundColorSpan(0xFF0022FF),
                    0, str.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sb.append(str);
            result.message = sb;
            return result;
        }
        result.permissionGranted = true;
        return result;
    }

    protected StateResult checkLocation() {
        StateResult result = new StateResult();
        // Starts true so the early return reports location as still needed; it is cleared only
        // when the test passes or does not apply.
        result.locationRequirement = true;

        // Below P, the location setting is not required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = getSystemService(LocationManager.class);
            boolean enabled = locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
            if (!enabled) {
                result.message = getString(R.string.RemoteReminder_message_location);
                return result;
            }
        }
        result.locationRequirement = false;
        return result;
    }

    protected StateResult checkWifi() {
        StateResult result = new StateResult();
        result.wifiConnected = false;

        WifiInfo info = Common.m_WifiManager.getConnectionInfo();
        if (!NetUtils.isWifiConnected(Common.m_WifiManager)) {
            result.message = getString(R.string.RemoteReminder_message_wifi_connection);
            return result;
        }

        String ssid = NetUtils.getSsidString(info);
        // An IP value of 0 means WifiInfo has no IPv4 address, so NetUtils.getIPv4Address is
        // tried, then getIPv6Address if that returns null.
        if (info.getIpAddress() != 0) {
            result.address = NetUtils.getAddress(info.getIpAddress());
        } else {
            result.address = NetUtils.getIPv4Address();
            if (result.address == null) {
                result.address = NetUtils.getIPv6Address();
            }
        }

        result.wifiConnected = true;
        // Empty on success unless the 5 GHz test below sets a warning.
        result.message = "";

        // onWifiChanged replaces this message with its own 5 GHz text and disables confirm for
        // such networks.
        result.is5G = NetUtils.is5G(info.getFrequency());

        if (result.is5G) {
            result.message = getString(R.string.RemoteReminder_message_wifi_frequency);
        }

        result.ssid = ssid;
        // Raw SSID bytes are preferred; the string's bytes in the platform charset are the
        // fallback.
        result.ssidBytes = NetUtils.getRawSsidBytesOrElse(info, ssid.getBytes());
        result.bssid = info.getBSSID();
        // Every successful Wi-Fi check also asks Common.ScanDeviceAP for a new device access point
        // scan.
        Common.ScanDeviceAP(1500L);
        return result;
    }

    /**
     * Copies the check result into the view model, starts from confirmEnable false and pushes
     * everything to the views with invalidateAll at the end.
     */
    private void onWifiChanged() {
        StateResult stateResult = check();

        mViewModel.message = stateResult.message;
        mViewModel.ssid = stateResult.ssid;
        mViewModel.ssidBytes = stateResult.ssidBytes;
        mViewModel.bssid = stateResult.bssid;
        mViewModel.confirmEnable = false;

        if (stateResult.wifiConnected) {

            mViewModel.confirmEnable = true;
            // Enabled on the same terms as in onCreate, so a reconnect lifts a disconnect's disable.
            mViewModel.confirmBtn.setEnabled(Common.m_DeviceAPlist.size() != 0 && !CheckExistDevices());
            if (stateResult.is5G) {
                mViewModel.message = getString(R.string.RemoteReminder1_wifi_5g_message);
                mViewModel.confirmBtn.setEnabled(false);
            }

        } else {
            // Losing Wi-Fi during a run cancels it, drops mTask so the next confirm starts fresh,
            // and tells the user the network changed.
            if (mTask != null) {
                mTask.cancelRemoteReminder();
                mTask = null;
                new AlertDialog.Builder(RemoteReminderActivity.this)
                        .setMessage(R.string.RemoteReminder1_configure_wifi_change_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                mViewModel.confirmBtn.setEnabled(false);
            }
            // Disabled whether or not a task was running.
            mViewModel.confirmBtn.setEnabled(false);
        }
        mViewModel.invalidateAll();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread, which allows setValue on
     * the LiveData. Intents without an action are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case LocationManager.PROVIDERS_CHANGED_ACTION:
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    mBroadcastData.setValue(action);
                    break;
                }
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION: {
                    // A false extra means the scan did not produce new results, so the device AP
                    // list is only rebuilt from fresh results.
                    boolean scan_state = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                    if (scan_state) {
                        Common.GetWifiAPList();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Builds the five byte arrays in the order doInBackground reads them (SSID, BSSID, password,
     * device count, broadcast flag). It then swaps in the progress layout, so the views held by
     * mViewModel are no longer shown.
     */
    private void executeRemoteReminder() {
        Common.m_szContents = "";
        String apSsid = mViewModel.apSsidTV.getText().toString();

        // When the SSID text on screen differs from the detected SSID, the text wins and its
        // platform-charset bytes replace the raw bytes.
        if (!mViewModel.ssid.equals(apSsid)) {
            mViewModel.ssid = apSsid;
            mViewModel.ssidBytes = mViewModel.ssid.getBytes();
        }

        byte[] ssid = mViewModel.ssidBytes == null ? ByteUtil.getBytesByString(mViewModel.ssid) : mViewModel.ssidBytes;
        Editable apPassword = mViewModel.apPasswordEdit.getText();
        // A null Editable gives a null password.
        byte[] password = apPassword == null ? null : ByteUtil.getBytesByString(apPassword.toString());
        byte[] bssid = TouchNetUtil.parseBssid2bytes(mViewModel.bssid);
        // "1" is parsed back to a count of 1 in doInBackground, and the single byte 1 turns on
        // package broadcast mode there.
        byte[] deviceCount = "1".getBytes();
        byte[] broadcast = {1};

        // Any earlier task is cancelled first, so its dialogs and sending stop before a new one
        // starts.
        if (mTask != null) {
            mTask.cancelRemoteReminder();
        }
        mTask = new RemoteReminderAsyncTask(this);
        mTask.execute(ssid, bssid, password, deviceCount, broadcast);
        // The Finish button starts disabled and dark and is only enabled once a device record
        // exists.
        RemoteReminderActivity.this.setContentView(R.layout.remotereminderlatest);
        Button button = findViewById(R.id.btnFinish);
        button.setEnabled(false);
        button.setTextColor(getColorStateList(R.color.RemoteReminder_dark));
    }

    /**
     * Holds the activity through a WeakReference. Its results are matched to scanned device APs,
     * and a match is written to Common.m_szContents for the Finish step.
     */
    private static class RemoteReminderAsyncTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
        /**
         * Guards construction of the EspTouch task inside doInBackground.
         */
        private final Object mLock = new Object();
        private IEsptouchTask mRemoteReminderTask;
        private WeakReference<RemoteReminderActivity> mActivity;
        private ProgressDialog mProgressDialog;
        private AlertDialog mResultDialog;

        RemoteReminderAsyncTask(RemoteReminderActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * cancel(true) interrupts the worker thread waiting in join, and a cancelled AsyncTask
         * skips onPostExecute, so the dialogs are dismissed here instead. Interrupting the
         * EspTouch task ends the sending thread.
         */
        void cancelRemoteReminder() {
            cancel(true);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (mResultDialog != null) {
                mResultDialog.dismiss();
            }
            if (mRemoteReminderTask != null) {
                mRemoteReminderTask.interrupt();
            }
        }

        @Override
        protected void onPreExecute() {
            // This dialog stays up until onPostExecute's branches or cancelRemoteReminder dismiss
            // it.
            Activity activity = mActivity.get();
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.RemoteReminder1_configuring_message));
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(IEsptouchResult... values) {
            Context context = mActivity.get();
            if (context != null) {
                // Only the first value of each update is shown, as its BSSID followed by a
                // localized suffix.
                IEsptouchResult result = values[0];
                Log.i(TAG, "RemoteReminderResult: " + result);
                String text = result.getBssid() + context.getString(R.string.szIsConnectWifi);
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected List<IEsptouchResult> doInBackground(byte[]... params) {
            // A one-element array lets the inner thread store the result this method returns,
            // since captured locals must be effectively final.
            List<IEsptouchResult>[] resultList = new List[1];
            try {
                RemoteReminderActivity activity = mActivity.get();
                int taskResultCount;
                synchronized (mLock) {
                    byte[] apSsid = params[0];
                    byte[] apBssid = params[1];
                    byte[] apPassword = params[2];
                    byte[] taskResultCountBytes = params[3];
                    byte[] broadcast = params[4];
                    // An empty count array gives -1; the "1" sent by executeRemoteReminder gives
                    // 1.
                    taskResultCount = taskResultCountBytes.length == 0 ? -1 : Integer.parseInt(new String(taskResultCountBytes));
                    Context context = activity.getApplicationContext();

                    mRemoteReminderTask = new EsptouchTask(apSsid, apBssid, apPassword, context);
                    mRemoteReminderTask.setPackageBroadcast(broadcast[0] == 1);
                }
                // Sending runs on its own thread so the wait can be bounded by join. If the time
                // runs out, resultList[0] is still null and null is returned while that thread may
                // still be running.
                Thread bgThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        if (mRemoteReminderTask != null)
                            resultList[0] = mRemoteReminderTask.executeForResults(taskResultCount);
                    }
                });
                bgThread.start();
                // Give the device at most 15 seconds to report back
                bgThread.join(15000);
            } catch (Exception ex) {
                // Any exception, including the interruption caused by cancel(true), is printed,
                // and whatever result has been stored so far, usually null, is returned.
                ex.printStackTrace();
            }

            return resultList[0];
        }

        @Override
        protected void onPostExecute(List<IEsptouchResult> result) {
            RemoteReminderActivity activity = mActivity.get();
            Button btnFinish = activity.findViewById(R.id.btnFinish);
            // Cleared so a later confirm or Wi-Fi loss does not cancel this finished task.
            activity.mTask = null;
            // With no reply, GetDeviceInfo(null) can still pick a device, but only when exactly
            // one device AP was scanned.
            if (result == null) {
                // The device did not answer in time, so its task is stopped from sending any more.
                if (mRemoteReminderTask != null)
                    mRemoteReminderTask.interrupt();
                // The lookup runs on a worker thread and the dialog and button changes run back on
                // the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Common.m_szContents = "";
                        String[] szInfo = GetDeviceInfo(null);
                        String szDeviceType = szInfo[0];
                        String szMAC = szInfo[1];
                        String szTypeCode = szInfo[2];

                        if (!szMAC.equals("")) {
                            // Builds four comma-separated fields, for example flag 0, SSID "Dev",
                            // type code 3 and MAC "AABBCCDDEEFF" give "0,Device Type:Dev,Type
                            // Code:3,MAC:AABBCCDDEEFF"; SetRemoteReminder needs exactly these four
                            // fields.
                            Common.m_szContents = String.valueOf(m_nIsFriendDevice) + ",Device Type:" + szDeviceType + ",Type Code:" + szTypeCode + ",MAC:" + szMAC;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.dismiss();
                                if (!Common.m_szContents.equals("")) {
                                    // Unlike the reply branch, this path only enables Finish and
                                    // does not click it, so the user must press it.
                                    btnFinish.setEnabled(true);
                                    btnFinish.setTextColor(activity.getColorStateList(R.color.RemoteReminder_White));
                                }
                            }
                        });
                    }
                }).start();
            } else {
                // The first result decides between cancelled, failed and lookup.
                IEsptouchResult firstResult = result.get(0);
                if (firstResult.isCancelled()) {
                    return;
                }

                // The failure dialog appears only when the first result failed and the scanned AP
                // count is not exactly 1; a failed result with one scanned AP still goes to the
                // lookup below.
                if (!firstResult.isSuc() && Common.m_DeviceAPlist.size() != 1) {
                    mResultDialog = new AlertDialog.Builder(activity)
                            .setMessage(R.string.RemoteReminder1_configure_result_failed)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    mResultDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.dismiss();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Common.m_szContents = "";

                            // Each matching result overwrites the record, so the last matching
                            // device wins.
                            for (IEsptouchResult re : result) {
                                String szBSSID = re.getBssid();
                                String[] szInfo = GetDeviceInfo(szBSSID);
                                String szDeviceType = szInfo[0];
                                String szMAC = szInfo[1];
                                String szTypeCode = szInfo[2];

                                if (!szMAC.equals("")) {
                                    Common.m_szContents = String.valueOf(m_nIsFriendDevice) + ",Device Type:" + szDeviceType + ",Type Code:" + szTypeCode + ",MAC:" + szMAC;
                                }
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    if (!Common.m_szContents.equals("")) {
                                        btnFinish.setEnabled(true);
                                        btnFinish.setTextColor(activity.getColorStateList(R.color.RemoteReminder_White));
                                        // Clicking the button runs its click handler at once, so a
                                        // matched reply moves on to the naming step without user
                                        // action.
                                        btnFinish.performClick();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }

        // Returns {device type (SSID), MAC, type code}; the MAC stays empty when no device AP matches
        private String[] GetDeviceInfo(String szBSSID) {
            String szDeviceType = "";
            String szMAC = "";
            String szTypeCode = "";

            try {
                for (int i = 0; i < Common.m_DeviceAPlist.size(); i++) {
                    ScanResult scanResult = Common.m_DeviceAPlist.get(i);
                    String szScanResult_BSSID = scanResult.BSSID.replace(":", "");

                    // A null BSSID matches only when exactly one device AP was scanned. With
                    // several, the substring call below throws, the exception is caught and empty
                    // values are returned.
                    if (szBSSID == null && Common.m_DeviceAPlist.size() == 1) {
                        szMAC = szScanResult_BSSID;
                        szDeviceType = scanResult.SSID;
                        szTypeCode = String.valueOf(Common.GetTypeCode(szDeviceType));
                        break;
                    }

                    // Characters 2 to 11 of the reported BSSID must appear in the colon-free scan
                    // BSSID; for "18fe34a1b2c3" the text "fe34a1b2c3" is searched. A reported
                    // BSSID shorter than 12 characters throws and is caught below.
                    if (szScanResult_BSSID.contains(szBSSID.substring(2, 12))) {
                        szMAC = szScanResult_BSSID;
                        szDeviceType = scanResult.SSID;
                        szTypeCode = String.valueOf(Common.GetTypeCode(szDeviceType));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the MAC is uppercased; the type and type code keep their values.
            szMAC = szMAC.toUpperCase();

            return new String[]{szDeviceType, szMAC, szTypeCode};
        }
    }

    /**
     * Does nothing until a device record has been stored in Common.m_szContents.
     */
    public void onFinish(View v) {
        if (!Common.m_szContents.equals("")) {
            SetRemoteReminder(Common.m_szContents);
        }
    }

    private void SetRemoteReminder(String data) {
        // Expects the record built in onPostExecute. The first field must parse as an integer, or
        // parsing throws, and only a 0 flag with exactly four fields shows the naming screen. The
        // type code field is not read here.
        final String[] szInfo = data.split(",");
        int nIsFriendDevice = Integer.parseInt(szInfo[0]);
        if (nIsFriendDevice == 0) {
            if (szInfo.length != 4)
                return;

            // Takes the text after the first colon of the type and MAC fields, up to any second
            // colon.
            final String szDeviceType = szInfo[1].split(":")[1];
            final String szMySID = szInfo[3].split(":")[1];

            RemoteReminderActivity.this.setContentView(R.layout.mydev_devicename);

            TextView txtMyDeviceType = findViewById(R.id.txtMyDeviceType);
            txtMyDeviceType.setText(szDeviceType);

            TextView txtMyDeviceName = findViewById(R.id.txtMyDeviceName);
            String dateString = Long.toString(new Date().getTime());
            // The default name is the type plus the millisecond clock from index 9 on; for a
            // 13-digit count that is its last four digits.
            txtMyDeviceName.setText(szDeviceType + "_" + dateString.substring(9));

            TextView txtMySID = findViewById(R.id.txtMySID);
            txtMySID.setText(szMySID);
        }
    }

    public void on_NextClick(View v) {
        // Disabled against repeat taps and re-enabled on every failure path and on success.
        v.setEnabled(false);
        TextView txtMyDeviceType = findViewById(R.id.txtMyDeviceType);
        final String szMyDeviceType = txtMyDeviceType.getText().toString();

        TextView txtMySID = findViewById(R.id.txtMySID);
        final String szMySID = txtMySID.getText().toString();

        EditText txtMyDeviceName = findViewById(R.id.txtMyDeviceName);
        final String szMyDeviceName = txtMyDeviceName.getText().toString();

        if (szMyDeviceName.equals("")) {
            Toast.makeText(this, R.string.inputdevicename, Toast.LENGTH_LONG).show();
            v.setEnabled(true);
            return;
        }

        SharedPreferences qrCodePref = this.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        Map<String, ?> qrCode = qrCodePref.getAll();
        int nCount = qrCode.size();
        for (int i = 0; i < nCount; i++) {
            // Compares the text between the first and second '=' of each stored entry; any entry
            // containing the chosen name as a substring rejects it.
            String szStoredQRCode = qrCode.entrySet().toArray()[i].toString().split("=")[1];
            if (szStoredQRCode.contains(szMyDeviceName)) {
                Toast.makeText(this, R.string.devicenameduplicate, Toast.LENGTH_LONG).show();
                v.setEnabled(true);
                return;
            }
        }

        // Single-element arrays carry values from the worker threads into the UI-thread runnables.
        final int[] nTypeCode = {0};
        final String[] szDeviceID = {""};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                nTypeCode[0] = Common.GetTypeCode(szMyDeviceType);
                // Both server calls run off the UI thread; an empty device ID from
                // create_device_by_mac counts as failure.
                szDeviceID[0] = Common.nbIot.create_device_by_mac(szMySID, "ExampleCorp", szMyDeviceName, nTypeCode[0]);
                // The server result is checked on the UI thread, which this call does not block.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (szDeviceID[0].equalsIgnoreCase("")) {
                            Toast.makeText(RemoteReminderActivity.this, R.string.CreateDevicefail, Toast.LENGTH_LONG).show();
                            v.setEnabled(true);
                            return;
                        }

                        final boolean[] bSucc = {false};
                        // The device is only assigned to the user after creation returned an ID,
                        // using that ID.
                        Thread thread2 = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                bSucc[0] = Common.nbIot.assign_device_to_user(szMySID, szDeviceID[0]);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!bSucc[0]) {
                                            Toast.makeText(RemoteReminderActivity.this, R.string.CreateDevicefail, Toast.LENGTH_LONG).show();
                                            v.setEnabled(true);
                                            return;
                                        }

                                        v.setEnabled(true);
                                        Intent intent = new Intent();
                                        // Only type code 7 stores the record and opens
                                        // DeviceCfgActivity with it; other types go straight to
                                        // MainActivity without storing anything.
                                        if (nTypeCode[0] == 7) {

                                            // Extends the four-field record with
                                            // ",DeviceName:…,DeviceID:…,userid:…".
                                            String szNewContents = Common.m_szContents + ",DeviceName:" + szMyDeviceName + ",DeviceID:" + szDeviceID[0] + ",userid:" + Common.szEmail;
                                            // Keys run from QRCodeData1 to QRCodeData(nCount+1),
                                            // one more than the entries read earlier, so at least
                                            // one key beyond the current count is tried.
                                            for (int i = 0; i <= nCount; i++) {
                                                String szQRCodeData = "QRCodeData" + String.valueOf(i + 1);
                                                String szQRCodeData2 = qrCodePref.getString(szQRCodeData, "");
                                                if (szQRCodeData2 == "") {
                                                    qrCodePref.edit().putString(szQRCodeData, szNewContents).apply();

                                                    // The new device's SID is also marked with "0" in
                                                    // Common.szNewAddDeviceSID.
                                                    Common.szNewAddDeviceSID.put(szMySID, "0");

                                                    break;
                                                }
                                            }

                                            intent.setClass(RemoteReminderActivity.this, DeviceCfgActivity.class);
                                            intent.putExtra("DaviceData_EXTRA", szNewContents);
                                            startActivity(intent);
                                        } else {
                                            intent.setClass(RemoteReminderActivity.this, MainActivity.class);
                                            startActivity(intent);
                                        }
                                        // Cleared before finishing so the stored record is not
                                        // reused by a later screen.
                                        Common.m_szContents = "";
                                        RemoteReminderActivity.this.finish();
                                    }
                                });
                            }
                        });
                        thread2.start();
                    }
                });
            }
        });
        thread.start();
    }
}
