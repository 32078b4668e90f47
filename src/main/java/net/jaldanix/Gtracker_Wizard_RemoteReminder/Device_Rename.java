/*
 * Wraps R.layout.device_rename: it lets callers read and write the device name edit box and shows
 * the MAC in a text label. Each accessor looks its view up again with findViewById instead of
 * keeping a reference.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Device_Rename extends ConstraintLayout {

    public Device_Rename(Context context) {
        super(context);
        init(context,0);
    }

    private void init(Context context, int startColor){
        inflate(context, R.layout.device_rename, this);
    }
    public void setname(String szDeviceName){
        ((EditText)findViewById(R.id.edtName)).setText(szDeviceName);
    }
    public String getname(){
        return ((EditText)findViewById(R.id.edtName)).getText().toString();
    }
    public void setMAC(String szDeviceMAC){
        ((TextView)findViewById(R.id.txtMAC)).setText(szDeviceMAC);
    }
}
