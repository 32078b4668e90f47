package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The Wi-Fi provisioning screen's views and the connection state shown in them.
 */
public class RemoteReminderViewModel {
    public TextView apSsidTV;
    public EditText apPasswordEdit;
    public TextView messageView;
    public Button confirmBtn;

    public CharSequence message;
    public String ssid;
    public String bssid;
    public byte[] ssidBytes;
    public boolean confirmEnable;

    /** Shows the SSID and the message; the confirm button is left as the screen set it. */
    public void invalidateAll() {
        apSsidTV.setText(ssid);
        messageView.setText(message);
    }
}
