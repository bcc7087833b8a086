/*
 * A process-wide static registry of SMB sources. start loads recents and credentials from
 * SharedPreferences once and starts discovery. refresh runs one background thread that lists
 * workgroups and their servers, then posts the result to the main thread, where update compares it
 * with devices and calls the listeners. Recents and credentials are guarded by the class lock and
 * saved on every change once prefs is set. getUrl starts a loopback FileServer on first use, which
 * streams SMB files using getConfig and findCredentials; stop clears the discovered hosts and
 * stops that server.
 */
package smb;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import logging.Logger;
import util.BindAddress;

/**
 * The SMB hosts found on the network, the paths the user added (recents) and the credentials
 * saved per host. Recents and credentials are kept in SharedPreferences once start has run.
 * Listeners hear of found and lost hosts on the main thread. getUrl hands an SMB file to the
 * players as an HTTP URL served from this device.
 */
public class DeviceRegistry {

	public interface DeviceRegistryListener {

		void onDeviceAdded(DeviceEntry entry);

		void onDeviceRemoved(DeviceEntry entry);
	}

	private static final String TAG = "DeviceRegistry";

	/** Extension and MIME type pairs; other extensions fall back to MimeTypeMap. */
	private static final String[] MIME_TYPES = {
			"mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "flac", "audio/flac",
			"ogg", "audio/ogg", "wav", "audio/x-wav", "wma", "audio/x-ms-wma",
			"mp4", "video/mp4", "m4v", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
			"mov", "video/quicktime", "wmv", "video/x-ms-wmv", "ts", "video/mp2t", "mpg", "video/mpeg",
			"mpeg", "video/mpeg", "webm", "video/webm", "3gp", "video/3gpp", "flv", "video/x-flv",
			"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
			"bmp", "image/bmp", "webp", "image/webp"};

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Copy-on-write, so listeners can be added or removed from any thread while update iterates
	 * them.
	 */
	private static final List<DeviceRegistryListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Copy-on-write: update removes entries from this list while iterating it, which works because
	 * iteration runs over a snapshot. getDevices hands out the live list for the same reason.
	 */
	private static final List<DeviceEntry> devices = new CopyOnWriteArrayList<>();
	/**
	 * A plain list guarded by the class lock: every access is in a synchronized method, and the
	 * getters return copies.
	 */
	private static final List<DeviceEntry> recents = new ArrayList<>();
	/** Host to {user, password, domain}. */
	private static final Map<String, String[]> credentials = new HashMap<>();

	/**
	 * Null until start runs; before that, saveRecents and saveCredentials change memory only.
	 */
	private static SharedPreferences prefs;
	/**
	 * Checked on the main thread before a discovery result is applied, so a result that arrives
	 * after stop is dropped.
	 */
	private static boolean running;
	private static Thread discovery;
	private static FileServer server;
	/**
	 * The cached jcifs context and the bind value it was built for.
	 */
	private static CIFSContext config;
	private static String configBind;

	public static void addListener(DeviceRegistryListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(DeviceRegistryListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Loads the saved recents and credentials once, then looks for hosts.
	 */
	public static synchronized void start(Context context) {
		// Loading runs once per process; later calls only set running and start discovery again.
		if (prefs == null) {
			prefs = context.getApplicationContext().getSharedPreferences("smb_registry", Context.MODE_PRIVATE);
			// Recents are stored as one string of paths separated by newlines. A missing value
			// splits to a single empty piece, which is skipped.
			for (String path : prefs.getString("recents", "").split("\n")) {
				if (!path.isEmpty()) {
					recents.add(new DeviceEntry(path, null, true));
				}
			}
			for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
				if (entry.getKey().startsWith("credentials:")) {
					// Keys are "credentials:" followed by the host, and 12 is the length of that
					// prefix. The value is "user\npass\ndomain", split into at most three parts,
					// so any further newlines stay in the domain.
					credentials.put(entry.getKey().substring(12), ((String) entry.getValue()).split("\n", 3));
				}
			}
		}
		running = true;
		refresh();
	}

	/**
	 * Lists the workgroups ("smb://") and the servers of each in the background. Hosts no longer
	 * listed are removed; a failed listing changes nothing.
	 */
	public static synchronized void refresh() {
		// Returns while stopped or while a listing is still running, so frequent calls never stack
		// up threads.
		if (!running || (discovery != null && discovery.isAlive())) {
			return;
		}
		discovery = new Thread(new Runnable() {

			@Override
			public void run() {
				final List<DeviceEntry> found = new ArrayList<>();
				try {
					for (SmbFile group : new SmbFile("smb://", getConfig()).listFiles()) {
						for (SmbFile host : group.listFiles()) {
							String address = null;
							try {
								// Resolves the NetBIOS name to an IP address; if that fails, the
								// host is still kept, with a null address.
								address = getConfig().getNameServiceClient().getByName(host.getServer()).getHostAddress();
							} catch (Exception e) {
								Logger.debug(TAG, "", e);
							}
							found.add(new DeviceEntry(host.getServer(), address, false));
						}
					}
				} catch (Throwable e) {
					// Any failure abandons the whole listing before anything is posted, so the
					// known hosts stay as they were.
					Logger.debug(TAG, "", e);
					return;
				}
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (running) {
							update(found);
						}
					}
				});
			}
		}, "SmbDiscovery");
		discovery.start();
	}

	public static synchronized void stop() {
		running = false;
		// Posting an empty list makes update remove every discovered host and tell the listeners.
		// A discovery thread that is still running finishes, but its result is dropped because
		// running is false.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				update(new ArrayList<DeviceEntry>());
			}
		});
		// The file server stops together with the registry; getUrl starts a new one the next time
		// it is called.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** On the main thread: makes the discovered list equal to found, telling the listeners. */
	private static void update(List<DeviceEntry> found) {
		// Removals run first, then additions. Because equality goes by path, a host that keeps its
		// path but changes address is neither removed nor added again, and its old entry stays.
		for (DeviceEntry entry : devices) {
			if (!found.contains(entry)) {
				devices.remove(entry);
				for (DeviceRegistryListener listener : listeners) {
					listener.onDeviceRemoved(entry);
				}
			}
		}
		for (DeviceEntry entry : found) {
			if (!devices.contains(entry)) {
				devices.add(entry);
				for (DeviceRegistryListener listener : listeners) {
					listener.onDeviceAdded(entry);
				}
			}
		}
	}

	public static Iterable<DeviceEntry> getDevices() {
		return devices;
	}

	public static synchronized Iterable<DeviceEntry> getRecentDevices() {
		return new ArrayList<>(recents);
	}

	public static DeviceEntry[] getDeviceArray() {
		return devices.toArray(new DeviceEntry[0]);
	}

	public static synchronized DeviceEntry[] getRecentDeviceArray() {
		return recents.toArray(new DeviceEntry[0]);
	}

	/**
	 * Returns the known entry for path, or adds and saves a new one.
	 */
	public static synchronized DeviceEntry addRecent(String path) {
		// The lookup uses DeviceEntry's equality by path. Example: adding "nas/share" twice
		// returns the first entry and saves only once.
		DeviceEntry entry = new DeviceEntry(path, null, true);
		int index = recents.indexOf(entry);
		if (index >= 0) {
			return recents.get(index);
		}
		recents.add(entry);
		saveRecents();
		return entry;
	}

	public static synchronized void removeRecent(String path) {
		// Removes by path, and saves the list even when no entry matched.
		recents.remove(new DeviceEntry(path, null, true));
		saveRecents();
	}

	private static void saveRecents() {
		if (prefs != null) {
			StringBuilder text = new StringBuilder();
			// Every path gets a trailing newline; String.split in start drops the trailing empty
			// piece.
			for (DeviceEntry entry : recents) {
				text.append(entry.getPath()).append('\n');
			}
			prefs.edit().putString("recents", text.toString()).apply();
		}
	}

	/**
	 * The jcifs context. With the bind setting (system property upnp.bind) NetBIOS binds to that
	 * address and broadcasts to it, so a run off the device (127.0.0.1) keeps its lookups here.
	 */
	public static synchronized CIFSContext getConfig() {
		String bind = System.getProperty(BindAddress.PROPERTY, "");
		// Built on first use and rebuilt whenever upnp.bind changes; an unset property reads as
		// empty and means the jcifs defaults.
		if (config == null || !bind.equals(configBind)) {
			Properties properties = new Properties();
			if (!bind.isEmpty()) {
				properties.setProperty("jcifs.netbios.laddr", bind);
				properties.setProperty("jcifs.netbios.baddr", bind);
			}
			try {
				config = new BaseContext(new PropertyConfiguration(properties));
			} catch (CIFSException e) {
				// The checked CIFSException is wrapped, so callers do not have to handle it.
				throw new IllegalStateException(e);
			}
			configBind = bind;
		}
		return config;
	}

	/** "smb://host[:port]/share/..." gives "host[:port]". */
	private static String host(String url) {
		String rest = url.startsWith("smb://") ? url.substring(6) : url;
		int slash = rest.indexOf('/');
		return slash < 0 ? rest : rest.substring(0, slash);
	}

	/**
	 * The credentials saved for the url's host, or null.
	 */
	public static synchronized NtlmPasswordAuthenticator findCredentials(String url) {
		String[] saved = credentials.get(host(url));
		// The saved order is user, password, domain; the authenticator takes domain, user,
		// password.
		return saved == null ? null : new NtlmPasswordAuthenticator(saved[2], saved[0], saved[1]);
	}

	public static synchronized void saveCredentials(String url, String user, String pass, String domain) {
		credentials.put(host(url), new String[] {user, pass, domain});
		if (prefs != null) {
			// Stored under "credentials:" plus the host as "user\npass\ndomain", the form start
			// reads back.
			prefs.edit().putString("credentials:" + host(url), user + "\n" + pass + "\n" + domain).apply();
		}
	}

	/**
	 * The MIME type for the path's extension, or null when none is known.
	 */
	public static String detectMimeType(String path) {
		int dot = path.lastIndexOf('.');
		if (dot < 0 || path.indexOf('/', dot) >= 0) {
			return null;
		}
		// Example: "Movie.MKV" gives "mkv", which the table maps to video/x-matroska. An extension
		// missing from the table is looked up in MimeTypeMap.
		String extension = path.substring(dot + 1).toLowerCase();
		for (int i = 0; i < MIME_TYPES.length; i += 2) {
			if (MIME_TYPES[i].equals(extension)) {
				return MIME_TYPES[i + 1];
			}
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * An HTTP URL on 127.0.0.1 from which the players read the file; the path after the port is
	 * the SMB path without "smb://". The server starts on first use.
	 */
	public static synchronized String getUrl(SmbFile file) {
		try {
			// The field is assigned only after start succeeds, so a failed start leaves server
			// null and the next call tries again.
			if (server == null) {
				FileServer started = new FileServer();
				started.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
				server = started;
			}
		} catch (Exception e) {
			Logger.debug(TAG, "", e);
			return null;
		}
		return "http://127.0.0.1:" + server.getListeningPort() + "/" + Uri.encode(file.getPath().substring(6), "/:");
	}

	/**
	 * Serves "/host/share/path" as smb://host/share/path with the host's saved credentials. A
	 * Range request from a given byte gets the rest of the file.
	 */
	private static class FileServer extends NanoHTTPD {

		FileServer() {
			// Binds to loopback on port 0, so the system picks a free port (reported by
			// getListeningPort) and only this device can connect.
			super("127.0.0.1", 0);
		}

		@Override
		public Response serve(IHTTPSession session) {
			String url = "smb:/" + session.getUri();
			try {
				CIFSContext config = getConfig();
				NtlmPasswordAuthenticator saved = findCredentials(url);
				SmbFile file = new SmbFile(url, saved != null ? config.withCredentials(saved) : config);
				long length = file.length();
				String range = session.getHeaders().get("range");
				long start = 0;
				// Only the start byte is read; any end given in the header is ignored and the body
				// runs to the end of the file. Example: length 1000 and "bytes=200-499" give start
				// 200, an 800-byte body and Content-Range bytes 200-999/1000.
				if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6) {
					start = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
				}
				InputStream in = file.openInputStream();
				in.skip(start);
				Response response = newFixedLengthResponse(range != null ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
						detectMimeType(url), in, length - start);
				response.addHeader("Accept-Ranges", "bytes");
				if (range != null) {
					response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
				}
				return response;
			} catch (Throwable e) {
				Logger.debug(TAG, "", e);
				// Every failure, whether a missing file or a refused login, becomes a 404 with the
				// exception message as its text; String.valueOf turns a null message into "null".
				return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
			}
		}
	}
}
