/*
 * Stand-in for the device-provisioning (SmartConfig) library, which no registry serves. It sends
 * nothing to any device; see EsptouchTask.
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void setPackageBroadcast(boolean broadcast);

    void interrupt();
}
