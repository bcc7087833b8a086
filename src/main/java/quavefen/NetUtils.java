package quavefen;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import media.dlna.DlnaDeviceRegistry;

public class NetUtils {

    /**
     * Returns the first IPv4 address that is site-local, not loopback and not link-local, on an
     * interface that is up. With a preferred name, only that interface matches, ignoring case.
     * Without one, any interface whose name contains "p2p" matches. Returns null if nothing
     * matches or on any error.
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
                            String diName = networkinterface.getName();
                            if (preferredInterfaceName != null && preferredInterfaceName
                                    .equalsIgnoreCase(diName))
                                return inetAddress.getHostAddress();
                            if (preferredInterfaceName == null && diName.contains(
                                    "p2p"))
                                return inetAddress.getHostAddress();
                        }
                    }
                }
            }

        } catch (Throwable tr) {
            Log.e("WifiDisplaySinkUtils", "getLocalP2PIPAddress()", tr);
        }
        return null;
    }

    /**
     * The registry's answer takes priority over the hint.
     */
    public static String resolvePeerAddress(String preferredInterfaceName, String peerIpHint, String mac, String uuid) {
        String localAddress = findLocalP2pAddress(preferredInterfaceName);
        String peerAddress = DlnaDeviceRegistry.getWfdPeerIpAddress(
                preferredInterfaceName,
                peerIpHint,
                mac,
                uuid);
        Log.i("WifiDisplaySinkUtils", "getLocalP2PIPAddress()=>" + localAddress);
        Log.i("WifiDisplaySinkUtils", "getWFDPeerIPAddress()=>" + peerAddress);
        // The hint is used only when the registry found nothing, the local address is known, and
        // the hint differs from it. This way the local address is never returned as the peer.
        if (localAddress != null && peerIpHint != null &&
                !localAddress.equalsIgnoreCase(peerIpHint) &&
                peerAddress == null) {
            peerAddress = peerIpHint;
        }
        return peerAddress;
    }

    /**
     * The IPv4 address the ARP table holds for the peer's MAC on the interface, if it lies in the
     * local address's subnet; null if there is none.
     */
    public static String lookupPeerIp(String interfaceName, String localAddress, String netmask, String peerMac) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            byte[] local = InetAddress.getByName(localAddress).getAddress();
            byte[] mask = InetAddress.getByName(netmask).getAddress();
            String line = reader.readLine(); // column titles
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] cols = line.trim().split("\\s+");
                if (cols.length < 6 || !cols[3].equalsIgnoreCase(peerMac) || !cols[5].equals(interfaceName)) continue;
                byte[] peer = InetAddress.getByName(cols[0]).getAddress();
                boolean sameSubnet = peer.length == local.length;
                for (int i = 0; sameSubnet && i < peer.length; i++) {
                    sameSubnet = (peer[i] & mask[i]) == (local[i] & mask[i]);
                }
                if (sameSubnet) return cols[0];
            }
        } catch (Throwable tr) {
            Log.e("WifiDisplaySinkUtils", "lookupPeerIp()", tr);
        }
        return null;
    }

    /** The RTSP control port the device announces in its Wi-Fi Display info, or 0 if it has none. */
    public static int getSinkPort(WifiP2pDevice device) {
        WifiP2pWfdInfo info = device == null ? null : device.getWfdInfo();
        return info == null ? 0 : info.getControlPort();
    }
}
