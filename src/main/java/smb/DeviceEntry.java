/*
 * An immutable value for one SMB source whose identity is its path alone. The address and the
 * removable flag travel with it but play no part in equality, so a discovered host and a recent
 * entry with the same path are equal.
 */
package smb;

/**
 * One SMB source: a host found on the network, or a path the user added ("host" or
 * "host/share/dir", no scheme). Entries are equal when their paths are.
 */
public class DeviceEntry {

	private final String path;
	private final String address;
	private final boolean removable;

	public DeviceEntry(String path, String address, boolean removable) {
		this.path = path;
		this.address = address;
		this.removable = removable;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * The host part of the path; for a discovered host it is the whole path.
	 */
	public String getName() {
		// Example: "nas/share/dir" gives "nas"; "nas" has no slash and is returned whole.
		int slash = this.path.indexOf('/');
		return slash < 0 ? this.path : this.path.substring(0, slash);
	}

	/**
	 * The host's IP address when discovery resolved it, else null.
	 */
	public String getAddress() {
		return this.address;
	}

	/**
	 * Only the user's recent paths can be removed.
	 */
	public boolean isRemovable() {
		return this.removable;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof DeviceEntry && this.path.equals(((DeviceEntry) other).path);
	}

	@Override
	public int hashCode() {
		return this.path.hashCode();
	}
}
