/*
 * Reads the local IPv4 address and the MAC address straight from NetworkInterface, with the
 * upnp.bind property overriding the address. Errors are swallowed, and each method returns what it
 * found before the error, or null.
 */
package util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * The local network identity the receivers advertise.
 */
public final class NetworkUtils {

    /**
     * The IPv4 address of the first interface that is up and not loopback, a site-local one
     * preferred; null when there is none. The bind setting (BindAddress.PROPERTY), when set, is
     * the address instead, as it is the one the servers use.
     */
    public static InetAddress getLocalAddress() {
        InetAddress found = null;
        try {
            String setting = System.getProperty(BindAddress.PROPERTY);
            // The property wins outright, even when it names loopback.
            if (setting != null && setting.length() > 0) return InetAddress.getByName(setting);
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        // A site-local address is returned at once; the first other IPv4 address
                        // is only kept as the fallback.
                        if (address.isSiteLocalAddress()) return address;
                        if (found == null) found = address;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return found;
    }

    /**
     * The hardware address of wlan0 or eth0 (else of the first interface that has one) as
     * "aa:bb:cc:dd:ee:ff"; null when none can be read.
     */
    public static String getMacFromInterface() {
        byte[] mac = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hw = ni.getHardwareAddress();
                // Interfaces without a six-byte hardware address are skipped.
                if (hw == null || hw.length != 6) continue;
                // wlan0 beats eth0, and eth0 beats any other interface: the first one found fills
                // mac, eth0 or wlan0 overwrite it, and wlan0 ends the search.
                if (mac == null || ni.getName().equals("wlan0") || ni.getName().equals("eth0")) {
                    mac = hw;
                }
                if (ni.getName().equals("wlan0")) break;
            }
        } catch (Throwable ignored) {
        }
        if (mac == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            if (sb.length() > 0) sb.append(':');
            // Masking with 0xff turns negative bytes into 00 to ff, so -1 prints "ff"; Locale.US
            // keeps the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
