package net.jaldanix.Gtracker_Wizard_RemoteReminder;

import java.util.TimerTask;

class CheckAlermMessage$1 extends TimerTask {
    final CheckAlermMessage owner;

    CheckAlermMessage$1(CheckAlermMessage checkAlermMessage) {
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
