/*
 * All state is static. start loads the remembered servers into the devices map, then starts jupnp
 * and searches for ContentDirectory services. jupnp's registry listener then fills or updates
 * DlnaDevice objects on jupnp's threads and posts onDeviceAdded and onDeviceRemoved to the main
 * thread. browse and browseFiltered block their caller until the action ends or times out, and
 * they return null unless start has run. The devices map is guarded by its own monitor, while
 * start and stop synchronize on the class.
 */
package media.dlna;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UDAServiceTypeHeader;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.support.contentdirectory.callback.Browse;
import org.jupnp.support.contentdirectory.callback.Search;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SearchResult;
import org.jupnp.support.model.SortCriterion;

/**
 * The DLNA media servers on the network, found with jupnp. Servers seen once are kept in
 * SharedPreferences (name, MAC, icon) and listed offline until removed. Listeners are called on
 * the main thread.
 */
public class DlnaDeviceRegistry {
    private static final String TAG = "DlnaDeviceRegistry";
    private static final UDAServiceType CONTENT_DIRECTORY = new UDAServiceType("ContentDirectory");
    /** "host:port" the Wake-on-LAN packets go to; tests point it at a receiver on 127.0.0.1. */
    public static final String WOL_PROPERTY = "wol.address";

    public interface DlnaDeviceListener {
        void onDeviceAdded(DlnaDevice device);

        void onDeviceRemoved(DlnaDevice device);
    }

    /**
     * LinkedHashMap keeps the order in which servers were first put; re-putting an existing uuid
     * keeps its place. Every access locks on this map.
     */
    private static final Map<String, DlnaDevice> devices = new LinkedHashMap<>();
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while a posted notification is
     * iterating.
     */
    private static final List<DlnaDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before start, in which case discovery and removeDevice save nothing.
     */
    private static SharedPreferences prefs;
    /**
     * Non-null only between start and stop; run reads it to decide whether actions can be sent.
     */
    private static UpnpServiceImpl upnpService;

    private static final DefaultRegistryListener registryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            // Devices without a ContentDirectory service are ignored entirely.
            RemoteService service = device.findService(CONTENT_DIRECTORY);
            if (service == null) {
                return;
            }
            String uuid = device.getIdentity().getUdn().getIdentifierString();
            Icon[] icons = device.getIcons();
            // Only the first icon is kept; normalizeURI resolves it against the device's base into
            // an absolute URL.
            String icon = icons != null && icons.length > 0 ? device.normalizeURI(icons[0].getUri()).toString() : null;
            // The MAC comes from jupnp's interface address when that has 6 bytes. Otherwise it
            // comes from the ARP row whose IP column matches the descriptor's host (column 0 in,
            // column 3 out).
            String mac = toMac(device.getIdentity().getInterfaceMacAddress());
            if (mac == null) {
                mac = readArp(device.getIdentity().getDescriptorURL().getHost(), 0, 3, null);
            }
            final DlnaDevice d;
            synchronized (devices) {
                DlnaDevice known = devices.get(uuid);
                // Reusing the remembered object keeps references held by listeners valid, so an
                // offline entry turns online in place.
                d = known != null ? known : new DlnaDevice(uuid, null, null, null);
                d.name = device.getDetails().getFriendlyName();
                d.iconUrl = icon;
                // A stored MAC is kept when neither source finds one, so wakeUp still has an
                // address for that server.
                if (mac != null) {
                    d.macAddress = mac;
                }
                d.contentDirectory = service;
                devices.put(uuid, d);
                if (prefs != null) {
                    // Saved as three lines: name, MAC, icon. Nulls become the text "null" through
                    // concatenation, and start turns them back with nullIf. A name containing a
                    // newline gives more than three fields, and start skips that entry.
                    prefs.edit().putString(uuid, d.name + "\n" + d.macAddress + "\n" + d.iconUrl).apply();
                }
            }
            // The post happens after the lock is released, so listeners run on the main thread
            // without holding devices.
            mainHandler.post(() -> {
                for (DlnaDeviceListener l : listeners) {
                    l.onDeviceAdded(d);
                }
            });
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            final DlnaDevice d = findDevice(device.getIdentity().getUdn().getIdentifierString());
            // Unknown or already offline devices are not reported again.
            if (d == null || !d.isOnline()) {
                return;
            }
            // The entry stays in the map and in prefs; dropping the service only makes isOnline
            // false.
            d.contentDirectory = null;
            mainHandler.post(() -> {
                for (DlnaDeviceListener l : listeners) {
                    l.onDeviceRemoved(d);
                }
            });
        }
    };

    /**
     * Loads the remembered servers and starts searching for MediaServers.
     */
    public static synchronized void start(Context context) {
        // A second start is a no-op; stop resets upnpService so that start can run again.
        if (upnpService != null) {
            return;
        }
        prefs = context.getSharedPreferences("dlna_devices", Context.MODE_PRIVATE);
        synchronized (devices) {
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                // The -1 limit keeps empty trailing fields, so "Box\n\n" still has 3 parts. For
                // "Box\nnull\nnull", the name is Box and MAC and icon are null; v[2] is passed as
                // the icon and v[1] as the MAC, following the constructor's order.
                String[] v = String.valueOf(e.getValue()).split("\n", -1);
                // Devices still in the map from an earlier start keep their objects and current
                // values.
                if (!devices.containsKey(e.getKey()) && v.length == 3) {
                    devices.put(e.getKey(), new DlnaDevice(e.getKey(), v[0], nullIf(v[2]), nullIf(v[1])));
                }
            }
        }
        upnpService = new UpnpServiceImpl(new UpnpConfiguration());
        upnpService.startup();
        // The listener is added before the search goes out, so replies to it reach the listener.
        upnpService.getRegistry().addListener(registryListener);
        upnpService.getControlPoint().search(new UDAServiceTypeHeader(CONTENT_DIRECTORY));
    }

    public static synchronized void stop() {
        if (upnpService == null) {
            return;
        }
        upnpService.shutdown();
        upnpService = null;
        synchronized (devices) {
            // Every device goes offline but stays listed; no onDeviceRemoved is posted for this.
            for (DlnaDevice d : devices.values()) {
                d.contentDirectory = null;
            }
        }
    }

    /** Online servers and the remembered offline ones. */
    public static Collection<DlnaDevice> getDevices() {
        synchronized (devices) {
            // A copy, so callers can iterate while discovery changes the map; the DlnaDevice
            // objects inside are shared.
            return new ArrayList<>(devices.values());
        }
    }

    public static DlnaDevice findDevice(String uuid) {
        synchronized (devices) {
            return devices.get(uuid);
        }
    }

    /** Forgets a server; it comes back when it is discovered again. */
    public static void removeDevice(String uuid) {
        synchronized (devices) {
            // Listeners are not called here.
            devices.remove(uuid);
            if (prefs != null) {
                prefs.edit().remove(uuid).apply();
            }
        }
    }

    public static void addListener(DlnaDeviceListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(DlnaDeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a Wake-on-LAN magic packet (6 x FF, then the MAC 16 times) as a UDP broadcast to port
     * 9, or to the "host:port" of the system property wol.address.
     */
    public static void wakeUp(final String mac) {
        if (mac == null) {
            return;
        }
        // Runs on its own thread, so the caller never waits on name lookup or socket I/O.
        new Thread(() -> {
            try {
                // Colons or hyphens may separate the six hex pairs.
                String[] hex = mac.split("[:-]");
                // 6 + 16 × 6 = 102 bytes.
                byte[] packet = new byte[6 + 16 * 6];
                for (int i = 0; i < 6; i++) {
                    packet[i] = (byte) 0xff;
                }
                for (int i = 6; i < packet.length; i++) {
                    // Byte i takes MAC pair (i - 6) % 6: bytes 6..11 hold the MAC, byte 12 starts
                    // it again, and byte 13 is hex[1]. Fewer than six pairs, or a pair that isn't
                    // hex, throws; that is logged below and nothing is sent.
                    packet[i] = (byte) Integer.parseInt(hex[(i - 6) % 6], 16);
                }
                // The value is "host:port", by default the limited broadcast address on port 9; a
                // value without a port fails at to[1].
                String[] to = System.getProperty(WOL_PROPERTY, "255.255.255.255:9").split(":");
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Sending to a broadcast address needs this flag on the socket.
                    socket.setBroadcast(true);
                    socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(to[0]), Integer.parseInt(to[1])));
                }
            } catch (Exception e) {
                Log.w(TAG, "wakeUp " + mac, e);
            }
        }).start();
    }

    /**
     * Nothing to do here: the SMB side resolves host names itself.
     */
    public static void registerAddress(String ip) {
    }

    /**
     * The IP address of the Wi-Fi Direct peer with this MAC, from the ARP table (on iface when
     * given); null when not found.
     */
    public static String getWfdPeerIpAddress(String iface, String peerIpHint, String mac, String uuid) {
        // The MAC is matched in column 3 and the IP returned from column 0, so it must be written
        // as the ARP table writes it, case aside.
        return mac == null ? null : readArp(mac, 3, 0, iface);
    }

    /**
     * ContentDirectory Browse. metadata true asks for the object itself, false for its children;
     * count 0 means all. totalOut[0] gets TotalMatches. null when the call fails or times out.
     */
    public static DIDLContent browse(DlnaDevice device, String objectId, int start, int count, boolean metadata,
                                     String filter, String sort, int timeoutMs, final int[] totalOut) {
        // Read once into a local, because the volatile field can go null if the server drops
        // during the call.
        RemoteService service = device.contentDirectory;
        if (service == null) {
            return null;
        }
        // A one-slot array through which the anonymous callback hands the parsed DIDL back to run.
        final DIDLContent[] result = new DIDLContent[1];
        return run(new Browse(service, objectId, metadata ? BrowseFlag.METADATA : BrowseFlag.DIRECT_CHILDREN,
                filter, start, (long) count, SortCriterion.valueOf(sort)) {
            @Override
            public boolean receivedRaw(ActionInvocation<?> invocation, BrowseResult r) {
                // TotalMatches counts the whole result, not just this page; totalOut needs at
                // least one slot. Returning true lets the callback go on to parse the DIDL and
                // call received.
                totalOut[0] = (int) r.getTotalMatchesLong();
                return true;
            }

            @Override
            public void received(ActionInvocation<?> invocation, DIDLContent didl) {
                result[0] = didl;
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
                // On failure result[0] stays null, so run returns null.
                Log.w(TAG, "Browse " + msg);
            }
        }, result, timeoutMs);
    }

    /**
     * ContentDirectory Search under containerId; the same conventions as browse.
     */
    public static DIDLContent browseFiltered(DlnaDevice device, String containerId, String searchCriteria, int start,
                                             int count, String filter, int timeoutMs, final int[] totalOut) {
        RemoteService service = device.contentDirectory;
        if (service == null) {
            return null;
        }
        final DIDLContent[] result = new DIDLContent[1];
        return run(new Search(service, containerId, searchCriteria, filter, start, (long) count) {
            @Override
            public boolean receivedRaw(ActionInvocation<?> invocation, SearchResult r) {
                // Same contract as in browse: totalOut needs at least one slot, and true lets the
                // DIDL be parsed and passed to received.
                totalOut[0] = (int) r.getTotalMatchesLong();
                return true;
            }

            @Override
            public void received(ActionInvocation<?> invocation, DIDLContent didl) {
                result[0] = didl;
            }

            @Override
            public void updateStatus(Status status) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String msg) {
                // On failure result[0] stays null, so run returns null.
                Log.w(TAG, "Search " + msg);
            }
        }, result, timeoutMs);
    }

    private static DIDLContent run(ActionCallback callback, DIDLContent[] result, int timeoutMs) {
        // A local copy, so a stop on another thread can't null it between the check and the call.
        UpnpServiceImpl service = upnpService;
        if (service == null) {
            return null;
        }
        try {
            // execute returns a Future, and get blocks the caller for up to timeoutMs. A timeout,
            // an interrupt or an execution error returns null.
            service.getControlPoint().execute(callback).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "", e);
            return null;
        }
        // Still null when failure was called, since received never ran.
        return result[0];
    }

    /**
     * Reads /proc/net/arp ("IP type flags MAC mask device"): the column out of the first row
     * whose column in equals key (ignoring case) and, when iface is given, whose device is iface.
     * The system property arp.table names another file in the same format (tests).
     */
    private static String readArp(String key, int in, int out, String iface) {
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("arp.table", "/proc/net/arp")))) {
            // The first line is the column header and is read and dropped.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                // Rows with fewer than 6 columns, or with an all-zero MAC column, are skipped;
                // cols[5] is the device name. For example, key = an IP with in 0 and out 3 returns
                // that row's MAC.
                if (cols.length >= 6 && cols[in].equalsIgnoreCase(key) && (iface == null || iface.equals(cols[5]))
                        && !"00:00:00:00:00:00".equals(cols[3])) {
                    return cols[out];
                }
            }
        } catch (Exception e) {
            // A missing file or a read error is logged and gives null.
            Log.w(TAG, "arp", e);
        }
        return null;
    }

    private static String toMac(byte[] b) {
        if (b == null || b.length != 6) {
            return null;
        }
        // Formatter prints a negative byte as its unsigned value, so (byte) -1 becomes "ff" and
        // each part is two lower-case digits.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    private static String nullIf(String s) {
        // Undoes the "null" text written into prefs; empty fields also become null.
        return "null".equals(s) || s.isEmpty() ? null : s;
    }
}
