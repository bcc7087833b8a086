/*
 * Mutable state shared between the registry's discovery thread and its readers. Name, icon and MAC
 * are set by DlnaDeviceRegistry under its devices lock. contentDirectory is volatile because
 * isOnline and browse read it without that lock.
 */
package media.dlna;

import org.jupnp.model.meta.RemoteService;

/**
 * One known media server. The registry keeps one object per uuid: it stays in the list after the
 * server goes offline (isOnline false, no ContentDirectory service) so that it can be woken by its
 * MAC address or removed.
 */
public class DlnaDevice {
    /**
     * The UDN identifier, used as both the map key and the SharedPreferences key; it never
     * changes.
     */
    private final String uuid;
    String name;
    String iconUrl;
    String macAddress;
    /** The server's ContentDirectory; null while offline. */
    volatile RemoteService contentDirectory;

    DlnaDevice(String uuid, String name, String iconUrl, String macAddress) {
        this.uuid = uuid;
        this.name = name;
        this.iconUrl = iconUrl;
        this.macAddress = macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** An absolute URL, or null. */
    public String getIconUrl() {
        return iconUrl;
    }

    /** "aa:bb:cc:dd:ee:ff", or null when unknown. */
    public String getMacAddress() {
        return macAddress;
    }

    public boolean isOnline() {
        return contentDirectory != null;
    }
}
