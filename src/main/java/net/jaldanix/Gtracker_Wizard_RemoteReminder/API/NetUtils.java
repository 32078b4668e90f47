package net.jaldanix.Gtracker_Wizard_RemoteReminder.API;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Wi-Fi connection facts the provisioning screen needs: connection state, SSID, addresses and band.
 */
public class NetUtils {

    public static boolean isWifiConnected(WifiManager wifiManager) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return wifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
    }

    /** The SSID without the quotes WifiInfo puts around a UTF-8 name. */
    public static String getSsidString(WifiInfo info) {
        String ssid = info.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /** WifiInfo gives the IPv4 address as an int, lowest byte first. */
    public static InetAddress getAddress(int ip) {
        byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public static InetAddress getIPv4Address() {
        return getInterfaceAddress(Inet4Address.class);
    }

    public static InetAddress getIPv6Address() {
        return getInterfaceAddress(Inet6Address.class);
    }

    /** The first address of that family on an interface that is up and not the loopback. */
    private static InetAddress getInterfaceAddress(Class<? extends InetAddress> family) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (family.isInstance(address))
                        return address;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean is5G(int frequency) {
        return frequency > 4900 && frequency < 5900;
    }

    /** The SSID as the access point sends it, where the platform gives it, else orElse. */
    public static byte[] getRawSsidBytesOrElse(WifiInfo info, byte[] orElse) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && info.getWifiSsid() != null)
            return info.getWifiSsid().getBytes();
        return orElse;
    }
}
