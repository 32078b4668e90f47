/*
 * Stand-in for the device-provisioning (SmartConfig) library, which no registry serves.
 */
package com.espressif.iot.esptouch;

public interface IEsptouchResult {
    /** The answering device's BSSID, or null when no device answered. */
    String getBssid();

    boolean isSuc();

    boolean isCancelled();
}
