/*
 * Main screen of the app: it shows the saved devices as a two-column grid of Device cards, built
 * from the "QRCodeList" shared preferences, and sends the user to LoginActivity whenever that
 * store is empty. onStart, the menu handlers and the back key all rebuild the grid through
 * SetDeviceList, which also copies the store into Common.m_szQRCodeDataList for other code to
 * read. A Timer task polls the server every three minutes while the list is on screen, doing the
 * network call on a worker thread and posting each card's online state back to the UI thread.
 * Renaming and deleting a device also run their network and storage work off the UI thread, then
 * refresh the grid through runOnUiThread.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.Manifest;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ContentFrameLayout;
import androidx.core.app.ActivityCompat;
import androidx.gridlayout.widget.GridLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on static state in Common (context, activity, device maps, the nbIot client), which the
 * worker threads started here read and change as well.
 */
public class MainActivity extends AppCompatActivity {
    private final String TAG = this.getClass().getSimpleName();
    private GoogleMap m_Map = null;
    private LocationManager m_LocationManager;
    /**
     * Name and MAC of the device chosen for the context menu; the rename handler matches stored
     * records by this name and shows the MAC in its dialog.
     */
    protected String m_szCurrentSelDeviceName;
    protected String m_szCurrentSelDeviceMAC;

    private JobScheduler jobScheduler = null;
    /**
     * Created with the activity; onCreate schedules ChkDeviceIsActive_task on it, and every poll
     * starts on this timer's own background thread. onDestroy cancels it.
     */
    private Timer m_timer = new Timer();
    private Menu m_MainMenu;
    /**
     * Menu item for the screen now shown, which onPrepareOptionsMenu disables so the same screen
     * cannot be reopened from the menu; it stays null until the first menu preparation or
     * selection.
     */
    MenuItem currentItem;
    /**
     * Looked up in onStart from the devicelist layout; DeleteDevice shows it while a removal runs.
     */
    protected ProgressBar m_dlstprogressBar;
    /**
     * Full display size in pixels, read once in onCreate; SetCardViewStatus uses half the width
     * for each card.
     */
    private int m_vWidth = 0;
    private int m_vHeight = 0;

    private String m_szVersion = "";
    private GridLayout m_CurrentChoiceView ;
    private static int m_nID = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static Common references are set before anything else so the helpers called below,
        // and later the worker threads, can reach this activity.
        Common.m_context = this;
        Common.m_MainActivity = this;
        try {
            Common.acquireWakeLock(MainActivity.this);
            Point size = new Point();
            // getRealSize covers the whole panel, including system bars, so on a 1080x2340 screen
            // m_vWidth is 1080.
            this.getWindowManager().getDefaultDisplay().getRealSize(size);
            m_vWidth = size.x;
            m_vHeight = size.y;
            Common.ReadConfig(this);

            // First poll after 8000 ms, then every 3 * 60 * 1000 = 180000 ms; the task itself
            // skips any poll made while the device list is not showing.
            m_timer.schedule(ChkDeviceIsActive_task, 8000, 3 * 60 * 1000);

            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        m_timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out, PersistableBundle out2) {
        super.onSaveInstanceState(out, out2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the menu for setMenuVisible, which therefore needs this method to have run once;
        // before that m_MainMenu is null.
        m_MainMenu = menu;
        MenuItem ilist = menu.findItem(R.id.devicelist);
        MenuItem iwizard = menu.findItem(R.id.settingwizard);
        int devicecount = Common.CheckDeviceCount();
        // With devices saved, the item for the current screen is disabled and the other one
        // enabled, and the list screen counts as current on the first call; with no devices both
        // items are disabled.
        if (devicecount > 0) {
            if (currentItem == null) {
                currentItem = ilist;
            }
            ilist.setEnabled(ilist != currentItem);
            iwizard.setEnabled(iwizard != currentItem);
        }
        else {
            ilist.setEnabled(false);
            iwizard.setEnabled(false);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // The device count picks the screen on every start: with devices the list layout is
            // shown and filled, with none the user is sent to LoginActivity and this activity
            // finishes.
            int devicecount = Common.CheckDeviceCount();
            if (devicecount > 0) {
                setTitle(R.string.mnuDeviceList);
                setContentView(R.layout.devicelist);
                SetDeviceList();
                // The progress bar is looked up only here, after the devicelist layout is set;
                // DeleteDevice and the rename error path use this reference.
                m_dlstprogressBar = findViewById(R.id.dlstprogressBar);
            }
            else {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, LoginActivity.class);
                startActivity(intent);
                this.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes every card to half the screen width so the grid holds two per row; a 1080-pixel-wide
     * screen gives 540-pixel cards. Every child of the grid must be a Device, and any exception is
     * printed, leaving the remaining cards at their old size.
     */
    private void SetCardViewStatus() {
        try {
            GridLayout gdlmydevice = findViewById(R.id.gdlmydevice);
            for (int i = 0; i < gdlmydevice.getChildCount(); i++) {
                Device cvtemp = (Device) gdlmydevice.getChildAt(i);
                ViewGroup.LayoutParams params = cvtemp.getLayoutParams();
                params.width = m_vWidth/2;

                cvtemp.setLayoutParams(params);
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled: on the main or list layout the task moves to the
        // background instead of closing, and on any other layout the list is rebuilt and all menu
        // items shown again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first child of the content frame is the root of the layout last passed to
            // setContentView, so its id tells which screen is showing.
            ContentFrameLayout content=findViewById(android.R.id.content);
            View CurrView = content.getChildAt(0);
            if (CurrView.getId() == R.id.activity_main  || CurrView.getId() == R.id.devicelist) {
                moveTaskToBack(true);
            }
            else {
                 setTitle(R.string.mnuDeviceList);
                 setContentView(R.layout.devicelist);
                 SetDeviceList();
                 setMenuVisible(true);
             }
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // Only the rename item is acted on; the dialog shows the selected device's current
            // name and MAC, and the OK handler does the work.
            if (item.getItemId() == R.id.ReName) {
                final Device_Rename DeviceRename = new Device_Rename(MainActivity.this);
                DeviceRename.setname(m_szCurrentSelDeviceName);
                DeviceRename.setMAC("MAC:" + m_szCurrentSelDeviceMAC);

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.szReNameDevice)
                        .setView(DeviceRename)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    final String szNewName = DeviceRename.getname() ;

                                    // Each stored record is split into comma fields and the
                                    // labelled values picked out; each value is the segment after
                                    // the first colon, so "DeviceName:Kitchen" gives "Kitchen".
                                    SharedPreferences sharedPreferences = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
                                    Map<String, ?> szQRCodeDataList = sharedPreferences.getAll();
                                    // A one-element array lets the worker thread's anonymous
                                    // Runnable hand its result back, since a captured local must
                                    // be effectively final.
                                    final String[] szRet = {""};
                                    Object[] keys = szQRCodeDataList.keySet().toArray();
                                    for (int i = 0; i < szQRCodeDataList.size(); i++) {
                                        final String key = keys[i].toString();
                                        // requireNonNull throws for a key whose value is null,
                                        // which ends the loop in the catch below with the failure
                                        // toast.
                                        final String szQRCodeData = Objects.requireNonNull(szQRCodeDataList.get(key)).toString() ;
                                        if (!szQRCodeData.equals("")) {
                                            String szDevicID = "";
                                            String szDevicMAC = "";
                                            String szDevicName = "";
                                            String szType = "";
                                            String szTypeCode = "";
                                            String []  datas = szQRCodeData.split(",");
                                            for (int j = 0; j < datas.length; j++) {
                                                String szData = datas[j] ;
                                                if (szData.contains("DeviceID:")) {
                                                    String []  value = szData.split(":") ;
                                                    szDevicID = value[1] ;
                                                }
                                                else if (szData.contains("MAC:")) {
                                                    String []  value = szData.split(":") ;
                                                    szDevicMAC = value[1] ;
                                                }
                                                else if (szData.contains("DeviceName:")) {
                                                    String []  value = szData.split(":") ;
                                                    szDevicName = value[1] ;
                                                }
                                                else if (szData.contains("Device Type:")) {
                                                    String []  value = szData.split(":") ;
                                                    szType = value[1] ;
                                                }
                                                else if (szData.contains("Type Code:")) {
                                                    String []  value = szData.split(":") ;
                                                    szTypeCode = value[1] ;
                                                }
                                            }

                                            // Records are matched by name, ignoring case, and only
                                            // the first match is processed because of the break
                                            // below.
                                            if (szDevicName.equalsIgnoreCase(m_szCurrentSelDeviceName)) {
                                                final String szFinalDevicID = szDevicID ;
                                                final String szFinalDevicMAC = szDevicMAC ;
                                                final String szFinalTypeCode = szTypeCode ;
                                                // The server call and its result handling run on
                                                // their own thread, so this click handler does not
                                                // wait for the server.
                                                Thread thread = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        szRet[0] = Common.nbIot.set_device_type(szFinalDevicID, szNewName, szFinalDevicMAC, szFinalTypeCode);

                                                        // Success means the server replied with the device
                                                        // ID itself; then the name field in the stored
                                                        // record is rewritten and the grid rebuilt, while
                                                        // any other reply shows the failure toast.
                                                        if (szRet[0].equals(szFinalDevicID)) {
                                                            // The replace works on the exact text "DeviceName:"
                                                            // followed by the selected name, so the other fields
                                                            // of the record stay as they are.
                                                            String szNewValue = szQRCodeData.replace("DeviceName:" + m_szCurrentSelDeviceName, "DeviceName:" + szNewName);
                                                            sharedPreferences.edit().putString(key, szNewValue).apply();
                                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    SetDeviceList();
                                                                }
                                                            });
                                                        }
                                                        else {
                                                            MainActivity.this.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(Common.m_MainActivity, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                thread.start();
                                                break;
                                            }
                                            else {
                                                continue;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(Common.m_MainActivity, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();

                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This handler also hides the progress bar, so it needs onStart to have set
            // m_dlstprogressBar.
            m_dlstprogressBar.setVisibility(View.GONE);
            Toast.makeText(MainActivity.this, R.string.szReNameDeviceFail, Toast.LENGTH_LONG).show();
        }

        // The base class result is returned for every item, the rename item included.
        return super.onContextItemSelected(item);
    }

    /**
     * Needs m_MainMenu from onPrepareOptionsMenu; every item is shown or hidden together.
     */
    private void setMenuVisible(boolean btrue) {
        for (int i = 0; i < m_MainMenu.size(); i++) {
            m_MainMenu.getItem(i).setVisible(btrue);
        }
    }

    /**
     * On API 23 and up, each missing permission triggers a request for the whole
     * Common.PERMISSIONS_ALL set, with request codes 1 to 10 (6 is not used) telling the calls
     * apart; one call can issue several requests in a row.
     */
    private void SetAllPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        1);
            }
            if (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        2);
            }

            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        3);
            }

            if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        4);
            }

            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        5);
            }

            if (this.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        7);
            }

            if (this.checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        8);
            }

            if (this.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,
                        9);
            }

            if (this.checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        Common.PERMISSIONS_ALL,10);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            int iPermissionReault = grantResults[0];
        }
    }

    /**
     * Rebuilds the grid from the store and republishes the store as Common.m_szQRCodeDataList.
     * Each value is comma separated: the first field is a type code, where "0" means a device, and
     * the later fields are labelled, such as "DeviceName:..." or "MAC:...". An empty store sends
     * the user to LoginActivity and finishes this activity.
     */
    private void SetDeviceList() {
        SharedPreferences sharedPreferences = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        Common.m_szQRCodeDataList = sharedPreferences.getAll();
        if (Common.m_szQRCodeDataList.size() > 0) {
            GridLayout gdvmydevice = findViewById(R.id.gdlmydevice);
            if (gdvmydevice != null) {
                // Old cards are removed first so repeated calls do not add duplicate cards.
                gdvmydevice.removeAllViews();
            }
            Object[] szValueList = Common.m_szQRCodeDataList.values().toArray();
            if (szValueList.length > 0) {
                int iDeviceCount = 0;
                // Counts device records by their first character; every stored value must be
                // non-empty here, because substring(0, 1) needs one character.
                for (int i = 0; i < szValueList.length; i++) {
                    String szData = szValueList[i].toString();
                    szData = szData.substring(0, 1);
                    if (szData.equals("0")) {
                        iDeviceCount++;
                    }
                }
                if (iDeviceCount > 0) {
                    // Two cards per row, so rows = ceil(count / 2): 4 devices give 2 rows, and 5
                    // give 5 / 2 + 1 = 3.
                    if ((iDeviceCount % 2) == 0) {
                        gdvmydevice.setRowCount(iDeviceCount / 2);
                    } else {
                        gdvmydevice.setRowCount((iDeviceCount / 2) + 1);
                    }
                }
            }
            String[] szDeviceMacs = new String[szValueList.length];
            String[] szDeviceNames = new String[szValueList.length];
            for (int i = 0; i < szValueList.length; i++) {
                String szData = szValueList[i].toString();
                String szName = "";
                String szMac = "";
                if (szData != "") {
                    String[] szTemp = szData.split(",");
                    if (szTemp.length > 0) {
                        // The type field is parsed as an integer, so every record must begin with
                        // a number; only type 0 becomes a card.
                        if (Integer.parseInt(szTemp[0]) == 0) {//0 : Device
                            if (gdvmydevice != null) {
                                for (int j = 1; j < szTemp.length; j++) {
                                    // DeviceName is checked before MAC, and each match keeps the
                                    // segment after the first colon.
                                    if (szTemp[j].contains("DeviceName")) {
                                        String[] szName1 = szTemp[j].split(":");
                                        szName = szName1[1];
                                        szDeviceNames[i] = szName;
                                    }
                                    else if (szTemp[j].contains("MAC")) {
                                        String[] szMac1 = szTemp[j].split(":");
                                        szMac = szMac1[1];
                                        szDeviceMacs[i] = szMac;
                                    }
                                }
                                // The card receives all fields of the record; its title is
                                // registered for the context menu, so a long press on it opens the
                                // rename option.
                                Device cvtemp = new Device(Common.m_MainActivity, szTemp);
                                cvtemp.SetDeviceName(szName);
                                registerForContextMenu(cvtemp.txtTitle);
                                gdvmydevice.addView(cvtemp);
                            }
                        }
                    }
                }
            }

            // Called after all cards are added, because it resizes only the cards already in the
            // grid.
            SetCardViewStatus();
        }
        else {
            Intent intent = new Intent();
            intent.setClass(Common.m_MainActivity, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Disables the button at once so a second tap cannot start LoginActivity again before this
     * activity finishes.
     */
    public void on_AddDeviceClick(View v){
        v.setEnabled(false);
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        MainActivity.this.finish();
    }

    /**
     * Shows the list screen and records the item as current, so onPrepareOptionsMenu disables it.
     */
    public void on_mnuGotoDeviceList(MenuItem item) {
        setTitle(R.string.mnuDeviceList);
        setContentView(R.layout.devicelist);
        currentItem = item ;
        SetDeviceList();
        setMenuVisible(true);
    }

    /**
     * Replaces this activity with LoginActivity; currentItem is set after finish() has been
     * called.
     */
    public void on_mnuGotoWizard(MenuItem item){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        this.finish();
        currentItem = item ;
    }
    public void on_mnuAbout(MenuItem item){
        // Fills the version string resource with Common.g_szVersion; the title is the app name
        // followed by a fixed suffix.
        m_szVersion = String.format(this.getString(R.string.szVersion),Common.g_szVersion);
        String szTitle = getString(R.string.app_name) + "主機";
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(szTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(m_szVersion)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create();
        builder.show();
    }

    /**
     * Clears app files but keeps shared_prefs, so the saved device list survives; one toast
     * reports success and another failure, and after a failure the grid is rebuilt.
     */
    public void on_mnuClear(MenuItem item){
        boolean btrue = clearApplicationData() ;
        if (btrue) {
            Toast.makeText(MainActivity.this, "清除數據成功", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(MainActivity.this, "清除數據失敗", Toast.LENGTH_LONG).show();
            SetDeviceList();
        }
    }

    /**
     * Takes the parent of the cache directory as the app's data directory and deletes every
     * top-level entry there except lib and shared_prefs, stopping at the first entry that fails; a
     * missing directory counts as success.
     */
    private boolean clearApplicationData() {
        boolean btrue = true ;
        File cache = getCacheDir();
        File appDir = new File(cache.getParent());
        if (appDir.exists()) {
            String[] children = appDir.list();
            for (String s : children) {
                if (!s.equals("lib") && !s.equals("shared_prefs")) {
                    if (!deleteDir(new File(appDir, s))) {
                        btrue = false ;
                        break ;
                    }
                }
            }
        }
        return btrue;
    }

    /**
     * Deletes the children before the directory itself, because File.delete fails on a non-empty
     * directory, and returns false at the first child that fails; a plain file skips the loop and
     * is deleted directly.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Runs on the Timer thread. It polls only while the devicelist layout is the content and is
     * shown, and returns at once otherwise; the network work runs on a new thread, and card status
     * changes go through runOnUiThread.
     */
    public TimerTask ChkDeviceIsActive_task = new TimerTask() {
        @Override
        public void run() {
            try {
                ContentFrameLayout content=findViewById(android.R.id.content);
                View CurrView = content.getChildAt(0);
                if (CurrView == null) {
                    return;
                }
                if (CurrView.getId() == R.id.devicelist) {
                    if (!CurrView.isShown()) {
                        return;
                    }
                }
                else {
                    return;
                }

                Thread rthThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the store if the shared list is empty, such as before
                        // SetDeviceList has filled it.
                        if (Common.m_szQRCodeDataList.size() == 0) {
                            SharedPreferences sharedPreferences = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
                            Common.m_szQRCodeDataList = sharedPreferences.getAll();
                        }
                        if (Common.m_szQRCodeDataList.values().size() > 0) {
                            // The phone MAC and access token are fetched once and cached in Common
                            // for the later polls.
                            if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
                                Common.m_szphonemac = Common.GetphoneMac();
                            }
                            if (Common.m_AccessToken.equals("")) {
                                Common.m_AccessToken = Common.nbIot.get_access_token();
                            }
                            // Online state is a substring test: a card counts as online when its
                            // MAC appears anywhere in the text the server returns.
                            String szOnLineDeviceList = Common.nbIot.query_online(Common.m_szphonemac);
                            GridLayout gldmyDavice = findViewById(R.id.gdlmydevice);
                            if (gldmyDavice != null) {
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String szMAC = "";
                                        for (int i = 0; i < gldmyDavice.getChildCount(); i++) {
                                            Device device = (Device) gldmyDavice.getChildAt(i);
                                            if (device != null) {
                                                szMAC = device.GetDeviceMAC();
                                                if (szOnLineDeviceList.contains(szMAC)) {
                                                    device.SetStatus(true);
                                                } else {
                                                    device.SetStatus(false);
                                                }
                                            }
                                        }
                                    }
                                });
                                // Called on this worker thread right after the UI update is
                                // posted, so it may run before the cards have changed.
                                Common.setDeviceList();
                            }
                        }
                    }
                });
                rthThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                Common.WriteLog("ChkDeviceIsActive_task", TAG, e.getMessage());
            }
        }
    };

    /**
     * Removes the first stored record whose DeviceName field is szName. The progress bar appears at once
     * and is hidden only by the UI step that follows removing a device record. For a device
     * record, cancelling warnings and removing it locally run on two separate threads, with no
     * order between them.
     */
    public void DeleteDevice(final String szName) {
        m_dlstprogressBar.setVisibility(View.VISIBLE);
        if (Common.m_szphonemac == null || Common.m_szphonemac.equals("")) {
            Common.m_szphonemac = Common.GetphoneMac();
        }
        final SharedPreferences stateFullData = getSharedPreferences("QRCodeList", Context.MODE_PRIVATE);
        Map<String,?> szQRCodeDataList = stateFullData.getAll();
        Object []  keys = szQRCodeDataList.keySet().toArray() ;
        for (int i=0 ; i<szQRCodeDataList.size() ; i++) {
            final String szKey = keys[i].toString();
            final String  szData = szQRCodeDataList.get(szKey).toString() ;
            // The match is on the whole DeviceName field, so a record that holds szName elsewhere
            // (in another name or a MAC) is not taken.
            if (szData != null && !szData.equals("") && ("," + szData + ",").contains(",DeviceName:" + szName + ",")) {
                String szDeviceName = "", szUserid = "", szMAC = "", szDeviceID = "";
                String[] szTemp = szData.split(",");
                // Only type 0 records are parsed; the MAC found here identifies the device in the
                // calls below.
                if (szTemp[0].equals("0")) {
                    for (int j = 1; j < szTemp.length; j++) {
                        if (szTemp[j].contains("SID:")) {
                            String[] szSID1 = szTemp[j].split(":");
                            szDeviceID = szSID1[1];
                        }
                        if (szTemp[j].contains("MAC:")) {
                            String[] szMAC1 = szTemp[j].split(":");
                            szMAC = szMAC1[1];
                        }
                        if (szTemp[j].contains("userid:")) {
                            String[] szUserid1 = szTemp[j].split(":");
                            szUserid = szUserid1[1];
                        }
                        if (szTemp[j].contains("DeviceName:")) {
                            String[] szDeviceName1 = szTemp[j].split(":");
                            szDeviceName = szDeviceName1[1];
                        }
                    }
                    final String szFinalMAC = szMAC;
                    Thread rthThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Common.CancelWarns(Common.m_szphonemac, szFinalMAC);
                        }
                    });
                    rthThread.start();
                    rthThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the stored record, stops the device callback and drops the
                            // MAC from Common's device and socket maps, then rebuilds the grid and
                            // hides the progress bar on the UI thread.
                            stateFullData.edit().remove(szKey).apply();
                            Common.StopDeviceCallBack(0, szFinalMAC);
                            Common.m_DeviceList.remove(szFinalMAC);
                            Common.m_iotSocketArray.remove(szFinalMAC);
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SetDeviceList();
                                    m_dlstprogressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                    rthThread.start();
                }
                // Stops after the first matching record, whether or not it was a device.
                break;
          }
        }
    }
}
