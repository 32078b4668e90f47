/*
 * Counts runs on the owning CheckAlermMessage and, once the count passes 3, reopens every saved
 * device's server session and resets the count to 0.
 */
package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import java.util.TimerTask;

class CheckAlermMessageTask extends TimerTask {
    final CheckAlermMessage owner;

    CheckAlermMessageTask(CheckAlermMessage checkAlermMessage) {
        this.owner = checkAlermMessage;
    }

    public void run() {
        this.owner.m_nTime++;
        if (this.owner.m_nTime > 3) {
            Common.SetDevicesCallback();
            this.owner.m_nTime = 0;
        }
    }
}
