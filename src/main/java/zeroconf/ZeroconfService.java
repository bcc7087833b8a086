/*
 * A static mDNS publisher on one shared JmDNS instance. prepare opens it on BindAddress, register
 * publishes a record under a caller's key, unregister removes it, and commit closes JmDNS once no
 * record is left, so the next prepare opens it again. All state is guarded by the class lock, and
 * nothing reaches the network while JmDNS is closed or failed to open.
 */
package zeroconf;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import logging.Logger;
import util.BindAddress;

/**
 * The mDNS records of the receivers (AirPlay, RAOP, Cast) on jmdns, kept under a key each so a
 * second record of one type (the key "_raop._tcp.2") can be removed on its own.
 */
public class ZeroconfService {
    private static final String TAG = "ZeroconfService";

    private static JmDNS jmdns;
    private static final Map<String, ServiceInfo> records = new HashMap<String, ServiceInfo>();

    /** Opens mDNS on the bind address, unless it is open. */
    public static synchronized void prepare(Context ctx) {
        if (jmdns == null) {
            try {
                InetAddress address = BindAddress.get(ctx);
                // A failure leaves jmdns null, so register publishes nothing and a later prepare
                // tries again.
                jmdns = JmDNS.create(address, "MeltaVo");
            } catch (IOException e) {
                Logger.error(TAG, "mDNS start failed", e);
            }
        }
    }

    /**
     * Registers (or replaces) the record kept under key. A jmdns record carries one subtype, so
     * only the first of subtypes is advertised.
     */
    public static synchronized void register(String key, String type, String name, int port, String[] subtypes,
            Map<String, ?> txt) {
        // Removing first makes register replace the key's earlier record; while mDNS is closed,
        // the old record is still dropped from the map.
        unregister(key);
        if (jmdns == null) {
            return;
        }
        String subtype = subtypes != null && subtypes.length > 0 ? subtypes[0] : "";
        // Example: type "_raop._tcp" becomes "_raop._tcp.local."; weight and priority are both 0.
        ServiceInfo info = ServiceInfo.create(type + ".local.", name, subtype, port, 0, 0, txt);
        try {
            jmdns.registerService(info);
            // The record is kept only after registering succeeds, so a failed register leaves the
            // key absent.
            records.put(key, info);
        } catch (IOException e) {
            Logger.error(TAG, "register " + key + " failed", e);
        }
    }

    public static synchronized void unregister(String key) {
        ServiceInfo info = records.remove(key);
        if (info != null && jmdns != null) {
            jmdns.unregisterService(info);
        }
    }

    /** Called after unregistering: closes mDNS once no record is left. */
    public static synchronized void commit() {
        if (records.isEmpty() && jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                Logger.warn(TAG, "mDNS close: " + e);
            }
            // Nulled even when close failed, so prepare creates a fresh instance.
            jmdns = null;
        }
    }

    /** The keep-alive posted every few seconds: the records stay, and jmdns renews them itself. */
    public static void stopAll() {
    }

    /** Nothing to change here: jmdns answers queries and renews records the same either way. */
    public static void setBroadcastTweaks(boolean broadcastTweaks) {
    }
}
