/*
 * Keeps the app's process-wide state in static fields and holds one NBIot client, which
 * SetServerHost rebuilds for each new host. ReadConfig fills the preference caches and the device
 * list. Saved device records are split by commas and "label:" prefixes into m_DeviceList, keyed by
 * MAC, and SetDevicesCallback walks that map to log in and keep alive each device. Warn schedules
 * come from the server through QueryWarns, are parsed by WarnList, and become one exact
 * AlarmManager alarm per weekday, whose intent goes to WarnAlermReceiver. m_context must be set,
 * as ReadConfig does first, before the methods that read preferences or system services through
 * it.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import net.jaldanix.Gtracker_Wizard_RemoteReminder.API.NBIot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State and helpers shared by the activities, receivers and workers: the server addresses and
 * client, the saved devices ("QRCodeList" records "0,Device Type:…,Type Code:…,MAC:…,DeviceName:…"),
 * the device access-point scan, and the phone alarms behind the device warns.
 */
public class Common {
    public static final String[] PERMISSIONS_ALL = {
            Manifest.permission.WAKE_LOCK, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Manifest.permission.RECEIVE_BOOT_COMPLETED};
    public static String g_szVersion = BuildConfig.VERSION_NAME;
    /** Service account that NBIot sends with every ServiceAction request. */
    public static String g_szUser = "service@portal.example";
    public static String g_szPwd = "SERVICE_PASSWORD";

    /** Host (and port) of the IoT and relay servers; SetServerHost points every address at it. */
    public static String g_szServerHost = "portal.example:8080";
    public static String iotServer, iotServer1, iotServer2, AirServer_TW, AirServer_HK;
    public static NBIot nbIot;

    public static Context m_context;
    public static MainActivity m_MainActivity;
    public static RemoteReminderFirstActivity m_RemoteReminderFirstActivity;
    public static String m_Token = "", m_AccessToken = "", szEmail = "", szPwd = "", m_szContents = "";
    public static String[] szadditionalInfo = {""};
    public static String m_szphonemac = "";

    /**
     * Raw snapshot of every "QRCodeList" entry, including records that are not devices;
     * setDeviceList replaces it on each call.
     */
    public static Map<String, ?> m_szQRCodeDataList = new HashMap<>();
    /** Alarm message of each device, by MAC, shown by SetNotification. */
    public static HashMap<String, String> g_szAlermMessage = new HashMap<>();
    /** In-memory copies of the "Deviceslocation", "DevicesDisplay" and "DevicesACCESS_TOKEN" preferences. */
    public static Map<String, String> m_LocationSettingData = new ConcurrentHashMap<>();
    public static Map<String, String> m_DisplaySettingData = new ConcurrentHashMap<>();
    public static Map<String, String> m_szDeviceACCESS_TOKEN = new ConcurrentHashMap<>();
    public static Map<String, String> szNewAddDeviceSID = new ConcurrentHashMap<>();
    /** Saved device records by MAC, and whether each one's session with the server answered. */
    public static Map<String, String> m_DeviceList = new ConcurrentHashMap<>();
    public static Map<String, Boolean> m_iotSocketArray = new ConcurrentHashMap<>();

    public static List<ScanResult> m_DeviceAPlist = new ArrayList<>();
    /**
     * Starts as a thread that was never started, so isAlive is false until the first delayed scan
     * runs.
     */
    public static Thread m_Thread_ScanDeiceAP = new Thread();
    public static WifiManager m_WifiManager;
    public static int m_TempWarnLenght = 30;
    public static boolean m_bFirst = false, m_bAppFirstStart = true;

    /** Device types by code; a device's access point is named by its type. Type 7 is this product. */
    private static final Map<Integer, String> DEVICE_TYPES = Collections.singletonMap(7, "ASIO-025-RR");
    private static final String CHANNEL_ID = "warn";
    /**
     * Created lazily on the first acquireWakeLock and reused afterwards.
     */
    private static PowerManager.WakeLock m_WakeLock;

    static {
        // Runs when the class loads, so nbIot and the server addresses exist before any caller
        // touches them.
        SetServerHost(g_szServerHost);
    }

    public static void SetServerHost(String szHost) {
        g_szServerHost = szHost;
        iotServer = iotServer1 = iotServer2 = AirServer_TW = AirServer_HK = "http://" + szHost;
        // A new client replaces the old one, and each later call through Common.nbIot goes to the
        // new host.
        nbIot = new NBIot(iotServer);
    }

    /** Loads what the app keeps between runs and starts the device session check. */
    public static void ReadConfig(Context context) {
        // Must come first because ReadCache and Devices read preferences through m_context.
        m_context = context;
        ReadCache("Deviceslocation", m_LocationSettingData);
        ReadCache("DevicesDisplay", m_DisplaySettingData);
        ReadCache("DevicesACCESS_TOKEN", m_szDeviceACCESS_TOKEN);
        setDeviceList();
        // KEEP leaves an existing "CheckAlermMessage" work in place, so repeated ReadConfig calls
        // do not stack workers.
        WorkManager.getInstance(context).enqueueUniqueWork("CheckAlermMessage", ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.from(CheckAlermMessage.class));
    }

    private static void ReadCache(String szName, Map<String, String> cache) {
        // The cache is not cleared first, so keys already in memory stay and only matching keys
        // are overwritten; every value is stored as its String.valueOf text.
        for (Map.Entry<String, ?> entry : m_context.getSharedPreferences(szName, Context.MODE_PRIVATE).getAll().entrySet())
            cache.put(entry.getKey(), String.valueOf(entry.getValue()));
    }

    private static SharedPreferences Devices() {
        return m_context.getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
    }

    /** The value after "label:" in a saved device record, or "". */
    private static String Field(String szRecord, String szLabel) {
        // Example: "0,MAC:A0B1C2D3E4F5,DeviceName:Kitchen" with label "MAC" yields "A0B1C2D3E4F5".
        // A missing label yields "", and a value that itself holds a comma comes back cut at that
        // comma.
        for (String szField : szRecord.split(","))
            if (szField.startsWith(szLabel + ":"))
                return szField.substring(szLabel.length() + 1);
        return "";
    }

    /** A saved record is a device when its first field is 0. */
    private static boolean IsDevice(Object record) {
        // Example: "0,Device Type:…" splits to "0" first, so it counts as a device. An empty
        // record splits to [""] and does not.
        return String.valueOf(record).split(",")[0].equals("0");
    }

    public static int CheckDeviceCount() {
        int nCount = 0;
        for (Object record : Devices().getAll().values())
            if (IsDevice(record))
                nCount++;
        return nCount;
    }

    public static void setDeviceList() {
        // Rebuilt from preferences each time, so records deleted from "QRCodeList" drop out. If
        // two records share a MAC, only one of them survives in the map.
        m_szQRCodeDataList = Devices().getAll();
        m_DeviceList.clear();
        for (Object record : m_szQRCodeDataList.values()) {
            String szMac = Field(String.valueOf(record), "MAC");
            // Device records without a MAC field are left out because Field returns "" for them.
            if (IsDevice(record) && !szMac.equals(""))
                m_DeviceList.put(szMac, String.valueOf(record));
        }
    }

    /** Opens each saved device's session with the server. */
    public static void SetDevicesCallback() {
        // Re-reads the saved devices so that sessions are opened only for what is saved now.
        setDeviceList();
        if (m_szphonemac == null || m_szphonemac.equals(""))
            m_szphonemac = GetphoneMac();
        // The network calls run on their own thread, which keeps them off the main thread, where
        // Android refuses network access. The join then makes the caller wait until every device
        // has been handled.
        Thread thread = new Thread(() -> {
            for (String szMac : m_DeviceList.keySet()) {
                nbIot.login_device(m_szphonemac, szMac);
                // Stores keep_alive's result per MAC; devices are handled one after another in key
                // order.
                m_iotSocketArray.put(szMac, nbIot.keep_alive(m_szphonemac, szMac));
            }
        });
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the phone out of the device on the server and drops the device's session flag.
     */
    public static void StopDeviceCallBack(int nType, String szMac) {
        nbIot.logout_device(m_szphonemac, szMac);
        m_iotSocketArray.remove(szMac);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static WifiManager Wifi() {
        // Fetched once from the application context and then cached; tests reset it by nulling the
        // field.
        if (m_WifiManager == null)
            m_WifiManager = (WifiManager) m_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return m_WifiManager;
    }

    /** The phone's Wi-Fi MAC, sent to the server as phone_mac. */
    public static String GetphoneMac() {
        // A null MAC from the platform becomes "", which SetDevicesCallback treats as "not read
        // yet".
        String szMac = Wifi().getConnectionInfo().getMacAddress();
        return szMac == null ? "" : szMac;
    }

    public static void acquireWakeLock(Context context) {
        if (m_WakeLock == null)
            m_WakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RemoteReminder:main");
        // The isHeld check keeps repeated calls from stacking acquisitions on the one lock, which
        // has no timeout and stays held until it is released.
        if (!m_WakeLock.isHeld())
            m_WakeLock.acquire();
    }

    public static void WriteLog(String szTitle, String szTag, String szMessage) {
        Log.i(szTag, szTitle + ": " + szMessage);
    }

    public static int GetTypeCode(String szType) {
        // Matching ignores case. An unknown or null SSID gives 0, which GetWifiAPList treats as
        // "not a device".
        for (Map.Entry<Integer, String> type : DEVICE_TYPES.entrySet())
            if (type.getValue().equalsIgnoreCase(szType))
                return type.getKey();
        return 0;
    }

    public static String GetDeviceType(int nTypeCode) {
        String szType = DEVICE_TYPES.get(nTypeCode);
        return szType == null ? "" : szType;
    }

    public static boolean IsNumber(String szText) {
        // Accepts an optional minus and digits only: "-12" passes, while "1.5", "" and null do
        // not.
        return szText != null && szText.matches("-?\\d+");
    }

    /** Scans for device access points: after nDelay ms on m_Thread_ScanDeiceAP, or at once with 0. */
    public static void ScanDeviceAP(long nDelay) {
        // With no delay the scan is started and whatever results the WifiManager holds at that
        // moment are read right away.
        if (nDelay <= 0) {
            Wifi().startScan();
            GetWifiAPList();
            return;
        }
        // While a delayed scan is still pending, further delayed requests are dropped rather than
        // queued.
        if (m_Thread_ScanDeiceAP.isAlive())
            return;
        m_Thread_ScanDeiceAP = new Thread(() -> {
            try {
                Thread.sleep(nDelay);
                // After the sleep it calls itself with 0, which does the actual scan on this
                // background thread.
                ScanDeviceAP(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        m_Thread_ScanDeiceAP.start();
    }

    /** Keeps the scan results whose SSID names a device type. */
    public static void GetWifiAPList() {
        List<ScanResult> devices = new ArrayList<>();
        // Only SSIDs that match a DEVICE_TYPES name are kept; m_DeviceAPlist is replaced as a
        // whole instead of being edited in place.
        for (ScanResult result : Wifi().getScanResults())
            if (GetTypeCode(result.SSID) > 0)
                devices.add(result);
        m_DeviceAPlist = devices;
    }

    public static void SetNotification() {
        NotificationManager manager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        String szTitle = m_context.getString(R.string.app_name);
        // Notification channels exist only from Android O on; creating the same channel ID again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, szTitle, NotificationManager.IMPORTANCE_HIGH));
        // All devices' alarm messages go into one text, one per line, in the map's iteration
        // order.
        String szText = TextUtils.join("\n", g_szAlermMessage.values());
        // The fixed ID 1 makes each call replace the previous notification instead of adding
        // another.
        manager.notify(1, new NotificationCompat.Builder(m_context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(szTitle)
                .setContentText(szText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(szText))
                .setAutoCancel(true)
                .build());
    }

    public static void RunJobService_ResetWarnsAlerm() {
        // A plain enqueue, not unique work, so every call adds its own ResetWarnsAlerm run.
        WorkManager.getInstance(m_context).enqueue(OneTimeWorkRequest.from(ResetWarnsAlerm.class));
    }

    /** The device's warn records, "<head>#<record>#…"; both warn panels pick records by ID themselves. */
    public static String QueryWarns(String szPhoneMac, String szMac, boolean bTempWarn) {
        // The bTempWarn flag does not change the query, and a null reply becomes "" so callers can
        // split it safely.
        String szWarns = nbIot.query_warn(szPhoneMac, szMac);
        return szWarns == null ? "" : szWarns;
    }

    /** {id, "HHmm", days} of each record "x;y;<MAC>;SCH=<id>,<flag>,<HHmm>,<days>,PLAY=…". */
    private static List<String[]> WarnList(String szPhoneMac, String szMac) {
        List<String[]> warns = new ArrayList<>();
        String[] records = QueryWarns(szPhoneMac, szMac, false).split("#");
        // Index 0 is the head and is skipped. For example, "x;y;MAC;SCH=3,1,0730,135,PLAY=…" gives
        // {"3", "0730", "135"}, while a record whose fourth field does not start with "SCH=" is
        // ignored.
        for (int i = 1; i < records.length; i++) {
            String[] fields = records[i].split(";");
            String[] schedule = fields.length > 3 ? fields[3].split(",") : new String[0];
            if (schedule.length > 3 && schedule[0].startsWith("SCH="))
                warns.add(new String[]{schedule[0].substring(4), schedule[2], schedule[3]});
        }
        return warns;
    }

    /** The description saved for the warn in "WarnDesc" (entries "id:text"), or "". */
    public static String ReadWarnDesc(String szMac, int nID) {
        // Entries are matched on "id:", so ID 1 does not pick up "10:…". The text after the first
        // colon is returned as it is.
        Set<String> descs = m_context.getSharedPreferences("WarnDesc", Context.MODE_PRIVATE).getStringSet(szMac, Collections.emptySet());
        for (String szDesc : descs)
            if (szDesc.startsWith(nID + ":"))
                return szDesc.substring(String.valueOf(nID).length() + 1);
        return "";
    }

    /** The temp warn (ID 10) is told apart by an alarm ID of "10" followed by its day. */
    private static int AlermID(int nID, String szDays) {
        // Example: ID 10 with days "135" gives 10135. Other IDs are used unchanged, and ID 10 with
        // empty days gives 10.
        return nID == 10 ? Integer.parseInt("10" + szDays) : nID;
    }

    /** The next "HHmm" on the weekday (0 is Sunday) that is not yet past. */
    private static Calendar NextWarnTime(String szTime, int nWeekDay) {
        Calendar fire = Calendar.getInstance();
        long now = fire.getTimeInMillis();
        // szTime must be at least four digits "HHmm"; anything shorter or non-numeric throws.
        fire.set(Calendar.HOUR_OF_DAY, Integer.parseInt(szTime.substring(0, 2)));
        fire.set(Calendar.MINUTE, Integer.parseInt(szTime.substring(2, 4)));
        fire.set(Calendar.SECOND, 0);
        fire.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK counts Sunday as 1, hence the +1. Example: on a Wednesday (4), weekday 1
        // (Monday) gives (1-4+1+7)%7 = 5 days ahead.
        fire.add(Calendar.DATE, (nWeekDay - fire.get(Calendar.DAY_OF_WEEK) + 1 + 7) % 7);
        // The same weekday with an earlier time moves a week on, so the result is never in the
        // past.
        if (fire.getTimeInMillis() < now)
            fire.add(Calendar.DATE, 7);
        return fire;
    }

    /** The alarm intent WarnAlermReceiver handles, with a category for its fire time. */
    private static Intent WarnIntent(String szMac, Calendar fire) {
        // The action is the package name and the data is the MAC, which WarnAlermReceiver reads
        // back as the device.
        Intent intent = new Intent(m_context.getPackageName(), Uri.parse(szMac), m_context, WarnAlermReceiver.class);
        // Example: 14 March 07:30 gives "ID.3.14-7.30". Because the category differs for each fire
        // time, each weekday's PendingIntent stays separate even though they share one request
        // code.
        intent.addCategory("ID." + (fire.get(Calendar.MONTH) + 1) + "." + fire.get(Calendar.DATE) + "-" + fire.get(Calendar.HOUR_OF_DAY) + "." + fire.get(Calendar.MINUTE));
        return intent;
    }

    /** Sets a phone alarm at the next szTime on each weekday in szDays, after cancelling szOldTime. */
    public static boolean SetAlermForWarn(String szDeviceName, String szMac, int nID, String szTime, String szDays, String szOldTime, String szWarnDesc) {
        try {
            // The old time is cancelled on each weekday 0–6 one at a time, so every alarm set from
            // it is found whatever its days were.
            if (szOldTime != null && !szOldTime.equals(""))
                for (char day = '0'; day <= '6'; day++)
                    CancelAlermForWarn(nID, szMac, szOldTime, String.valueOf(day));
            AlarmManager alarm = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
            int nAlermID = AlermID(nID, szDays);
            for (char day : szDays.toCharArray()) {
                // Each day is a digit character, and day - '0' turns '3' into 3.
                Calendar fire = NextWarnTime(szTime, day - '0');
                Intent intent = WarnIntent(szMac, fire)
                        .putExtra("WarnYear", fire.get(Calendar.YEAR))
                        .putExtra("WarnMonth", fire.get(Calendar.MONTH))
                        .putExtra("WarnDate", fire.get(Calendar.DATE))
                        .putExtra("WarnTime", szTime)
                        .putExtra("days", szDays)
                        .putExtra("DeviceName", szDeviceName)
                        .putExtra("AlermID", nAlermID)
                        .putExtra("WarnDesc", szWarnDesc);
                // FLAG_CANCEL_CURRENT replaces a pending alarm with the same request code and
                // intent, so setting the same warn twice leaves a single alarm per day.
                PendingIntent pending = PendingIntent.getBroadcast(m_context.getApplicationContext(), nAlermID, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // An exact RTC_WAKEUP alarm that may also fire while the phone is idle.
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire.getTimeInMillis(), pending);
            }
            return true;
        } catch (Exception e) {
            WriteLog("SetAlermForWarn", "Common", e.getMessage());
            return false;
        }
    }

    public static void CancelAlermForWarn(int nID, String szMac, String szTime, String szDays) {
        AlarmManager alarm = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
        for (char day : szDays.toCharArray()) {
            // An alarm is found only when the recomputed fire time gives the same category and
            // request code as when it was set.
            PendingIntent pending = PendingIntent.getBroadcast(m_context.getApplicationContext(), AlermID(nID, szDays),
                    WarnIntent(szMac, NextWarnTime(szTime, day - '0')), PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                alarm.cancel(pending);
                pending.cancel();
            }
        }
    }

    /** Cancels every warn of the device on the server and its phone alarms. */
    public static void CancelWarns(String szPhoneMac, String szMac) {
        // The warn is cancelled on the server first, then its phone alarms for that warn's time
        // and days are removed.
        for (String[] warn : WarnList(szPhoneMac, szMac)) {
            int nID = Integer.parseInt(warn[0]);
            nbIot.cancel_warn(szPhoneMac, szMac, nID);
            CancelAlermForWarn(nID, szMac, warn[1], warn[2]);
        }
    }

    /** Sets the phone alarms of every warn the server lists for the device. */
    public static void SetWarns(String szDeviceName, String szPhoneMac, String szMac, String szOldTime) {
        for (String[] warn : WarnList(szPhoneMac, szMac)) {
            int nID = Integer.parseInt(warn[0]);
            // The same szOldTime is cancelled before each warn is set, and each warn takes its
            // saved description from "WarnDesc".
            SetAlermForWarn(szDeviceName, szMac, nID, warn[1], warn[2], szOldTime, ReadWarnDesc(szMac, nID));
        }
    }
}
