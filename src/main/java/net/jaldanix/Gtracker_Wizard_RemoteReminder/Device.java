/*
 * Custom row view for one device in MainActivity's list. It inflates R.layout.device, takes the
 * MAC from the device data array, and wires up a configure button, a delete button and a context
 * menu. Each of these actions is ignored while MainActivity's list progress bar is showing.
 * Configure finds the device's stored string in Common.m_szQRCodeDataList by its title and opens
 * DeviceCfgActivity with it. Delete asks for confirmation, then calls MainActivity.DeleteDevice,
 * and the context menu records the selected name and MAC on MainActivity. The host context must be
 * a MainActivity, because it is cast to one.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Device extends ConstraintLayout {

    private Context m_context;
    private String m_szDeviceName;
    private TextPaint mTextPaint;
    private float mTextHeight;
    private ContextMenu m_ContextMenu;
    public TextView txtTitle;
    private Button btncfg,btndelDevice;
    private Switch sw;
    private MainActivity m_MainActivity;
    private String[] szDeviceAry;
    private TextView txtPreRunTime;
    private float mTextWidth;
    private String m_szMAC="";
    public ConstraintLayout DeviceLayout;

    /**
     * DeviceAry is kept as given; its index 0 is skipped when searching for the MAC.
     */
    public Device(Context context, String[] DeviceAry) {
        super(context);
        init(context,DeviceAry,0);
    }

    private void init(Context context, String[] DeviceAry, int startColor){
        this.m_context = context;
        szDeviceAry = DeviceAry;
        inflate(context, R.layout.device, this);

        // Takes the text after the first colon of the first entry, from index 1 on, that contains
        // "MAC". For example, "MAC:AABB" gives "AABB", while "MAC:AA:BB" gives only "AA", because
        // split keeps the second piece alone. If no entry matches, m_szMAC stays empty.
        for(int i=1;i< DeviceAry.length;i++){
            if(DeviceAry[i].contains("MAC")){
                m_szMAC = DeviceAry[i].split(":")[1];
                break;
            }
        }
        m_MainActivity = ((MainActivity) m_context);
        DeviceLayout = findViewById(R.id.DeviceLayout);
        txtTitle = findViewById(R.id.txtTitle);
        sw = findViewById(R.id.sw);
        btncfg = findViewById(R.id.btncfg);
        btndelDevice = findViewById(R.id.btndelDevice);
        txtPreRunTime = findViewById(R.id.txtPreRunTime);
        // The switch only displays a status set through SetStatus; tapping it does nothing.
        sw.setClickable(false);
        btncfg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_MainActivity.m_dlstprogressBar.isShown()){
                    return;
                }

                m_szDeviceName = txtTitle.getText().toString();

                for (Object szData : Common.m_szQRCodeDataList.values()) {
                    String strData = (String) szData;
                    // An entry qualifies only if it contains "0," and the exact text
                    // "DeviceName:<title>,". The first match opens the config screen and ends the
                    // loop, so when several entries match, only one is used.
                    if(!strData.contains("0,"))continue;
                    if(!strData.contains("DeviceName:"+m_szDeviceName+","))continue;
                    Intent action = new Intent();
                    action.setClass(m_MainActivity, DeviceCfgActivity.class);
                    action.putExtra("DaviceData_EXTRA", strData);
                    m_MainActivity.startActivity(action);
                    break;
                }
            }
        });
        btndelDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(m_MainActivity.m_dlstprogressBar.isShown()){
                    return;
                }

                m_szDeviceName = txtTitle.getText().toString();
                // String.replace puts the device name in place of every "%s" in the confirmation
                // text.
                String szConfirmDelDevice = m_MainActivity.getString(R.string.szConfirmDelDevice).replace("%s",m_szDeviceName);
                new AlertDialog.Builder(m_MainActivity)
                        .setMessage(szConfirmDelDevice)
                        .setPositiveButton(android.R.string.ok, new  DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                m_MainActivity.DeleteDevice(m_szDeviceName);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        // While loading, no menu items are added and MainActivity's selection is left unchanged.
        if(m_MainActivity.m_dlstprogressBar.isShown()){
            return;
        }
        m_szDeviceName = txtTitle.getText().toString();

        if(m_szDeviceName == null) return;

        m_ContextMenu = menu;
        ((MainActivity) m_context)
                .getMenuInflater().inflate(R.menu.menu_sub, menu);
        // These MainActivity fields record which device the menu was opened for.
        m_MainActivity.m_szCurrentSelDeviceName = m_szDeviceName;
        m_MainActivity.m_szCurrentSelDeviceMAC = m_szMAC;

        super.onCreateContextMenu(menu);
    }

    public String GetDeviceName(){
        return txtTitle.getText().toString();
    }
    public void  SetDeviceName(String szDeviceName){txtTitle.setText(szDeviceName);}
    public String GetDeviceMAC(){
        return m_szMAC;
    }
    public void  SetStatus(boolean bStatus){sw.setChecked(bStatus);}
}
