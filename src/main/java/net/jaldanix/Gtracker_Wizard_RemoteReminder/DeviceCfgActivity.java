/*
 * Lets the user view and change the settings of one device: its display options, its location as
 * an air-quality station county and site, up to nine repeating warns with IDs 1 to 9, and a single
 * temp warn that always uses ID 10. The device's MAC, SID, ID and name arrive in the launching
 * intent as comma-separated "key:value" pairs and are kept in static fields that every handler
 * reads. The options menu picks which of four panels is visible and reloads that panel's data.
 * Server calls go through Common.nbIot, and the air-station lists are cached both in static
 * strings and in files under the external cache directory. Long work runs through the inner
 * ShowProgressDialog task, which shows a progress dialog and treats its first parameter as a
 * command: a save, a station-list load, or a plain wait.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.icu.util.Calendar;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.AlarmClock;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen instance works on one device at a time, but the device fields, the country prefix and
 * the cached station lists are static, so they outlive the activity and are shared by every
 * instance and by the static file helpers.
 */
public class DeviceCfgActivity extends AppCompatActivity
{
    /**
     * Raw intent payload split on commas; onCreate finds entries by substring ("MAC", "SID", ...)
     * and keeps the text after the first colon of each match.
     */
    static public String[] m_szDeviceDataArray;
    /**
     * Country code with a leading underscore, such as "_TW". It is part of the cache file names,
     * picks the parsing branch in SetLocation and the county listener, and is stripped back to
     * "TW" by substring(1) before the server call.
     */
    private static String m_szCountry = "_TW";
    /**
     * Full paths of the two station-list cache files; the AQHI path is only built when the country
     * spinner fires its selection listener.
     */
    private static String m_szAirsTempFile;
    private static String m_szAirsAqhiFile;
    /**
     * Station-list JSON text; null means "not loaded yet". SetLocation leaves m_Airs_temp to the
     * SetLocation task while it is null, and a country change resets both to null to force a reload.
     */
    private static String m_Airs_temp, m_Airs_aqhi;
    /**
     * Filled from the intent in onCreate and then passed to nearly every server call and
     * preference key as the device identity.
     */
    private static String m_szdevicemac, m_szSID, m_szDeviceID, m_szDeviceName;
    /**
     * Row adapter for the warn list, rebuilt by ShowWarnsUI on each refresh and handed to the
     * ListView on the UI thread.
     */
    WarnAdaper m_warnadapter = null;
    private Context m_context = this;
    private DeviceCfgActivity m_Activity = this;
    /**
     * Captured in onCreateOptionsMenu by menu position; onOptionsItemSelected disables the chosen
     * item and enables the other two, so these must be set before any menu item is handled.
     */
    private MenuItem m_setdisplaymode, m_setwarn, m_settempwarn;
    private LocationManager lmgr;
    private String TAG = this.getClass().getSimpleName();
    /**
     * County names listed in the county spinner, rebuilt by SetLocation from m_Airs_temp with
     * duplicates removed.
     */
    private String[] m_szAirsTempCountyAry = null, m_szAirsAqhiCountyAry = null;
    private DeviceCfgActivity CfgActivity = this;
    /**
     * County and site stored on the server for this device; SetLocation and the county listener
     * use them to preselect the matching spinner rows.
     */
    private String m_szCurrentCounty = "", m_szCurrentSite = "";
    /**
     * Most recently started progress task; every command builds a new one because a task can run
     * only once, and onPostExecute sets it back to null.
     */
    private ShowProgressDialog m_ShowProgressDialog;
    /**
     * Comma-separated list of warn IDs below 10 that ShowWarnsUI found on the server, for example
     * "1,2,4,"; the add button scans it for the first free ID.
     */
    public String m_szIds;
    /**
     * m_SaveWarning is set after a successful save so the next warn-list refresh skips
     * re-registering local alarms. m_bIsNew tells the ID spinner listener whether to show blank
     * defaults or load an existing warn. m_WaitProcess keeps a progress task started with "0"
     * spinning until a worker thread clears it.
     */
    private boolean m_SaveWarning, m_bIsNew = false, m_WaitProcess = false;
    /**
     * Filled by getLocation from the last known device position.
     */
    private double m_latitude, m_longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_cfg);
        setTitle(R.string.szsetdisplaymode);
        // "1000" reaches the numeric branch of doInBackground, which sleeps 1000 / 10 = 100 times
        // for 10 ms, so the dialog shows for about one second while the screen is set up.
        m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
        m_ShowProgressDialog.execute("1000");
        // The extra must be present, or split throws. Each entry is tested with contains, so
        // "DeviceName:Lamp" matches only the DeviceName branch, and split(":")[1] keeps just the
        // text between the first and second colon, e.g. "MAC:AA:BB" gives "AA".
        m_szDeviceDataArray = getIntent().getStringExtra("DaviceData_EXTRA").split(",");
        // Default temp cache path for the starting country; the country listener rebuilds it when
        // the selection changes.
        m_szAirsTempFile = this.getExternalCacheDir().getPath() + "/AirsData_temp" + m_szCountry + ".dat";
        // The phone MAC is looked up once and kept in Common, where the warn queries and saves
        // read it.
        if (Common.m_szphonemac == null || Common.m_szphonemac.equals(""))
            Common.m_szphonemac = Common.GetphoneMac();
        for (int i = 0; i < m_szDeviceDataArray.length; i++)
        {
            if (m_szDeviceDataArray[i].contains("MAC"))
                m_szdevicemac = m_szDeviceDataArray[i].split(":")[1];
            if (m_szDeviceDataArray[i].contains("SID"))
                m_szSID = m_szDeviceDataArray[i].split(":")[1];
            if (m_szDeviceDataArray[i].contains("DeviceID"))
                m_szDeviceID = m_szDeviceDataArray[i].split(":")[1];
            if (m_szDeviceDataArray[i].contains("DeviceName"))
                m_szDeviceName = m_szDeviceDataArray[i].split(":")[1];
        }
        // Runs on its own thread and is never joined, so the session login with the server goes on
        // while the UI is built; the access token is only fetched when none is stored yet.
        new Thread(() ->
        {
            if (Common.m_AccessToken.equals(""))
                Common.m_AccessToken = Common.nbIot.get_access_token();
            Common.nbIot.login_device(Common.m_szphonemac, m_szdevicemac);
            Common.nbIot.keep_alive(Common.m_szphonemac, m_szdevicemac);
        }).start();
        // Cleared so that the first warn-list load registers local alarms for every stored warn.
        m_SaveWarning = false;
        // Listeners are attached here; the data itself is loaded later, when onCreateOptionsMenu
        // selects the display panel.
        initSetdisplaymode();
        initSetLocation();
        initSetWarn();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back always starts MainActivity explicitly and finishes this screen rather than relying
        // on the back stack; the key is still passed on to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            Intent backIntent = new Intent();
            backIntent.setClass(this, MainActivity.class);
            startActivity(backIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initSetWarn()
    {
        // One-element arrays let the anonymous listeners below write values that the save buttons
        // read later. szOldWarnTime is set only when an existing warn is loaded and cleared for a
        // new one, and its presence makes the save cancel the old warn on the server before
        // setting the new one.
        final String[] szWarnTime = { null }, szdays = { null };
        final String[][] szPlays = { new String[0] };
        final String[] szOldWarnTime = new String[1];
        final int[] nid = { -1 };
        Spinner spID = findViewById(R.id.spID);
        // Fires when EditWarn sets the selection; spinner row 0 is ID 1, so the listener compares
        // the stored ID against id + 1.
        spID.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A new warn starts at the current time with no days and a three-slot plays array
                // of nulls, which makes ModifyWarnData pick song row 10 ("505"), play count row 0
                // and blink "5".
                if (m_bIsNew)
                {
                    szOldWarnTime[0] = null;
                    Date datetime = new Date();
                    // Time is kept as four digits without a colon, e.g. 9:05 becomes "0905".
                    String szinitwarntime = String.format("%02d%02d", datetime.getHours(), datetime.getMinutes());
                    ModifyWarnData(szinitwarntime, "", new String[3], "");
                }
                else
                {
                    // The reply is split on "#" and the first piece skipped. Each record splits on
                    // ";" with the MAC at index 2 and a comma list at index 3 whose slots are: 0
                    // "SCH=id", 2 the HHMM time, 3 the day digits, 4 "PLAY=song~times~blink". A
                    // record equal to the one just before it is skipped.
                    String szSchedulein = Common.QueryWarns(Common.m_szphonemac, m_szdevicemac, false);
                    String[] szScheduleAry = szSchedulein.split("#");
                    String szlastrecord = "", szMAC, szWarnDesc;
                    for (int i = 1; i < szScheduleAry.length; i++)
                    {
                        if (szScheduleAry[i].equals("") || szlastrecord.equals(szScheduleAry[i]))
                            continue;
                        szlastrecord = szScheduleAry[i];
                        String[] szScheduledetailinfo = szScheduleAry[i].split(";");
                        szMAC = szScheduledetailinfo[2];
                        String[] szdetailsAry = szScheduledetailinfo[3].split(",");
                        for (int z = 0; z < szdetailsAry.length; z++)
                        {
                            switch (z)
                            {
                                case 0:
                                    if (szdetailsAry[z].contains("SCH"))
                                        nid[0] = Integer.parseInt(szdetailsAry[z].split("=")[1]);
                                    break;
                                case 2:
                                    szWarnTime[0] = szdetailsAry[z];
                                    break;
                                case 3:
                                    szdays[0] = szdetailsAry[z];
                                    break;
                                case 4:
                                    if (szdetailsAry[z].contains("PLAY"))
                                    {
                                        String[] song = szdetailsAry[z].split("=");
                                        szPlays[0] = song[1].split("~");
                                    }
                                    break;
                            }
                            // Only slot 0 is read for a record whose ID is not the selected one,
                            // so its time, days and plays are never copied.
                            if ((id + 1) != nid[0])
                                break;
                        }
                        // On the match the form is filled, the loaded time is remembered for the
                        // cancel-before-set step, and the scan stops at the first matching record.
                        if ((id + 1) == nid[0])
                        {
                            szWarnDesc = Common.ReadWarnDesc(szMAC, nid[0]);
                            szOldWarnTime[0] = szWarnTime[0];
                            ModifyWarnData(szWarnTime[0], szdays[0], szPlays[0], szWarnDesc);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });
        EditText edtWarntime = findViewById(R.id.edtWarntime);
        CheckBox chkSun = findViewById(R.id.chk0), chkMon = findViewById(R.id.chk1), chkTue = findViewById(R.id.chk2), chkWed = findViewById(R.id.chk3),
                chkThu = findViewById(R.id.chk4), chkFri = findViewById(R.id.chk5), chkSat = findViewById(R.id.chk6);
        Spinner spnumberOfSong = findViewById(R.id.spnumberOfSong), sptimesOfPlay = findViewById(R.id.sptimesOfPlay);
        EditText edtsecondOfBlink = findViewById(R.id.edtsecondOfBlink);
        Button btnWarnSave = findViewById(R.id.btnwarnSave);
        // Builds the save request from the form and hands it to a WarnSave task; the button is
        // disabled only while the request is built, because the task itself runs asynchronously.
        btnWarnSave.setOnClickListener(view ->
        {
            try
            {
                view.setEnabled(false);
                // The ID comes from the spinner text, which EditWarn fills with "1" to "9".
                int nID = Integer.parseInt(spID.getSelectedItem().toString());
                String szTime = edtWarntime.getText().toString().trim();
                if (szTime.equals(""))
                {
                    Toast.makeText(getApplicationContext(), R.string.MissWarnTime, Toast.LENGTH_LONG).show();
                    view.setEnabled(true);
                    return;
                }
                // "09:05" becomes "0905"; if the text is shorter than four characters after
                // removing the colon, one leading zero is added, so "905" becomes "0905".
                szTime = szTime.replace(":", "");
                if (szTime.length() < 4)
                    szTime = '0' + szTime;
                // Day digits are appended in fixed order, Sunday as 0 to Saturday as 6, so Monday,
                // Wednesday and Friday give "135"; at least one day is required.
                szdays[0] = "";
                if (chkSun.isChecked())
                    szdays[0] += '0';
                if (chkMon.isChecked())
                    szdays[0] += '1';
                if (chkTue.isChecked())
                    szdays[0] += '2';
                if (chkWed.isChecked())
                    szdays[0] += '3';
                if (chkThu.isChecked())
                    szdays[0] += '4';
                if (chkFri.isChecked())
                    szdays[0] += '5';
                if (chkSat.isChecked())
                    szdays[0] += '6';
                if (szdays[0].equals(""))
                {
                    Toast.makeText(Common.m_context, R.string.MissDays, Toast.LENGTH_LONG).show();
                    view.setEnabled(true);
                    return;
                }
                // Song number and play count come from spinner text. An empty blink field means 5,
                // and non-numeric text makes parseInt throw into the catch below, which only
                // re-enables the button.
                int nBlinkSeconds, nSong = Integer.parseInt(spnumberOfSong.getSelectedItem().toString()), ntimesOfPlay = Integer.parseInt(sptimesOfPlay.getSelectedItem().toString());
                if (!edtsecondOfBlink.getText().toString().equals(""))
                    nBlinkSeconds = Integer.parseInt(edtsecondOfBlink.getText().toString());
                else
                    nBlinkSeconds = 5;
                String szWarnDesc = ((EditText) findViewById(R.id.edtWarnDesc)).getText().toString();
                m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
                // Parameter order matters: doInBackground reads ID, time, days, song, play count,
                // blink, old time and description from positions 1 to 8.
                m_ShowProgressDialog.execute("WarnSave", String.valueOf(nID), szTime, szdays[0], String.valueOf(nSong),
                        String.valueOf(ntimesOfPlay), String.valueOf(nBlinkSeconds), szOldWarnTime[0], szWarnDesc);
                view.setEnabled(true);
            }
            catch (Exception e)
            {
                view.setEnabled(true);
                e.printStackTrace();
            }
        });
        TextView txtCurrentTime = findViewById(R.id.txtCurrentTime);
        EditText edtTempWarnLenght = findViewById(R.id.edtTempWarnLenght);
        TextView txtlatestWarnTime = findViewById(R.id.txtlatestWarnTime);
        Spinner spTempnumberOfSong = findViewById(R.id.spTempnumberOfSong), spTemptimesOfPlay = findViewById(R.id.spTemptimesOfPlay);
        EditText edtTempsecondOfBlink = findViewById(R.id.edtTempsecondOfBlink);
        Button btnTempWarnSave = findViewById(R.id.btntempwarnSave);
        // Saves the temp warn, which fires once, a chosen number of minutes from now, on today's
        // day.
        btnTempWarnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
{
    try
    {
        view.setEnabled(false);
        // The length in minutes is parsed first, so a blank or non-numeric field throws into the
        // catch and nothing is sent.
        Common.m_TempWarnLenght = Integer.parseInt(edtTempWarnLenght.getText().toString());
        String szWarnTime = txtCurrentTime.getText().toString();
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the same 0 to 6 digits
        // that the repeating warns use.
        int days = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        String szDays = String.valueOf(days);
        szWarnTime.split(":");
        // Adding the length to now and formatting as HHMM gives the fire time; for example 23:50
        // plus 30 minutes gives "0020".
        calendar.add(Calendar.MINUTE, Common.m_TempWarnLenght);
        szWarnTime = String.format("%02d%02d", calendar.getTime().getHours(), calendar.getTime().getMinutes());
        int nSong = Integer.parseInt(spTempnumberOfSong.getSelectedItem().toString()), ntimesOfPlay = Integer.parseInt(spTemptimesOfPlay.getSelectedItem().toString());
        int nBlinkSeconds;
        if (!edtTempsecondOfBlink.getText().toString().equals(""))
            nBlinkSeconds = Integer.parseInt(edtTempsecondOfBlink.getText().toString());
        else
            nBlinkSeconds = 5;
        String szWarnDesc = ((EditText) findViewById(R.id.edtTempWarnDesc)).getText().toString();
        m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
        // The temp warn always uses ID 10, which the list screen filters out and the temp screen
        // looks for; otherwise the parameter layout is the same as WarnSave.
        m_ShowProgressDialog.execute("TempWarnSave", String.valueOf(10), szWarnTime, szDays, String.valueOf(nSong),
                String.valueOf(ntimesOfPlay), String.valueOf(nBlinkSeconds), txtlatestWarnTime.getText().toString(), szWarnDesc);
        // The length is kept in preferences so ShowtempWarnsUI can show it again, with 30 as the
        // default.
        SharedPreferences TempWarnLenghtData = Common.m_context.getSharedPreferences("TempWarnLenght", MODE_PRIVATE);
        TempWarnLenghtData.edit().putInt("TempWarnLenght", Common.m_TempWarnLenght).apply();
        view.setEnabled(true);
    }
    catch (Exception e)
    {
        view.setEnabled(true);
        e.printStackTrace();
    }
}
        });
        // Lets long song descriptions scroll inside their text views.
        TextView txtSongDesc = findViewById(R.id.lblSongDesc), txtTempSongDesc = findViewById(R.id.lblTempSongDesc);
        txtSongDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
        txtTempSongDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cfgitem, menu);
        // Items are taken by position, so the menu resource must list display mode, warn and temp
        // warn in that order.
        m_setdisplaymode = menu.getItem(0);
        m_setwarn = menu.getItem(1);
        m_settempwarn = menu.getItem(2);
        // Selecting the display item directly makes the display and location panel the starting
        // view as soon as the menu exists.
        onOptionsItemSelected(m_setdisplaymode);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        ConstraintLayout location_disply = findViewById(R.id.display_location);
        CardView setwarn = findViewById(R.id.cvwarn), settemp = findViewById(R.id.cvtempwarn), warnlist = findViewById(R.id.cvwarnlist);
        // Each case disables its own item and enables the other two, loads that panel's data, and
        // leaves exactly one of the four containers visible.
        switch (item.getItemId())
        {
            case R.id.mnusetdisplaymode:
                item.setEnabled(false);
                m_setwarn.setEnabled(true);
                m_settempwarn.setEnabled(true);
                // Both loaders join worker threads, so the UI thread waits for the server reads;
                // SetLocation goes first so a loaded county list is filled before the display
                // spinners.
                SetLocation();
                Setdisplaymode();
                setwarn.setVisibility(View.INVISIBLE);
                settemp.setVisibility(View.INVISIBLE);
                warnlist.setVisibility(View.INVISIBLE);
                location_disply.setVisibility(View.VISIBLE);
                break;
            case R.id.mnusetwarn:
                item.setEnabled(false);
                m_setdisplaymode.setEnabled(true);
                m_settempwarn.setEnabled(true);
                ShowWarnsUI();
                location_disply.setVisibility(View.INVISIBLE);
                setwarn.setVisibility(View.INVISIBLE);
                settemp.setVisibility(View.INVISIBLE);
                warnlist.setVisibility(View.VISIBLE);
                break;
            case R.id.mnusettempwarn:
                item.setEnabled(false);
                m_setwarn.setEnabled(true);
                m_setdisplaymode.setEnabled(true);
                ShowtempWarnsUI();
                location_disply.setVisibility(View.INVISIBLE);
                setwarn.setVisibility(View.INVISIBLE);
                settemp.setVisibility(View.VISIBLE);
                warnlist.setVisibility(View.INVISIBLE);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void ShowtempWarnsUI()
    {
        // The "0" command makes the progress task wait in 10 ms steps until m_WaitProcess is
        // cleared, which happens once the query below has been parsed.
        m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
        m_WaitProcess = true;
        m_ShowProgressDialog.execute("0");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String szWarnTime = "";
                int nid = -1;
                String[] szWarndetailsAry, szdetailsAry;
                String[] szPlays = null;
                String szdays = "";
                String szMAC = "";
                Calendar calendar = Calendar.getInstance();
                // Today's day as a 0 to 6 digit, compared below with the stored temp-warn day.
                int days = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                SharedPreferences TempWarnLenghtData = Common.m_context.getSharedPreferences("TempWarnLenght", MODE_PRIVATE);
                Common.m_TempWarnLenght = TempWarnLenghtData.getInt("TempWarnLenght", 30);
                // Passes true as the last argument, where ShowWarnsUI passes false; the same
                // record layout is parsed as in the repeating-warn list.
                String szSchedulein = Common.QueryWarns(Common.m_szphonemac, m_szdevicemac, true);
                if (!szSchedulein.equals(""))
                {
                    szWarndetailsAry = szSchedulein.split("#");
                    // Scanning stops at an empty record, at a record with fewer than three detail
                    // slots, or at the first record whose ID is 10.
                    for (int n = 1; n < szWarndetailsAry.length; n++)
                    {
                        if (szWarndetailsAry[n].equals(""))
                            break;

                        String[] szScheduledetailinfo = szWarndetailsAry[n].split(";");
                        szMAC = szScheduledetailinfo[2];
                        // Slot layout: 0 "SCH=id", 2 the HHMM time, 3 the day digit, 4
                        // "PLAY=song~times~blink".
                        szdetailsAry = szScheduledetailinfo[3].split(",");

                        if (szdetailsAry.length < 3)
                            break;
                        else
                        {
                            for (int z = 0; z < szdetailsAry.length; z++)
                            {
                                switch (z)
                                {
                                    case 0:
                                        if (szdetailsAry[z].contains("SCH"))
                                        {
                                            String[] szNidinfo = szdetailsAry[z].split("=");
                                            nid = Integer.parseInt(szNidinfo[1]);
                                        }
                                        break;
                                    case 2:
                                        szWarnTime = szdetailsAry[z];
                                        break;
                                    case 3:
                                        szdays = szdetailsAry[z];
                                        break;
                                    case 4:
                                        if (szdetailsAry[z].contains("PLAY"))
                                        {
                                            String[] songInfo = szdetailsAry[z].split("=");
                                            szPlays = songInfo[1].split("~");
                                        }
                                        break;
                                }
                                // Slots after the SCH field are only read when the record's ID is
                                // 10, so time, day and plays always come from the temp warn.
                                if (nid != 10)
                                    break;
                            }
                        }
                        if (nid == 10)
                            break;
                    }
                }
                // Clearing the flag lets the waiting progress task finish; the final copies below
                // are needed because the UI runnable can only capture effectively final values.
                m_WaitProcess = false;
                String finalSzdays = szdays;
                String[] finalSzPlays = szPlays;
                String finalSzTempWarnTime = szWarnTime;
                int finalNid = nid;
                String finalSzMAC = szMAC;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        TextView txtCurrentTime = findViewById(R.id.txtCurrentTime), txtlatestWarnTime = findViewById(R.id.txtlatestWarnTime);
                        Date date = new Date();
                        txtCurrentTime.setText(String.format("%02d:%02d", date.getHours(), date.getMinutes()));
                        EditText edtTempWarnLenght = findViewById(R.id.edtTempWarnLenght);
                        edtTempWarnLenght.setText(String.valueOf(Common.m_TempWarnLenght));
                        // The last set time is shown only when the stored day digit equals
                        // today's; with no record found, szdays stays empty and nothing is parsed.
                        if (!finalSzdays.equals(""))
                        {
                            int nDays = Integer.parseInt(finalSzdays);
                            if (nDays == days)
                                txtlatestWarnTime.setText(finalSzTempWarnTime);
                        }
                        Spinner spTempnumberOfSong = findViewById(R.id.spTempnumberOfSong);
                        // The eleven song choices are "1" to "5" for rows 0 to 4, "11" to "15" for
                        // rows 5 to 9, and "505" for row 10. Row 10 is the default unless the
                        // first PLAY value matches one of them.
                        String[] temsong = new String[11];
                        int defaultSongNumber = 10;
                        for (int i = 0; i < temsong.length; i++)
                        {
                            if (i < 5)
                                temsong[i] = String.valueOf(i + 1);
                            else if (i < 10)
                                temsong[i] = String.valueOf(i + 6);
                            else
                                temsong[i] = String.valueOf(505);
                            if (finalSzPlays != null && finalSzPlays[0].length() > 0)
                                if (temsong[i].equals(finalSzPlays[0]))
                                    defaultSongNumber = i;
                        }
                        spTempnumberOfSong.setAdapter(new ArrayAdapter(Common.m_context, android.R.layout.simple_spinner_dropdown_item, temsong));
                        spTempnumberOfSong.setSelection(defaultSongNumber);
                        Spinner spTemptimesOfPlay = findViewById(R.id.spTemptimesOfPlay);
                        String[] timesOfPlay = new String[5];
                        for (int i = 0; i < timesOfPlay.length; i++)
                            timesOfPlay[i] = String.valueOf(i + 1);
                        spTemptimesOfPlay.setAdapter(new ArrayAdapter(Common.m_context, android.R.layout.simple_spinner_dropdown_item, timesOfPlay));
                        // The second PLAY value is a 1-based play count, so "PLAY=3~2~5" selects
                        // song row 2 ("3"), play-count row 1 ("2") and blink "5".
                        if (finalSzPlays != null)
                        {
                            if (finalSzPlays.length > 1)
                            {
                                if (finalSzPlays[1] == null)
                                    spTemptimesOfPlay.setSelection(0);
                                else
                                    spTemptimesOfPlay.setSelection(Integer.parseInt(finalSzPlays[1]) - 1);
                            }
                        }
                        // The blink field falls back to "5" when there is no PLAY value or no
                        // third part.
                        EditText edtsecsblink = findViewById(R.id.edtTempsecondOfBlink);
                        if (finalSzPlays != null)
                        {
                            if (finalSzPlays.length > 2)
                            {
                                if (finalSzPlays[2] == null)
                                    edtsecsblink.setText("5");
                                else
                                    edtsecsblink.setText(finalSzPlays[2]);
                            }
                            else
                                edtsecsblink.setText("5");
                        }
                        else
                            edtsecsblink.setText("5");
                        // The stored description is only read when the temp-warn record (ID 10)
                        // was found.
                        if (finalNid == 10)
                        {
                            String szWarnDesc = Common.ReadWarnDesc(finalSzMAC, finalNid);
                            EditText edtWarnDesc = findViewById(R.id.edtTempWarnDesc);
                            edtWarnDesc.setText(szWarnDesc);
                        }
                    }
                });
            }
        }).start();
    }

    private void SetLocation()
    {
        try
        {
            // Starts the SetLocation task, which fills m_Airs_temp from the cached file or,
            // failing that, from the server, on a background thread.
            m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
            m_ShowProgressDialog.execute("SetLocation");
            Spinner spCounty = findViewById(R.id.spCounty);
            // The UI thread does not wait for the station list: while it is null the task loads
            // it and, when it ends, calls SetLocation again or shows the failure toast.
            if (m_Airs_temp == null)
                return;
            final JSONObject[] LocationSettingData = new JSONObject[1];
            // Reads the device's stored location from the server. On no reply it falls back to
            // Common's in-memory copy for this MAC; on success it updates that copy and the
            // "Deviceslocation" preferences under the device MAC. The thread is joined right away,
            // so this call blocks until the read ends.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject Data = Common.nbIot.Get_location(m_szdevicemac);
                        if (Data == null)
                        {
                            if (Common.m_LocationSettingData.size() > 0)
                            {
                                String DeviceData = Common.m_LocationSettingData.get(m_szdevicemac);
                                if (DeviceData != null)
                                    LocationSettingData[0] = new JSONObject(DeviceData);
                            }
                        }
                        else
                        {
                            LocationSettingData[0] = Data;
                            Common.m_LocationSettingData.put(m_szdevicemac, LocationSettingData[0].toString());
                            SharedPreferences LocationData = Common.m_context.getSharedPreferences("Deviceslocation", MODE_PRIVATE);
                            LocationData.edit().putString(m_szdevicemac, LocationSettingData[0].toString()).apply();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (LocationSettingData[0] != null)
            {
                // The reply holds a JSON string under "locationSettingData" whose County and Site
                // become the preselection targets; a missing key throws into the outer catch and
                // shows the failure toast.
                String szLocationSettingData = LocationSettingData[0].getString("locationSettingData");
                JSONObject jSiteitmes = new JSONObject(szLocationSettingData);
                m_szCurrentCounty = jSiteitmes.getString("County");
                m_szCurrentSite = jSiteitmes.getString("Site");
                long nlatitude = jSiteitmes.getLong("lat"), nlongitude = jSiteitmes.getLong("lng");
            }
            try
            {
                // Country decides the list format: "_TW" is an array of station objects, "_HK" an
                // array of plain strings.
                switch (m_szCountry)
                {
                    case "_TW":
                    {
                        // Counties are collected once each, in first-seen order, from either a
                        // "County" or a "county" key.
                        ArrayList<String> CountyList = new ArrayList<String>();
                        JSONArray jasonItmes = new JSONArray(m_Airs_temp);
                        for(int i = 0; i < jasonItmes.length(); i++)
                        {
                            JSONObject jTempItmes = jasonItmes.getJSONObject(i);
                            String szCounty;
                            if (jTempItmes.has("County"))
                                szCounty = jTempItmes.getString("County");
                            else
                                szCounty = jTempItmes.getString("county");
                            if (!CountyList.contains(szCounty))
                                CountyList.add(szCounty);
                        }
                        // Row 0 is the default selection unless a county matches the device's
                        // stored one, ignoring case.
                        m_szAirsTempCountyAry = new String[CountyList.size()];
                        int current = 0;
                        for (int i = 0; i < CountyList.size(); i++)
                        {
                            m_szAirsTempCountyAry[i] = CountyList.get(i);
                            if (m_szAirsTempCountyAry[i].equalsIgnoreCase(m_szCurrentCounty))
                                current = i;
                        }
                        ArrayAdapter arrayTempAdapter = new ArrayAdapter<String>(m_context, R.layout.simple_spinner_dropdown_item, m_szAirsTempCountyAry);
                        arrayTempAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                        spCounty.setAdapter(arrayTempAdapter);
                        spCounty.setSelection(current);
                    }
                    break;
                    case "_HK":
                    {
                        // The HK list holds the county names themselves, so each string is added
                        // once.
                        ArrayList<String> CountyList = new ArrayList<String>();
                        JSONArray jasonItmes = new JSONArray(m_Airs_temp);
                        for(int i = 0; i < jasonItmes.length(); i++)
                        {
                            String szCounty = jasonItmes.getString(i);
                            if (!CountyList.contains(szCounty))
                                CountyList.add(szCounty);
                        }
                        m_szAirsTempCountyAry = new String[CountyList.size()];
                        int current = 0;
                        for (int i = 0; i < CountyList.size(); i++)
                        {
                            m_szAirsTempCountyAry[i] = CountyList.get(i);
                            if (m_szAirsTempCountyAry[i].equalsIgnoreCase(m_szCurrentCounty))
                                current = i;
                        }
                        ArrayAdapter arrayTempAdapter = new ArrayAdapter<String>(m_context, R.layout.simple_spinner_dropdown_item, m_szAirsTempCountyAry);
                        arrayTempAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                        spCounty.setAdapter(arrayTempAdapter);
                        spCounty.setSelection(current);
                    }
                    break;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.szGetAirStationDataFail, Toast.LENGTH_LONG).show();
        }
    }

    private void Setdisplaymode()
    {
        final JSONObject[] DisplaySettingData = new JSONObject[1];
        try
        {
            Spinner sptimesystem, sptempidx, spairidx, spuvidx, sptzone, spcountry;
            // Same fetch-or-fallback pattern as SetLocation, using Get_display,
            // Common.m_DisplaySettingData and the "DevicesDisplay" preferences, and also joined
            // before the spinners are filled.
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        JSONObject Data = Common.nbIot.Get_display(m_szdevicemac);
                        if (Data == null)
                        {
                            if (Common.m_DisplaySettingData.size() > 0)
                            {
                                String DeviceData = Common.m_DisplaySettingData.get(m_szdevicemac);
                                if (DeviceData != null)
                                    DisplaySettingData[0] = new JSONObject(DeviceData);
                            }
                        }
                        else
                        {
                            DisplaySettingData[0] = Data;
                            Common.m_DisplaySettingData.put(m_szdevicemac, DisplaySettingData[0].toString());
                            SharedPreferences DisplayData = Common.m_context.getSharedPreferences("DevicesDisplay", MODE_PRIVATE);
                            DisplayData.edit().putString(m_szdevicemac, DisplaySettingData[0].toString()).apply();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
            thread.join();
            String sztempidx = "", szairidx = "", szuvidx = "", szcountry = "";
            // Defaults used when neither the server nor the cache has settings: 24-hour clock and
            // time zone 8; the index strings stay empty and fall to each switch's default.
            int nhour = 24, ntzone = 8;
            if (DisplaySettingData[0] != null)
            {
                // The settings are a JSON string under "DisplaySettingData" with hour, tempidx,
                // airidx, uvidx, tzone and country; the index values are upper-cased so they match
                // the spinner labels.
                String szDisplaySettingData = DisplaySettingData[0].get("DisplaySettingData").toString();
                JSONObject jsDisplayItmes = new JSONObject(szDisplaySettingData);
                nhour = jsDisplayItmes.getInt("hour");
                sztempidx = jsDisplayItmes.getString("tempidx").toUpperCase();
                szairidx = jsDisplayItmes.getString("airidx").toUpperCase();
                szuvidx = jsDisplayItmes.getString("uvidx").toUpperCase();
                ntzone = jsDisplayItmes.getInt("tzone");
                szcountry = jsDisplayItmes.getString("country");
            }
            sptimesystem = findViewById(R.id.spTimesystem);
            String[] hours = new String[]{"12小時制", "24小時制", "不顯示"};
            ArrayAdapter timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, hours);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            sptimesystem.setAdapter(timeadapter);
            // Maps the stored hour value to the row of the three-item list: 12 gives 0, 24 gives
            // 1, -1 gives 2 and anything else 1. nhour is then reused as the row index for each
            // following spinner.
            switch (nhour)
            {
                case 12:
                    nhour = 0;
                    break;
                case 24:
                    nhour = 1;
                    break;
                case -1:
                    nhour = 2;
                    break;
                default:
                    nhour = 1;
            }
            sptimesystem.setSelection(nhour);
            sptempidx = findViewById(R.id.sptempidx);
            String[] temperatureidx = new String[]{"C", "F", "OFF"};
            timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, temperatureidx);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            sptempidx.setAdapter(timeadapter);
            // Unknown or empty temperature values fall back to row 0, "C".
            switch (sztempidx)
            {
                case "C":
                    nhour = 0;
                    break;
                case "F":
                    nhour = 1;
                    break;
                case "OFF":
                    nhour = 2;
                    break;
                default:
                    nhour = 0;
            }
            sptempidx.setSelection(nhour);
            spairidx = findViewById(R.id.spairidx);
            String[] airqualityidx = new String[]{"PM25", "AQI", "OFF"};
            timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, airqualityidx);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            spairidx.setAdapter(timeadapter);
            // Air index rows: "PM25" is 0, "AQI" 1, "OFF" 2, and anything else 0.
            switch (szairidx)
            {
                case "PM25":
                    nhour = 0;
                    break;
                case "AQI":
                    nhour = 1;
                    break;
                case "OFF":
                    nhour = 2;
                    break;
                default:
                    nhour = 0;
            }
            spairidx.setSelection(nhour);
            spuvidx = findViewById(R.id.spuvidx);
            String[] uvidx = new String[]{"UV", "OFF"};
            timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, uvidx);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            spuvidx.setAdapter(timeadapter);
            // Unlike the others, an unknown UV value selects "OFF", row 1.
            switch (szuvidx)
            {
                case "UV":
                    nhour = 0;
                    break;
                case "OFF":
                    nhour = 1;
                    break;
                default:
                    nhour = 1;
                    break;
            }
            spuvidx.setSelection(nhour);
            sptzone = findViewById(R.id.sptzone);
            // Builds 25 labels from "UTC-12" at row 0 to "UTC+12" at row 24, so the row is offset
            // + 12; tzone 8 selects row 20, "UTC+8".
            String[] gmttimes = new String[25];
            for (int i = -12; i < 13; i++)
                if (i < 0)
                    gmttimes[i + 12] = "UTC" + String.valueOf(i);
                else
                    gmttimes[i + 12] = "UTC+" + String.valueOf(i);
            timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, gmttimes);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            sptzone.setAdapter(timeadapter);
            sptzone.setSelection(ntzone + 12);
            spcountry = findViewById(R.id.spcountry);
            // The country spinner offers only "TW"; other stored country values fall to the
            // default row 0.
            String[] countrys = new String[]{"TW"};
            timeadapter = new ArrayAdapter(Common.m_context, R.layout.simple_spinner_dropdown_item, countrys);
            timeadapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
            spcountry.setAdapter(timeadapter);
            switch (szcountry)
            {
                case "TW":
                    nhour = 0;
                    break;
                case "HK":
                    nhour = 1;
                    break;
                default:
                    nhour = 0;
            }
            spcountry.setSelection(nhour);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the repeating-warn list. The adapter is cleared at once, the query and parsing run
     * on a worker thread, and the progress task started with "0" waits until m_WaitProcess is
     * cleared.
     */
    private synchronized void ShowWarnsUI()
    {
        m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
        m_WaitProcess = true;
        m_ShowProgressDialog.execute("0");
        ListView warnlist = findViewById(R.id.lstDeviceWarns);
        warnlist.setAdapter(null);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Parallel arrays: each row map key in szgridviewfield is shown in the view
                    // with the matching ID at the same position.
                    String[] szgridviewfield = {"lblID", "lblWarnTime", "txtWarnTime", "lblMusicSetting", "txtMusic", "tog0", "tog1", "tog2", "tog3", "tog4", "tog5", "tog6", "btnEdit", "btnDel"};
                    int[] gridviewid = {R.id.lblID, R.id.lblWarnTime, R.id.txtWarnTime, R.id.lblMusicSetting, R.id.txtMusic, R.id.tog0,
                            R.id.tog1, R.id.tog2, R.id.tog3, R.id.tog4, R.id.tog5, R.id.tog6, R.id.btnEdit, R.id.btnDel};
                    ArrayList<HashMap<String, Object>> arrList = new ArrayList<>();
                    // Rebuilt from scratch on each refresh, so an ID deleted on the server becomes
                    // free for the add button.
                    m_szIds = "";
                    String szSchedulein = Common.QueryWarns(Common.m_szphonemac, m_szdevicemac, false);
                    if (!szSchedulein.equals(""))
                    {
                        String[] szScheduleAry = szSchedulein.split("#");
                        String szlastrecord = "";
                        // Same record parsing as the ID spinner listener; a record with fewer than
                        // three detail slots is skipped.
                        for (int i = 1; i < szScheduleAry.length; i++)
                        {
                            if (szScheduleAry[i].equals("") || szlastrecord.equals(szScheduleAry[i]))
                                continue;
                            szlastrecord = szScheduleAry[i];
                            String[] szScheduledetailinfo = szScheduleAry[i].split(";");
                            String szMAC = szScheduledetailinfo[2];
                            String[] szdetailsAry = szScheduledetailinfo[3].split(",");
                            if (szdetailsAry.length < 3)
                                continue;
                            int nNID = -1;
                            String szWarnTime = "", szAlarmDay = "", szSong = "";
                            String[] szdayary = null;
                            for (int z = 0; z < szdetailsAry.length; z++)
                            {
                                switch (z)
                                {
                                    case 0:
                                        if (szdetailsAry[z].contains("SCH"))
                                        {
                                            String[] szNidinfo = szdetailsAry[z].split("=");
                                            nNID = Integer.parseInt(szNidinfo[1]);
                                            // Only IDs below 10 count as used, keeping the temp
                                            // warn's ID 10 out of the add-button scan; the ID 10
                                            // row itself is dropped after parsing.
                                            if (nNID < 10)
                                                m_szIds += String.valueOf(nNID) + ",";
                                        }
                                        break;
                                    case 2:
                                        szWarnTime = szdetailsAry[z];
                                        break;
                                    case 3:
                                        // split("") yields one string per character, so days "135"
                                        // becomes "1", "3", "5" and sets tog1, tog3 and tog5; the
                                        // loop below marks every other day false.
                                        szdayary = szdetailsAry[z].split("");
                                        if (szdayary == null)
                                            szdayary = new String[]{szdetailsAry[z]};
                                        szAlarmDay = szdetailsAry[z];
                                        break;
                                    case 4:
                                        if (szdetailsAry[z].contains("PLAY"))
                                            szSong = szdetailsAry[z].split("=")[1];
                                        break;
                                }
                            }
                            if (nNID == 10)
                                continue;
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("lblID", "編號:" + String.valueOf(nNID));
                            map.put("lblWarnTime", "時間:");
                            map.put("txtWarnTime", szWarnTime);
                            map.put("lblMusicSetting", "音樂:");
                            map.put("txtMusic", szSong);
                            // Empty pieces are skipped, because splitting an empty day string with
                            // "" yields one empty element.
                            for (int d = 0; d < szdayary.length; d++)
                            {
                                String day = szdayary[d];
                                if (day.equals(""))
                                    continue;
                                map.put("tog" + day, true);
                            }
                            for (int d = 0; d < 7; d++)
                            {
                                if (map.get("tog" + String.valueOf(d)) == null)
                                    map.put("tog" + String.valueOf(d), false);
                            }
                            map.put("btnEdit", "編輯");
                            map.put("btnDel", "刪除");
                            arrList.add(map);
                            // Unless a save has just registered its own alarm, each listed warn
                            // that has days gets its local alarm registered again on a separate
                            // thread, with its stored description.
                            if (m_SaveWarning == false)
                            {
                                int finalNID = nNID;
                                String finalSzdays = szAlarmDay;
                                String finalSzWarnTime = szWarnTime;
                                new Thread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!finalSzdays.equals(""))
                                        {
                                            String szWarnDesc = Common.ReadWarnDesc(szMAC, finalNID);
                                            Common.SetAlermForWarn(m_szDeviceName, szMAC, finalNID, finalSzWarnTime,
                                                    finalSzdays, "", szWarnDesc);
                                        }
                                    }
                                }).start();
                            }
                        }
                        // The adapter is only replaced when the query returned something;
                        // otherwise the list stays empty from the clear above.
                        m_warnadapter = new WarnAdaper(m_context, arrList, szgridviewfield, gridviewid);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                warnlist.setAdapter(m_warnadapter);
                            }
                        });
                    }
                    // Releases the waiting progress task and resets the save flag so the next
                    // refresh registers alarms again.
                    m_WaitProcess = false;
                    m_SaveWarning = false;
                    boolean[] bFull = { false };
                    ImageButton btnAddWarn = findViewById(R.id.btnAddWarn);
                    // The add button scans IDs 1 to 9 and opens the edit panel; with m_szIds
                    // "1,2,4," the first free ID is 3, which is passed to EditWarn as new. If all
                    // nine are present, bFull is set and the panel stays closed with a toast.
                    btnAddWarn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            int i = 0;
                            bFull[0] = false;
                            CardView warnadd = findViewById(R.id.cvwarn), warnlist = findViewById(R.id.cvwarnlist);
                            // first free ID from 1 to 9
                            while (i++ < 9)
                            {
                                if (!m_szIds.contains(String.valueOf(i)))
                                {
                                    EditWarn(true, i);
                                    break;
                                }
                                else if (i == 9)
                                    bFull[0] = true;
                            }
                            if (bFull[0] == true)
                            {
                                Toast.makeText(m_context, R.string.WarnFull, Toast.LENGTH_LONG).show();
                                return;
                            }
                            warnadd.setVisibility(View.VISIBLE);
                            warnlist.setVisibility(View.INVISIBLE);
                        }
                    });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    m_WaitProcess = false;
                }
            }
        }).start();
    }

    private void locationServiceInitial() {
        // A default Criteria places no requirements, and the second argument limits the choice to
        // enabled providers.
        Criteria criteria = new Criteria();                 //資訊提供者選取標準
        String bestProvider = lmgr.getBestProvider(criteria,true);
        // Returns quietly when neither fine nor coarse location permission has been granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = lmgr.getLastKnownLocation(bestProvider);
        getLocation(location);
    }

    /**
     * Stores the coordinates of a known position, or shows a toast when no last location exists.
     */
    private void getLocation(Location location) {
        if(location != null) {
            m_longitude = location.getLongitude();    //取得經度
            m_latitude = location.getLatitude();      //取得緯度
        } else{
            Toast.makeText(Common.m_context,"無法定位座標",Toast.LENGTH_LONG).show();
        }
    }

    public void EditWarn(boolean bIsNew, int nID)
    {
        // Must be set before the selection below, because the ID spinner listener reads it to
        // choose between blank defaults and loading the stored warn.
        m_bIsNew = bIsNew;
        // The Handler is bound to the calling thread's Looper, so the spinner work runs on the
        // same thread after the current click handling ends.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
                    // Shows the progress dialog for about one second while the form is refilled.
                    m_ShowProgressDialog.execute("1000");
                    Spinner spID = findViewById(R.id.spID);
                    String[] szIDAry = new String[9];
                    for (int i = 0; i < szIDAry.length; i++)
                        szIDAry[i] = String.valueOf(i + 1);
                    // Fills rows "1" to "9" and disables the spinner so the edited ID cannot be
                    // changed; row nID - 1 is the one the ID listener then loads or resets.
                    spID.setAdapter(new ArrayAdapter(Common.m_context, android.R.layout.simple_spinner_dropdown_item, szIDAry));
                    spID.setEnabled(false);
                    spID.setSelection(nID - 1);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the warn form. szPlays must have at least one slot because slot 0 is always read, and
     * a non-empty szWarnTime must have at least four digits.
     */
    private void ModifyWarnData(String szWarnTime, String szDays, String[] szPlays, String szWarnDesc)
    {
        // Row 10, "505", stays selected unless the stored song matches a list entry; the list is
        // the same eleven values as on the temp panel.
        int initsong = 10;
        Spinner spsongno = findViewById(R.id.spnumberOfSong);
        String[] song = new String[11];
        for (int i = 0; i < song.length; i++)
        {
            if (i < 5)
                song[i] = String.valueOf(i + 1);
            else if (i < 10)
                song[i] = String.valueOf(i + 6);
            else
                song[i] = String.valueOf(505);
            if (szPlays[0] != null && szPlays[0].length() > 0)
                if (song[i].equals(szPlays[0]))
                    initsong = i;
        }
        spsongno.setAdapter(new ArrayAdapter(Common.m_context, android.R.layout.simple_spinner_dropdown_item, song));
        spsongno.setSelection(initsong);
        EditText edtWarntime = findViewById(R.id.edtWarntime);
        // An empty time shows the current time; a stored "0905" is split into hour and minute and
        // shown as "09:05".
        if (szWarnTime.equals(""))
        {
            Date datetime = new Date();
            edtWarntime.setText(String.format("%02d:%02d", datetime.getHours(), datetime.getMinutes()));
        }
        else
            edtWarntime.setText(String.format("%02d:%02d", Integer.parseInt(szWarnTime.substring(0, 2)), Integer.parseInt(szWarnTime.substring(2, 4))));
        // TYPE_NULL keeps the soft keyboard away, so the time is changed only through the picker,
        // which opens on focus or on click.
        edtWarntime.setInputType(InputType.TYPE_NULL);
        edtWarntime.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                if (b)
                    showTimePickerDialog(edtWarntime);
            }
        });
        edtWarntime.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showTimePickerDialog(edtWarntime);
            }
        });
        CheckBox chkSun = findViewById(R.id.chk0), chkMon = findViewById(R.id.chk1), chkTue = findViewById(R.id.chk2), chkWed = findViewById(R.id.chk3),
                chkThu = findViewById(R.id.chk4), chkFri = findViewById(R.id.chk5), chkSat = findViewById(R.id.chk6);
        // Every box is cleared first, so a form reused after an earlier edit never keeps old days.
        chkSun.setChecked(false);
        chkMon.setChecked(false);
        chkTue.setChecked(false);
        chkWed.setChecked(false);
        chkThu.setChecked(false);
        chkFri.setChecked(false);
        chkSat.setChecked(false);
        if (!szDays.equals(""))       // 修改
        {
            // Each character of the stored day string checks one box, 0 for Sunday through 6 for
            // Saturday.
            String[] szdayAry = szDays.split("");
            for (int i = 0; i < szdayAry.length; i++)
            {
                switch (szdayAry[i])
                {
                    case "0":
                        chkSun.setChecked(true);
                        break;
                    case "1":
                        chkMon.setChecked(true);
                        break;
                    case "2":
                        chkTue.setChecked(true);
                        break;
                    case "3":
                        chkWed.setChecked(true);
                        break;
                    case "4":
                        chkThu.setChecked(true);
                        break;
                    case "5":
                        chkFri.setChecked(true);
                        break;
                    case "6":
                        chkSat.setChecked(true);
                        break;
                }
            }
        }
        Spinner sptimesofplay = findViewById(R.id.sptimesOfPlay);
        String[] timesOfPlay = new String[5];
        for (int i = 0; i < timesOfPlay.length; i++)
            timesOfPlay[i] = String.valueOf(i + 1);
        sptimesofplay.setAdapter(new ArrayAdapter(Common.m_context, android.R.layout.simple_spinner_dropdown_item, timesOfPlay));
        // The stored play count is 1-based, so count 2 selects row 1; with fewer than two PLAY
        // parts the spinner stays at its default row.
        if (szPlays.length > 1)
        {
            if (szPlays[1] == null)
                sptimesofplay.setSelection(0);
            else
                sptimesofplay.setSelection(Integer.parseInt(szPlays[1]) - 1);
        }
        EditText edtsecondOfBlink = findViewById(R.id.edtsecondOfBlink);
        // Blink time falls back to "5" when the third PLAY part is missing or null.
        if (szPlays.length > 2)
        {
            if (szPlays[2] == null)
                edtsecondOfBlink.setText("5");
            else
                edtsecondOfBlink.setText(szPlays[2]);
        }
        else
            edtsecondOfBlink.setText("5");
        EditText edtWarnDesc = findViewById(R.id.edtWarnDesc);
        edtWarnDesc.setText(szWarnDesc);
    }

    private void initSetLocation() {
        try {
            final TextView edtlat = findViewById(R.id.edtlat), edtlng = findViewById(R.id.edtlng);
            Spinner spcountry = findViewById(R.id.spcountry), spCounty = findViewById(R.id.spCounty), spSiteName = findViewById(R.id.spSiteName);
            // A country change rebuilds both cache paths and clears both cached lists, so
            // SetLocation's task loads the new country's list from its file or from the server.
            spcountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    m_szCountry = "_" + spcountry.getSelectedItem().toString();
                    m_szAirsTempFile = getExternalCacheDir().getPath() + "/AirsData_temp" + m_szCountry + ".dat";
                    m_szAirsAqhiFile = getExternalCacheDir().getPath() + "/AirsData_Aqhi" + m_szCountry + ".dat";
                    m_Airs_temp = null;
                    m_Airs_aqhi = null;
                    SetLocation();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // For TW, lists the names of stations in the chosen county, read from "SiteName" or
            // "sitename". For HK there are no site names here, so the site list and the
            // coordinates are cleared.
            spCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String szSearchCounty;
                        JSONArray jasonItmes;
                        switch (m_szCountry) {
                            case "_TW":
                                if (m_Airs_temp != null && !m_Airs_temp.equals("")) {
                                    szSearchCounty = spCounty.getSelectedItem().toString();
                                    ArrayList<String> SiteNameList = new ArrayList<String>();
                                    jasonItmes = new JSONArray(m_Airs_temp);
                                    for (int i = 0; i < jasonItmes.length(); i++) {
                                        JSONObject jTempItmes = jasonItmes.getJSONObject(i);
                                        String szCounty;
                                        if (jTempItmes.has("County"))
                                            szCounty = jTempItmes.getString("County");
                                        else
                                            szCounty = jTempItmes.getString("county");
                                        if (szSearchCounty.equals(szCounty)) {
                                            if (jTempItmes.has("SiteName"))
                                                SiteNameList.add(jTempItmes.getString("SiteName"));
                                            else
                                                SiteNameList.add(jTempItmes.getString("sitename"));
                                        }
                                    }
                                    spSiteName.setAdapter(null);
                                    String[] szSiteNameAry = new String[SiteNameList.size()];
                                    String szlast = "";
                                    // Row 0 is the default unless a site matches the device's
                                    // stored site, ignoring case.
                                    int current = 0;
                                    for (int i = 0; i < SiteNameList.size(); i++) {
                                        if (szlast.equals(szSiteNameAry[i]))
                                            continue;
                                        szSiteNameAry[i] = SiteNameList.get(i);
                                        szlast = szSiteNameAry[i];
                                        if (szSiteNameAry[i].equalsIgnoreCase(m_szCurrentSite)) {
                                            current = i;
                                        }
                                    }
                                    ArrayAdapter arraySiteNameAdapter = new ArrayAdapter<String>(getApplication(), R.layout.simple_spinner_dropdown_item, szSiteNameAry);
                                    arraySiteNameAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_list);
                                    spSiteName.setAdapter(arraySiteNameAdapter);
                                    spSiteName.setSelection(current);
                                }
                                break;
                            case "_HK":
                                spSiteName.setAdapter(null);
                                edtlat.setText("");
                                edtlng.setText("");
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            // For TW, finds the first station whose county and site both match the spinners and
            // copies its latitude and longitude, from either capitalisation of the keys, into the
            // text views that the save button sends.
            spSiteName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String szCounty, szSiteName, szLat, szLng;
                        String szSearchCounty, szSearchSiteName;
                        JSONArray jasonItmes;
                        switch (m_szCountry) {
                            case "_TW":
                                if (m_Airs_temp != null && !m_Airs_temp.equals("")) {
                                    szSearchCounty = spCounty.getSelectedItem().toString();
                                    szSearchSiteName = spSiteName.getSelectedItem().toString();
                                    jasonItmes = new JSONArray(m_Airs_temp);
                                    for (int i = 0; i < jasonItmes.length(); i++) {
                                        JSONObject jTempItmes = jasonItmes.getJSONObject(i);
                                        if (jTempItmes.has("County"))
                                            szCounty = jTempItmes.getString("County");
                                        else
                                            szCounty = jTempItmes.getString("county");
                                        if (jTempItmes.has("SiteName"))
                                            szSiteName = jTempItmes.getString("SiteName");
                                        else
                                            szSiteName = jTempItmes.getString("sitename");
                                        if (szSearchCounty.equals(szCounty) && szSearchSiteName.equals(szSiteName)) {
                                            if (jTempItmes.has("Latitude"))
                                                szLat = jTempItmes.getString("Latitude");
                                            else
                                                szLat = jTempItmes.getString("latitude");
                                            if (jTempItmes.has("Longitude"))
                                                szLng = jTempItmes.getString("Longitude");
                                            else
                                                szLng = jTempItmes.getString("longitude");
                                            edtlat.setText(szLat);
                                            edtlng.setText(szLng);
                                            break;
                                        }
                                    }
                                }
                                break;
                            case "_HK":
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cached station JSON for "Temp" (matched ignoring case) or the AQHI file for
     * anything else. It returns null when the file is missing, empty or unreadable, and callers
     * take null as the cue to download the list.
     */
    private static String ReadAirsData(String szTemp) {
        StringBuffer szReturnStr;
        FileInputStream fis;
        try {
            // On API 26 and above the file is read with NIO, and the lines are joined without
            // separators, which drops the line breaks.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Iterator<String> iterator;
                Path readFilePath;
                if (szTemp.equalsIgnoreCase("Temp"))
                    readFilePath = Paths.get(m_szAirsTempFile);
                else
                    readFilePath = Paths.get(m_szAirsAqhiFile);
                if (Files.exists(readFilePath)) {
                    if (Files.size(readFilePath) == 0)
                        return null;
                    szReturnStr = new StringBuffer("");
                    iterator = Files.readAllLines(readFilePath).iterator();
                    while (iterator.hasNext()) {
                        szReturnStr.append(iterator.next());
                    }
                } else
                    return null;
                return szReturnStr.toString();
            } else {
                if (szTemp.equalsIgnoreCase("Temp"))
                    fis = new FileInputStream(m_szAirsTempFile);
                else
                    fis = new FileInputStream(m_szAirsAqhiFile);
                // Older versions read through a FileInputStream in 1024-character chunks, decoded by
                // a reader so that no character is cut between chunks; an empty result returns null.
                InputStreamReader reader = new InputStreamReader(fis);
                char[] bReadChar = new char[1024];

                szReturnStr = new StringBuffer("");
                int readSize = 0;

                while ((readSize = reader.read(bReadChar)) > 0) {
                    szReturnStr.append(bReadChar, 0, readSize);
                }
                if (szReturnStr.length() > 0) {
                    fis.close();
                    return szReturnStr.toString();
                } else
                    return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the chosen cache file with the given text and reports true on success or false on
     * an I/O error.
     */
    private static boolean WriteAirsData(String DataToWrite, String szTemp) {
        Path targetFilePath;
        PrintWriter writer;
        File file;
        try
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            {
                if (szTemp.equalsIgnoreCase("Temp"))
                    targetFilePath = Paths.get(m_szAirsTempFile);
                else
                    targetFilePath = Paths.get(m_szAirsAqhiFile);
                // Deleting first means CREATE on its own starts from an empty file, so shorter
                // data leaves no old bytes behind.
                Files.deleteIfExists(targetFilePath);
                Files.write(targetFilePath, DataToWrite.getBytes(), StandardOpenOption.CREATE);
            }
            else
            {
                if (szTemp.equalsIgnoreCase("Temp"))
                {
                    file = new File(m_szAirsTempFile);
                    file.delete();
                    // After the delete, exists() is normally false, so the writer opens a fresh
                    // file instead of appending.
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(m_szAirsTempFile, file.exists())));
                }
                else
                {
                    file = new File(m_szAirsAqhiFile);
                    file.delete();
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(m_szAirsAqhiFile, file.exists())));
                }
                writer.println(DataToWrite);
                writer.close();
            }
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private void initSetdisplaymode()
    {
        Button btnSaveDisplayMode = findViewById(R.id.btnSaveDisplayMode);
        final Spinner spTimesystem = findViewById(R.id.spTimesystem), sptempidx = findViewById(R.id.sptempidx), spairidx = findViewById(R.id.spairidx),
                spuvidx = findViewById(R.id.spuvidx), sptzone = findViewById(R.id.sptzone), spcountry = findViewById(R.id.spcountry);
        // Saves the location and the display options with two separate tasks. Tasks started with
        // execute run one after another, so the location is sent before the display settings.
        btnSaveDisplayMode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                view.setEnabled(false);
                String szTimesystem = spTimesystem.getSelectedItem().toString();
                String sztempidx = sptempidx.getSelectedItem().toString();
                String szairidx = spairidx.getSelectedItem().toString();
                String szuvidx = spuvidx.getSelectedItem().toString();
                String sztzone = sptzone.getSelectedItem().toString();
                String szcountry = spcountry.getSelectedItem().toString();
                // Spinner rows 0 and 1 begin with "12" or "24", so the first two characters give
                // the hour system.
                int nhour = -1, ntzone;
                // item 2 hides the clock and is sent as -1
                if ((int) spTimesystem.getSelectedItemId() != 2)
                    nhour = Integer.parseInt(szTimesystem.substring(0, 2));
                // Drops the "UTC" prefix: "UTC+8" leaves "+8", which parseInt reads as 8, and
                // "UTC-5" gives -5.
                ntzone = Integer.parseInt(sztzone.substring(3, sztzone.length()));
                final TextView edtlat = findViewById(R.id.edtlat), edtlng = findViewById(R.id.edtlng);
                Spinner spCounty = findViewById(R.id.spCounty), spSiteName = findViewById(R.id.spSiteName);
                // Without a loaded station list there is no county to send, and nothing is saved.
                if (spCounty.getSelectedItem() == null)
                {
                    Toast.makeText(getApplicationContext(), R.string.szGetAirStationDataFail, Toast.LENGTH_LONG).show();
                    view.setEnabled(true);
                    return;
                }
                // The county, site and coordinate text are sent as they are; the coordinates are
                // parsed to doubles only inside the LocationSave command.
                String szCounty = spCounty.getSelectedItem().toString(), szSiteName = spSiteName.getSelectedItem().toString();
                m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
                m_ShowProgressDialog.execute("LocationSave", szCounty, szSiteName, edtlat.getText().toString(), edtlng.getText().toString());
                m_ShowProgressDialog = new ShowProgressDialog(CfgActivity);
                // doInBackground reads these by position: phone MAC, device MAC, hour,
                // temperature, air, UV, time zone and country fill positions 1 to 8, whatever
                // names the receiving variables carry.
                m_ShowProgressDialog.execute("SaveDisplayMode", Common.m_szphonemac, m_szdevicemac, String.valueOf(nhour), sztempidx, szairidx,
                        szuvidx, String.valueOf(ntzone), szcountry);
                view.setEnabled(true);
            }
        });
    }

    /**
     * Opens a 24-hour picker at the current time and writes the choice back as "HH:mm". The icu
     * Calendar is only touched under the version check, and older versions take the hour and
     * minute from Date.
     */
    private void showTimePickerDialog(EditText edtTime) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Calendar cal = Calendar.getInstance();
            new TimePickerDialog(DeviceCfgActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    edtTime.setText(String.format("%02d:%02d", hour, minute));
                }
            }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
        } else {
            Date datetime = new Date();
            new TimePickerDialog(DeviceCfgActivity.this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                    edtTime.setText(String.format("%02d:%02d", hour, minute));
                }
            }, datetime.getHours(), datetime.getMinutes(), true).show();
        }
    }

    /**
     * Asks the system alarm app for an alarm at the given time on Monday, Tuesday and Friday, with
     * vibration and a ringtone that is a resource of this package; it only starts if some activity
     * can handle the intent.
     */
    private void createAlarm(String message, int hour, int minutes, int nMusic)
    {
        List<Integer> Days = new ArrayList<>();
        Days.add(Calendar.MONDAY);
        Days.add(Calendar.TUESDAY);
        Days.add(Calendar.FRIDAY);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + nMusic);
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, hour).putExtra(AlarmClock.EXTRA_MINUTES, minutes).putExtra(AlarmClock.EXTRA_MESSAGE, message).putExtra(AlarmClock.EXTRA_VIBRATE, true).putExtra(AlarmClock.EXTRA_RINGTONE, uri).putExtra(AlarmClock.EXTRA_DAYS, (ArrayList<Integer>) Days).putExtra(AlarmClock.EXTRA_SKIP_UI, false);
        if (intent.resolveActivity(getPackageManager()) != null)
            startActivity(intent);
    }
    /**
     * One-shot task that shows an indeterminate progress dialog, runs the command named by its
     * first parameter off the UI thread, then dismisses the dialog and, for save commands, reports
     * the result.
     */
    private class ShowProgressDialog extends AsyncTask<String, Void, Void>
    {
        private ProgressDialog mProgressDialog = null;
        /**
         * Result flag written by the worker threads in doInBackground and read in onPostExecute to
         * choose the success or failure toast.
         */
        final boolean[] bSucc = {false};
        /**
         * Only the save commands set this, so load and wait commands finish without a toast.
         */
        private boolean mbShowMsg = false;
        private String mszCommand = "";
        /**
         * Weak reference, so a pending task alone does not keep the activity alive.
         */
        private WeakReference<DeviceCfgActivity> mActivity;
        public ShowProgressDialog(DeviceCfgActivity activity)
        {
            mActivity = new WeakReference<DeviceCfgActivity>(activity);
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.szProcessing));
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Indeterminate with touches outside ignored, so it closes only when onPostExecute
            // dismisses it.
            mProgressDialog.setIndeterminate(true);
        }

        @Override
        protected void onPreExecute()
        {
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected synchronized Void doInBackground(String... params)
        {
            int nCount = 0;
            try
            {
                if (params.length > 0)
                {
                    mszCommand = params[0];
                    switch (params[0])
                    {
                        case "SetLocation":
                            mbShowMsg = false;
                            // Load order for the temp list: the cached field, then the file, then
                            // the server; HK also needs the AQHI list through the same steps.
                            if (m_Airs_temp == null)
                            {
                                bSucc[0] = false;
                                m_Airs_temp = ReadAirsData("Temp");
                                if (m_Airs_temp == null)
                                {
                                    bSucc[0] = ProcessAirStationsData();
                                }
                                else
                                    bSucc[0] = true;
                            }
                            switch (m_szCountry)
                            {
                                case "_HK":
                                    if (m_Airs_aqhi == null)
                                    {
                                        bSucc[0] = false;
                                        m_Airs_aqhi = ReadAirsData("Aqhi");
                                        if (m_Airs_aqhi == null)
                                        {
                                            bSucc[0] = ProcessAirStationsData();
                                        }
                                        else
                                            bSucc[0] = true;
                                    }
                                    break;
                            }
                            break;
                        case "WarnSave":
                        {
                            mbShowMsg = true;
                            // Each save runs on its own thread that is joined at once.
                            // Looper.prepare lets code on it that needs a Looper, such as a Toast
                            // or Handler, be created there.
                            Thread thread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    Looper.prepare();
                                    if (Common.m_AccessToken.equals(""))
                                        Common.m_AccessToken = Common.nbIot.get_access_token();
                                    String szNid = params[1];
                                    String szTime = params[2];
                                    String szdays = params[3];
                                    String szSongNo = params[4];
                                    String sztimesOfPlay = params[5];
                                    String szsecinBlink = params[6];
                                    String szOldWarnTime = params[7];
                                    String szWarnDesc = params[8];
                                    // When the form had loaded an existing warn, it is cancelled
                                    // first; the set_warn result then overwrites bSucc, so only
                                    // the set decides success.
                                    if (szOldWarnTime != null && !szOldWarnTime.equals(""))
                                        bSucc[0] = Common.nbIot.cancel_warn(Common.m_szphonemac, m_szdevicemac, Integer.parseInt(szNid));
                                    bSucc[0] = Common.nbIot.set_warn(Common.m_szphonemac, m_szdevicemac, Integer.parseInt(szNid), szTime, szdays,
                                            Integer.parseInt(szSongNo), Integer.parseInt(sztimesOfPlay), Integer.parseInt(szsecinBlink));
                                    if (bSucc[0])
                                    {
                                        // After the server accepts, a local alarm is registered
                                        // for the same ID, time and days, and that result becomes
                                        // the final outcome.
                                        bSucc[0] = Common.SetAlermForWarn(m_szDeviceName, m_szdevicemac, Integer.parseInt(szNid),
                                                szTime, szdays, szOldWarnTime, szWarnDesc);
                                        // Descriptions are kept in "WarnDesc" preferences as a
                                        // string set per device MAC, with entries
                                        // "id:description"; the entry starting with this ID and a
                                        // colon is removed before the new one is added.
                                        Set<String> stringSet = new HashSet<String>();
                                        SharedPreferences warndesc = Common.m_context.getSharedPreferences("WarnDesc", MODE_PRIVATE);
                                        if (warndesc != null)
                                        {
                                            stringSet = warndesc.getStringSet(m_szdevicemac, new HashSet<String>());
                                            try
                                            {
                                                if (stringSet.size() > 0)
                                                {
                                                    for (String nowwarn : stringSet)
                                                    {
                                                        if (nowwarn.startsWith(szNid + ":"))
                                                        {
                                                            stringSet.remove(nowwarn);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        stringSet.add(szNid + ":" + szWarnDesc);
                                        warndesc.edit().remove(m_szdevicemac).apply();
                                        warndesc.edit().putStringSet(m_szdevicemac, stringSet).apply();
                                        // Tells the next warn-list refresh not to register alarms
                                        // again, since this save already did.
                                        m_SaveWarning = true;
                                    }
                                }
                            });
                            thread.start();
                            try
                            {
                                thread.join();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                        // Same flow as WarnSave; the ID is always 10 here, and the description
                        // goes into the same preference set.
                        case "TempWarnSave":
                        {
                            mbShowMsg = true;
                            Thread thread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    Looper.prepare();
                                    if (Common.m_AccessToken.equals(""))
                                        Common.m_AccessToken = Common.nbIot.get_access_token();
                                    String szNid = params[1];
                                    String szTime = params[2];
                                    String szdays = params[3];
                                    String szSongNo = params[4];
                                    String sztimesOfPlay = params[5];
                                    String szsecinBlink = params[6];
                                    String szOldWarnTime = params[7];
                                    String szWarnDesc = params[8];
                                    if (szOldWarnTime != null && !szOldWarnTime.equals(""))
                                        bSucc[0] = Common.nbIot.cancel_warn(Common.m_szphonemac, m_szdevicemac, Integer.parseInt(szNid));
                                    bSucc[0] = Common.nbIot.set_warn(Common.m_szphonemac, m_szdevicemac, Integer.parseInt(szNid), szTime, szdays,
                                            Integer.parseInt(szSongNo), Integer.parseInt(sztimesOfPlay), Integer.parseInt(szsecinBlink));
                                    if (bSucc[0])
                                    {
                                        bSucc[0] = Common.SetAlermForWarn(m_szDeviceName, m_szdevicemac, Integer.parseInt(szNid),
                                                szTime, szdays, szOldWarnTime, szWarnDesc);
                                        Set<String> stringSet = new HashSet<String>();
                                        SharedPreferences warndesc = Common.m_context.getSharedPreferences("WarnDesc", MODE_PRIVATE);
                                        if (warndesc != null)
                                        {
                                            stringSet = warndesc.getStringSet(m_szdevicemac, new HashSet<String>());
                                            try
                                            {
                                                if (stringSet.size() > 0)
                                                {
                                                    for (String nowwarn : stringSet)
                                                    {
                                                        if (nowwarn.startsWith(szNid + ":"))
                                                        {
                                                            stringSet.remove(nowwarn);
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        stringSet.add(szNid + ":" + szWarnDesc);
                                        warndesc.edit().remove(m_szdevicemac).apply();
                                        warndesc.edit().putStringSet(m_szdevicemac, stringSet).apply();
                                        m_SaveWarning = true;
                                    }
                                }
                            });
                            thread.start();
                            try
                            {
                                thread.join();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case "LocationSave":
                        {
                            mbShowMsg = true;
                            Thread thread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    Looper.prepare();
                                    if (Common.m_AccessToken.equals(""))
                                        Common.m_AccessToken = Common.nbIot.get_access_token();
                                    String szCounty = params[1];
                                    String szSite = params[2];
                                    String szlat = params[3];
                                    String szlng = params[4];
                                    // Latitude and longitude arrive as text and are parsed to
                                    // doubles before set_location is called; text that is no
                                    // number leaves bSucc false, so the save reports a failure.
                                    try
                                    {
                                        double dlat = Double.parseDouble(szlat), dlng = Double.parseDouble(szlng);
                                        bSucc[0] = Common.nbIot.set_location(Common.m_szphonemac, m_szdevicemac, szCounty, szSite, dlat, dlng);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();
                            try
                            {
                                thread.join();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                        case "SaveDisplayMode":
                        {
                            mbShowMsg = true;
                            Thread thread = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    Looper.prepare();
                                    if (Common.m_AccessToken.equals(""))
                                        Common.m_AccessToken = Common.nbIot.get_access_token();
                                    // Positions follow the call in initSetdisplaymode: 1 is the
                                    // phone MAC, 2 the device MAC, 3 the hour system, 7 the time
                                    // zone.
                                    String szPhoneMac = params[1];
                                    String szDeviceMac = params[2];
                                    String szhour = params[3];
                                    String sztempidx = params[4];
                                    String szairidx = params[5];
                                    String szuvidx = params[6];
                                    String sztzone = params[7];
                                    String szcountry = params[8];
                                    bSucc[0] = Common.nbIot.set_display(szPhoneMac, szDeviceMac, Integer.parseInt(szhour), sztempidx, szairidx,
                                            szuvidx, Integer.parseInt(sztzone), szcountry);
                                }
                            });
                            thread.start();
                            try
                            {
                                thread.join();
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                        break;
                        default:
                            // "1000" gives 1000 / 10 = 100 sleeps of 10 ms, about one second; "0"
                            // instead waits until m_WaitProcess is false.
                            int nMilliseconds = Integer.parseInt(mszCommand);
                            mbShowMsg = false;
                            try
                            {
                                if (nMilliseconds > 0)
                                {
                                    int nCnt = nMilliseconds / 10;
                                    while (nCount++ < nCnt)
                                        Thread.sleep(10);
                                }
                                else
                                {
                                    while (m_WaitProcess)
                                        Thread.sleep(10);
                                }
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            break;
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Downloads the station list for the current country on a joined thread and writes each
         * list that arrives to its cache file. It reports true if any list was fetched; for "_TW"
         * the server receives "TW".
         */
        public boolean ProcessAirStationsData()
        {
            // This local flag hides the task's bSucc field; the caller copies the returned value
            // into that field.
            final boolean[] bSucc = {false};
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (Common.m_AccessToken.equals(""))
                        Common.m_AccessToken = Common.nbIot.get_access_token();
                    String szCountry = m_szCountry.substring(1, m_szCountry.length());
                    m_Airs_temp = Common.nbIot.get_temp_station_list(szCountry);
                    if (m_Airs_temp != null)
                    {
                        bSucc[0] = true;
                        WriteAirsData(m_Airs_temp, "Temp");
                    }
                    switch (m_szCountry)
                    {
                        case "_HK":
                            m_Airs_aqhi = Common.nbIot.get_aqhi_station_list(szCountry);
                            if (m_Airs_aqhi != null)
                            {
                                bSucc[0] = true;
                                WriteAirsData(m_Airs_aqhi, "Aqhi");
                            }
                            break;
                    }
                }
            });
            thread.start();
            try
            {
                thread.join();
                // The short pause comes after the join and before the result is returned.
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            return bSucc[0];
        }

        /**
         * Dismisses the dialog and clears the activity's current-task field. For save commands it
         * shows the result, and after a successful WarnSave or TempWarnSave it reselects that menu
         * item so the panel reloads the saved warns without registering the alarms again. A
         * SetLocation task that loaded the station list fills the location panel with it, and one
         * that got no list shows the failure toast. Nothing is done once the activity is gone.
         */
        @Override
        protected void onPostExecute(Void value)
        {
            super.onPostExecute(value);
            final DeviceCfgActivity activity = mActivity.get();
            if (activity == null || activity.isDestroyed())
                return;
            mProgressDialog.dismiss();
            mProgressDialog = null;
            activity.m_ShowProgressDialog = null;
            if (mszCommand.equals("SetLocation") && bSucc[0])
                activity.SetLocation();
            else if (mszCommand.equals("SetLocation") && m_Airs_temp == null)
                Toast.makeText(activity, R.string.szGetAirStationDataFail, Toast.LENGTH_LONG).show();
            if (mbShowMsg)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (bSucc[0] == true)
                        {
                            Toast.makeText(activity, R.string.SaveSucc, Toast.LENGTH_LONG).show();
                            if (mszCommand.equals("WarnSave"))
                                activity.onOptionsItemSelected(activity.m_setwarn);
                            else if (mszCommand.equals("TempWarnSave"))
                                activity.onOptionsItemSelected(activity.m_settempwarn);
                        }
                        else
                            Toast.makeText(activity, R.string.savefail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
