/*
 * Picks the address the network servers bind to, trying in order the upnp.bind property, the first
 * IPv4 address of a Wi-Fi or Ethernet network, and loopback. Any exception along the way is logged
 * and also yields loopback, so get never returns null.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;
import java.net.InetAddress;

import logging.Logger;

/**
 * The address the renderer, mDNS and DIAL servers bind to. The system property upnp.bind (the one
 * media.dlna.UpnpConfiguration reads too) sets it: 127.0.0.1 in tests and runs off the device.
 * Otherwise it is the IPv4 address of a Wi-Fi or Ethernet network, and loopback when there is none.
 */
public final class BindAddress {
    /**
     * DeviceRegistry and NetworkUtils read this same property.
     */
    public static final String PROPERTY = "upnp.bind";

    private BindAddress() {
    }

    public static InetAddress get(Context ctx) {
        try {
            String setting = System.getProperty(PROPERTY);
            if (setting != null && setting.length() > 0) {
                return InetAddress.getByName(setting);
            }
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                LinkProperties link = cm.getLinkProperties(network);
                // Networks that lack capabilities or link properties, or are neither Wi-Fi nor
                // Ethernet (cellular, for example), are skipped.
                if (caps == null || link == null || !(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    continue;
                }
                for (LinkAddress address : link.getLinkAddresses()) {
                    // The first IPv4 address of the first qualifying network wins; IPv6 addresses
                    // are passed over.
                    if (address.getAddress() instanceof Inet4Address) {
                        return address.getAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("BindAddress", "no bind address: " + e);
        }
        return InetAddress.getLoopbackAddress();
    }
}
