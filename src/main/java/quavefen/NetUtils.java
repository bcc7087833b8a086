/*
 * Finds this device's IPv4 address on the Wi-Fi Direct interface, resolves the peer's address
 * through DlnaDeviceRegistry with a caller-supplied hint as fallback, and reads a device's Wi-Fi
 * Display RTSP control port. resolvePeerAddress calls findLocalP2pAddress only to check that the
 * hint is not the device's own address. All methods are static and keep no state.
 */
package quavefen;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import media.dlna.DlnaDeviceRegistry;

public class NetUtils {

    /**
     * Walks every interface that is up and each of its addresses, keeping only site-local IPv4
     * addresses that are neither loopback nor link-local. With a preferred name, only the
     * interface whose name matches it case-insensitively counts. Without one, the first interface
     * whose name contains "p2p" counts (case-sensitive, e.g. "p2p-wlan0-0"). The first match in
     * enumeration order wins; null if none.
     */
    public static String findLocalP2pAddress(String preferredInterfaceName) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkinterface = interfaces.nextElement();
                if (!networkinterface.isUp()) continue;
                Enumeration<InetAddress> inetAddresses = networkinterface
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && !inetAddress.isLinkLocalAddress()
                            && inetAddress.isSiteLocalAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            String interfaceName = networkinterface.getName();
                            if (preferredInterfaceName != null && preferredInterfaceName
                                    .equalsIgnoreCase(interfaceName))
                                return inetAddress.getHostAddress();
                            // When a preferred name is given but no interface matches it, this
                            // branch is skipped, so the method returns null rather than falling
                            // back to a "p2p" interface.
                            if (preferredInterfaceName == null && interfaceName.contains(
                                    "p2p"))
                                return inetAddress.getHostAddress();
                        }
                    }
                }
            }

        } catch (Throwable tr) {
            // Any Throwable, such as a SocketException from enumeration, is logged and turned into
            // a null result.
            Log.e("WifiDisplaySinkUtils", "getLocalP2PIPAddress()", tr);
        }
        return null;
    }

    public static String resolvePeerAddress(String preferredInterfaceName, String peerIpHint, String mac, String uuid) {
        String localAddress = findLocalP2pAddress(preferredInterfaceName);
        String peerAddress = DlnaDeviceRegistry.getWfdPeerIpAddress(
                preferredInterfaceName,
                peerIpHint,
                mac,
                uuid);
        Log.i("WifiDisplaySinkUtils", "getLocalP2PIPAddress()=>" + localAddress);
        Log.i("WifiDisplaySinkUtils", "getWFDPeerIPAddress()=>" + peerAddress);
        if (localAddress != null && peerIpHint != null &&
                !localAddress.equalsIgnoreCase(peerIpHint) &&
                peerAddress == null) {
            peerAddress = peerIpHint;
        }
        return peerAddress;
    }

    /**
     * The peer's IPv4 address from the ARP table on the group interface (the registry's lookup);
     * null if there is none.
     */
    public static String lookupPeerIp(String interfaceName, String localAddress, String netmask, String peerMac) {
        return DlnaDeviceRegistry.getWfdPeerIpAddress(interfaceName, null, peerMac, null);
    }

    /**
     * The RTSP control port the device announces in its Wi-Fi Display info, or 0 if it has none.
     * getWfdInfo() came with API 30; older releases hold the same info in the field wfdInfo.
     */
    public static int getSinkPort(WifiP2pDevice device) {
        // A null device yields port 0 instead of throwing.
        WifiP2pWfdInfo info = device == null ? null
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? device.getWfdInfo() : device.wfdInfo;
        return info == null ? 0 : info.getControlPort();
    }
}
