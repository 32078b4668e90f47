/*
 * Stand-in for the device-provisioning (SmartConfig) library, which no registry serves. It sends
 * no packets, so no device ever answers: every run reports a single result that did not succeed,
 * marked cancelled once interrupt() has been called. The app then takes the device from the
 * scanned device access point, as it does when a real run finds no device.
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class EsptouchTask implements IEsptouchTask {
    private volatile boolean interrupted = false;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        final boolean cancelled = interrupted;
        return Collections.singletonList(new IEsptouchResult() {
            public String getBssid() {
                return null;
            }

            public boolean isSuc() {
                return false;
            }

            public boolean isCancelled() {
                return cancelled;
            }
        });
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
    }

    @Override
    public void interrupt() {
        interrupted = true;
    }
}
