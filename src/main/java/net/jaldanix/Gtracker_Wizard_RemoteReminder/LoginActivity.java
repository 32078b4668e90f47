/*
 * Login screen: it requests runtime permissions, fills in saved credentials, and on the login
 * button sends the email and password to Common.nbIot on a background thread. A non-empty token
 * opens RemoteReminderFirstActivity and, if the box is checked, saves the credentials to the
 * "loginData" preferences; an empty token shows a failure dialog. Tokens are held in Common
 * statics and copied into Common.nbIot on each resume. Back goes to MainActivity when
 * Common.CheckDeviceCount reports devices, and otherwise ends the process.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class LoginActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    /**
     * When either m_bFinish or m_bDeviceIsExist is true, onResume jumps to MainActivity and closes
     * this screen. Both start false, and on_btnLoginClick resets m_bFinish to false.
     */
    boolean m_bFinish = false;
    boolean m_bDeviceIsExist = false; // 是否有設備
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title, layout and views are all set up before super.onCreate is called at the end of
        // this method.
        setTitle(R.string.adddevice);
        setContentView(R.layout.activity_login);
        // Permissions are requested again each time this screen is created; see SetAllPermission.
        SetAllPermission();
        Button btn = findViewById(R.id.btnLogin);
        if(btn != null)btn.setEnabled(true);

        TextView txt = findViewById(R.id.txtVersion);
        // The version label joins fixed text with Common.g_szVersion.
        txt.setText("ASIO-025-RR v1.0.0 "+ Common.g_szVersion);

        /*==========會員註冊超連結=========*/
        TextView RegMemberTxt = findViewById(R.id.txtRegMem);
        // The label's existing text is wrapped in an HTML link. Without the setMovementMethod call
        // on the next step, the link would be drawn but would not respond to taps.
        RegMemberTxt.setText(Html.fromHtml(
                 "<font color='#333333'>"
                        + "<a href='http://portal.example:8080/IOT/app_reg.jsp'"+" style='text-decoration:none; color:#0000FF'>\n"
                        + RegMemberTxt.getText().toString()
                        + "</a>"
        ));
        RegMemberTxt.setMovementMethod(LinkMovementMethod.getInstance());
        /*===========================================*/

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Nothing is filled in when the activity is already finishing.
        if(!isFinishing()) {
            SharedPreferences mPreferences = this.getSharedPreferences("loginData", MODE_PRIVATE);
            if (mPreferences.getAll().size() > 0) {
                EditText edt = findViewById(R.id.txtEmail);
                if (edt != null) {
                    // A field is filled only while it is empty, so text already present is not
                    // overwritten when onStart runs again.
                    if(edt.getText().toString().equals(""))edt.setText(mPreferences.getString("Account", ""));
                }
                edt = findViewById(R.id.txtpassword);
                if (edt != null) {
                    if(edt.getText().toString().equals(""))edt.setText(mPreferences.getString("pwd", ""));
                }
            }
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The tokens are copied from Common into the nbIot client on every resume, so the client
        // uses whatever the last login stored.
        Common.nbIot.token = Common.m_Token;
        Common.nbIot.AccessToken = Common.m_AccessToken;
        if(m_bFinish || m_bDeviceIsExist){
            Intent action = new Intent();
            action.setClass(this, MainActivity.class);
            startActivity(action);
            finish();
        }
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With at least one device, Back opens MainActivity; with none, System.exit ends the whole
        // process. In both cases the key event is still passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(Common.CheckDeviceCount()>0) {
                Intent action = new Intent();
                action.setClass(this, MainActivity.class);
                startActivity(action);
                finish();
            }else{
                System.exit(0);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void on_btnLoginClick(View view){
        // The button stays disabled until the reply is handled on the UI thread, so a second login
        // cannot start in the meantime.
        view.setEnabled(false);
        Common.szEmail = ((EditText)findViewById(R.id.txtEmail)).getText().toString();
        Common.szPwd = ((EditText)findViewById(R.id.txtpassword)).getText().toString();
        m_bFinish = false;

        Thread thread = new Thread( new Runnable() {
            @Override
            public void run(){
                // An access token is fetched only when the cached one is an empty string, but the
                // login token is requested anew on every attempt.
                if(Common.m_AccessToken.equals("")) Common.m_AccessToken = Common.nbIot.get_access_token();
                Common.m_Token = Common.nbIot.login(Common.szEmail,Common.szPwd);
                // The answer is shown on the UI thread once the server has replied.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty token string marks a failed login.
                        if(Common.m_Token.equals("")){
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                            dialogBuilder.setTitle("warning");
                            dialogBuilder.setMessage(getString(R.string.loginfail));
                            dialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            dialogBuilder.show();
                        }else {
                            CheckBox cbox = findViewById(R.id.chkSaveAuuount);
                            // When the box is checked, Common.szadditionalInfo[0] is saved along
                            // with the account and password; otherwise the preferences keep
                            // whatever was saved before.
                            if (cbox.isChecked()) SaveLoginData(Common.szEmail, Common.szPwd, Common.szadditionalInfo[0]);
                            Common.m_szContents = "";
                            Intent action = new Intent();
                            action.setClass(LoginActivity.this, RemoteReminderFirstActivity.class);
                            action.putExtra("IsFriendDevice_EXTRA", 0);
                            startActivity(action);
                            finish();
                        }
                        // This runs in both branches and re-enables the button, even after
                        // finish() has been called on success.
                        view.setEnabled(true);
                    }
                });
            }
        });
        thread.start();
    }
    // 一律先取得全部權限
    private void SetAllPermission() {
        // On Android 6.0 (M) and above, every permission checked here that is not granted triggers
        // a request for the whole Common.PERMISSIONS_ALL array, each with its own request code
        // from 1 to 11, with 6 not used. Several requests can be issued in one call when several
        // permissions are missing. Below M, nothing is requested.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 1);
                }
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 2);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 3);
                }
                //定位權限
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 4);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 5);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 7);
                }
                if (checkSelfPermission(Manifest.permission.CHANGE_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 8);
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 9);
                }

                //允許背景持續執行
                if (checkSelfPermission(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 10);
                }
                if (checkSelfPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS_ALL, 11);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onRequestPermissionsResult(
            int permsRequestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            int cResult = grantResults[0];
        }
    }

    private void SaveLoginData(String szFileAccount,String szFilePwd,String szFileadditionalInfo){
        // Writes the three values to the same "loginData" preferences that onStart reads; apply()
        // updates memory at once and writes to disk in the background.
        getSharedPreferences("loginData", MODE_PRIVATE)
                .edit()
                .putString("Account", szFileAccount)
                .putString("pwd", szFilePwd)
                .putString("additionalInfo",szFileadditionalInfo)
                .apply();
    }

    /* 註冊會員頁面 */
    public void on_RegisterMember(View view){
        // The registration page opens in whichever app handles ACTION_VIEW for this URI.
        Uri uri = Uri.parse("http://portal.example:8080/IOT/app_reg.jsp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
}
