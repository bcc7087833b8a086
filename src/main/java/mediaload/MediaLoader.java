/*
 * Lists the children of one location in the background and hands them to a Listener as MediaItem
 * lists. The constructor used picks the source: a DLNA device, an SMB server or a local folder.
 * load then runs the matching AsyncTask, and falls back to the on-device library when no source
 * was given. Each load first cancels any running task, so only the latest task reaches the
 * listener. Paged DLNA and library listings arrive through onProgress and end with an empty
 * onComplete; SMB and local listings arrive sorted in one onComplete.
 */
package mediaload;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import app.meltavo.DlnaMediaUtils;
import app.meltavo.ViewUtils;

import jcifs.CIFSContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import media.dlna.DlnaDevice;
import media.dlna.DlnaDeviceRegistry;
import media.dlna.MediaContentDirectory;

import smb.DeviceRegistry;

import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;

public class MediaLoader {
	
	private static final String TAG = "MediaLoader";
	
	/**
	 * Orders directories before files, then by name ignoring case. For example, folder Zeta sorts
	 * before file a.mp4, and a.mkv before B.avi. An exception from isDirectory or getName makes
	 * the pair compare as equal, so a failing remote query does not abort the sort.
	 */
	private static Comparator<SmbFile> smbFileComparator;
	
	private static Comparator<File> fileComparator;
	
	static {
		smbFileComparator = new Comparator<SmbFile>() {
			
			@Override
			public int compare(SmbFile left, SmbFile right) {
				boolean isDir;
				try {
					isDir = left.isDirectory();
				} catch (Throwable error) {
					return 0;
				}
				try {
					if (isDir == right.isDirectory()) {
						return left.getName().compareToIgnoreCase(right.getName());
					} else {
						if (isDir) {
							return -1;
						} else {
							return 1;
						}
					}
				} catch (Throwable error) {
					return 0;
				}
			}
		};
		
		// Same ordering rule as smbFileComparator, applied to local files.
		fileComparator = new Comparator<File>() {
			
			@Override
			public int compare(File left, File right) {
				boolean isDir;
				try {
					isDir = left.isDirectory();
				} catch (Throwable error) {
					return 0;
				}
				try {
					if (isDir == right.isDirectory()) {
						return left.getName().compareToIgnoreCase(right.getName());
					} else {
						if (isDir) {
							return -1;
						} else {
							return 1;
						}
					}
				} catch (Throwable error) {
					return 0;
				}
			}
		};
	}

	private final Context context;
	/**
	 * At most one of smbFolder, file and source is non-null, fixed by the constructor. load checks
	 * them in the order source, smbFolder, file.
	 */
	private final SmbFile smbFolder;
	private final File file;
	private final DlnaDevice source;
	/**
	 * Each field holds the task that load last started of its kind, so cancel can stop it. At most
	 * one is non-null at a time.
	 */
	private LibraryLoadTask libraryTask;
	private FileListTask fileTask;
	private ProviderLoadTask providerTask;
	private ServerLoadTask serverTask;
	private Listener listener;

	public MediaLoader(Context context, DlnaDevice source) {
		// Only the application context is kept; LibraryLoadTask later builds its
		// MediaContentDirectory from it.
		this.context = context.getApplicationContext();
		this.source = source;
		this.smbFolder = null;
		this.file = null;
	}

	public MediaLoader(Context context, File file) {
		this.context = context.getApplicationContext();
		this.source = null;
		this.smbFolder = null;
		this.file = file;
	}

	public MediaLoader(Context context, SmbFile smbFolder) {
		this.context = context.getApplicationContext();
		this.source = null;
		this.smbFolder = smbFolder;
		this.file = null;
	}

	/**
	 * Containers come before items, each group in the order the server returned; nothing is
	 * sorted.
	 */
	private static ArrayList<MediaItem> toMediaItems(DIDLContent listing) {
		ArrayList<MediaItem> items = new ArrayList<>();
		for(DIDLObject entry : listing.getContainers()) {
			items.add(new MediaItem(entry));
		}
		for(DIDLObject entry : listing.getItems()) {
			items.add(new MediaItem(entry));
		}
		return items;
	}

	/**
	 * A null array, which File.listFiles returns when the path is not a readable directory, gives
	 * an empty list. The sort is in place, so the subtitle search also sees the sorted array.
	 */
	private static ArrayList<MediaItem> toFileItems(File[] children) {
		ArrayList<MediaItem> items = new ArrayList<>();
		if (children != null) {
			Arrays.sort(children, fileComparator);
			for(File file : children) {
				items.add(new MediaItem(file));
			}
			// Subtitle lookup runs only after every item exists, and it searches the whole sibling
			// array. The result is stored as the item's subtitle URI.
			for(MediaItem item : items) {
				if (item.isVideo()) {
					File file = (File) item.getSource();
					item.setSubtitleUri(DlnaMediaUtils.findLocalSubtitleUri(file, children));
				}
			}
		}
		return items;
	}

	/**
	 * shares is true when the listed URL is a server root, so its children are shares rather than
	 * files.
	 */
	private static ArrayList<MediaItem> toContentItems(SmbFile[] children, boolean shares) {
		ArrayList<MediaItem> items = new ArrayList<>();
		if (children != null) {
			Arrays.sort(children, smbFileComparator);
			for(SmbFile content : children) {
				// Shares whose name ends in "$" are SMB administrative shares and are left out. Only a
				// server's listing holds shares; inside a share every child reports that share.
				String name = shares ? content.getShare() : null;
				if (name != null && name.endsWith("$")) {
					continue;
				}
				items.add(new MediaItem(content));
			}
			for (MediaItem item : items) {
				if (item.isVideo()) {
					SmbFile content = (SmbFile) item.getSource();
					item.setSubtitleUri(DlnaMediaUtils.findRemoteSubtitleUri(content, children));
				}
			}
		}
		return items;
	}

	/**
	 * cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips onPostExecute, and
	 * the isCancelled checks drop progress batches already queued. Nulling each field makes a
	 * second cancel a no-op.
	 */
	public void cancel() {
		if (this.libraryTask != null) {
			this.libraryTask.cancel(true);
			this.libraryTask = null;
		}
		if (this.fileTask != null) {
			this.fileTask.cancel(true);
			this.fileTask = null;
		}
		if (this.providerTask != null) {
			this.providerTask.cancel(true);
			this.providerTask = null;
		}
		if (this.serverTask != null) {
			this.serverTask.cancel(true);
			this.serverTask = null;
		}
	}

	/**
	 * What path means depends on the mode: a DLNA container id, an SMB URL, a local folder path or
	 * a library path. A non-null query turns the DLNA and library tasks into searches. cancel runs
	 * first, so a result from the previous load cannot reach the listener after this one starts.
	 */
	public void load(String path, String uuid, String id, String query) {
		cancel();
		if (this.source != null) {
			ViewUtils.executeTask(this.providerTask = new ProviderLoadTask(this.source, path, query), new Void[0]);
		} else if (this.smbFolder != null) {
			ViewUtils.executeTask(this.serverTask = new ServerLoadTask(path), new Void[0]);
		} else if (this.file != null) {
			ViewUtils.executeTask(this.fileTask = new FileListTask(path, query), new Void[0]);
		} else {
			ViewUtils.executeTask(this.libraryTask = new LibraryLoadTask(path, query), new Void[0]);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * AsyncTask calls onComplete, onError and onProgress on the main thread. onCredentialsNeeded
	 * is called from ServerLoadTask's background thread. It gets builders prefilled with the
	 * stored credentials, edits them in place, and returns true to save them and retry.
	 */
	public interface Listener {

		void onComplete(ArrayList<MediaItem> items);

		void onError(Object reason);

		void onProgress(ArrayList<MediaItem> items);

		boolean onCredentialsNeeded(StringBuilder user, StringBuilder pass, StringBuilder domain);
	}

	/**
	 * Browses a DLNA device. It first requests everything, then fetches pages of at most 20 while
	 * the reported total is larger than what came back.
	 */
	private class ProviderLoadTask extends AsyncTask<Void, ArrayList<MediaItem>, ArrayList<MediaItem>> {
		
		private Object error;
		private boolean failed;
		
		private final String path;
		private final String query;
		private final DlnaDevice source;

		public ProviderLoadTask(DlnaDevice source, String path, String query) {
			this.source = source;
			this.path = path;
			this.query = query;
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(Void... params) {
			try {
				// count[0] receives the total match count the server reports; it decides whether
				// paging is needed.
				int[] count = new int[1];
				DIDLContent result;
				if (this.query != null) {
					result = DlnaDeviceRegistry.browseFiltered(source, path, query, 0, 0, "*", 30000, count);
				} else {
					result = DlnaDeviceRegistry.browse(source, path, 0, 0, false, "*", "", 30000, count);
				}
				int size = count[0];
				// A null reply means the browse failed or timed out; it is reported as an error.
				if (result == null) {
					failed = true;
					return null;
				}
				// The first reply held the whole listing, so it goes straight to onComplete with
				// no progress.
				if (size <= result.getCount()) {
					return MediaLoader.toMediaItems(result);
				} else {
					int start = (int)result.getCount();
					publishProgress(MediaLoader.toMediaItems(result));
					// start advances by what each page returned, not by the requested limit. For
					// example, with a total of 55 and a first reply of 10, full pages are
					// requested as 20 at 10, 20 at 30 and 5 at 50, and the loop ends at 55.
					for(;size > start;start += (int)result.getCount()) {
						// A cancel between pages stops further requests, and onPostExecute is then
						// skipped.
						if (isCancelled()) {
							break;
						}
						int limit = Math.min(20, size - start);
						if (this.query != null) {
							result = DlnaDeviceRegistry.browseFiltered(source, path, query, start, limit, "*", 30000, count);
						} else {
							result = DlnaDeviceRegistry.browse(source, path, start, limit, false, "*", "", 30000, count);
						}
						// A null or empty page ends paging, after the progress batches already sent.
						// A null page is a failed browse and is reported as an error; an empty one
						// completes the listing.
						if (result == null || result.getCount() == 0L) {
							failed = result == null;
							return null;
						}
						publishProgress(MediaLoader.toMediaItems(result));
					}
				}
			} catch (Throwable e) {
                Log.e(MediaLoader.TAG, "", e);
				failed = true;
				error = e;
			}
			// Reached after paging or a caught error. onPostExecute turns it into onComplete with
			// an empty list, or into onError when failed is set.
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			// Nothing is reported after cancel or when no listener is set. A failure is reported
			// as an error; a null result is delivered as an empty list.
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (failed) {
					listener.onError(error);
				} else {
					if (result == null) {
						result = new ArrayList<>();
					}
					listener.onComplete(result);
				}
			}
		}

		@Override
		protected void onProgressUpdate(ArrayList<MediaItem>... values) {
			ArrayList<MediaItem> result = values[0];
			// A batch published before a failure is still delivered; onPostExecute reports the
			// failure.
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (result == null) {
					result = new ArrayList<>();
				}
				listener.onProgress(result);
			}
		}
	}

	/**
	 * Lists an SMB server or folder, retrying while authentication fails and the listener supplies
	 * new credentials. Any other error ends the loop at once, with the exception message as the
	 * reported error.
	 */
	private class ServerLoadTask extends AsyncTask<Void, ArrayList<MediaItem>, ArrayList<MediaItem>> {
		
		private Object error;
		private boolean failed;
		
		private final String url;

		public ServerLoadTask(String url) {
			this.url = url;
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(Void... params) {
			// Runs until a listing returns, the task is cancelled, or failed is set. The continue
			// after saving credentials starts a fresh attempt.
			while (!(isCancelled() || this.failed)) {
				NtlmPasswordAuthenticator credentials = null;
				try {
					CIFSContext config = DeviceRegistry.getConfig();
					// Credentials stored for this URL, if any, are layered onto the shared config;
					// otherwise the config is used unchanged.
					credentials = DeviceRegistry.findCredentials(this.url);
					if (credentials != null) {
						config = config.withCredentials(credentials);
					}
					SmbFile folder = new SmbFile(this.url, config);
					// A URL with no share is a server root whose children are shares, so
					// toContentItems filters the administrative ones out.
					return MediaLoader.toContentItems(folder.listFiles(), folder.getShare() == null);
				} catch (SmbAuthException e) {
					if (MediaLoader.this.listener != null) {
						StringBuilder user = new StringBuilder();
						StringBuilder pass = new StringBuilder();
						StringBuilder domain = new StringBuilder();
						// The builders start with the credentials that just failed, so the
						// listener can show and edit them.
						if (credentials != null) {
							if (credentials.getUsername() != null) {
								user.append(credentials.getUsername());
							}
							if (credentials.getPassword() != null) {
								pass.append(credentials.getPassword());
							}
							if (credentials.getUserDomain() != null) {
								domain.append(credentials.getUserDomain());
							}
						}
						// Runs on this worker thread and blocks it until the listener returns. On
						// true, the edited values are saved for this URL and the loop retries with
						// them. On false, or with no listener, the auth failure becomes the error.
						if (listener.onCredentialsNeeded(user, pass, domain)) {
							DeviceRegistry.saveCredentials(this.url, user.toString(), pass.toString(), domain.toString());
							continue;
						}
					}
                    Log.e(MediaLoader.TAG, "", e);
					this.failed = true;
					error = e.getMessage();
				} catch (Throwable e) {
                    Log.e(MediaLoader.TAG, "", e);
					this.failed = true;
					error = e.getMessage();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (this.failed) {
					listener.onError(this.error);
				} else {
					if (result == null) {
						result = new ArrayList<>();
					}
					listener.onComplete(result);
				}
			}
		}

		@Override
		protected void onProgressUpdate(ArrayList<MediaItem>... values) {
			ArrayList<MediaItem> items = values[0];
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (this.failed) {
					listener.onError(this.error);
				} else {
					if (items == null) {
						items = new ArrayList<>();
					}
					listener.onProgress(items);
				}
			}
		}
	}

	/**
	 * Lists a local folder in one step, with no paging or progress. Any failure reaches onError as
	 * an empty string.
	 */
	private class FileListTask extends AsyncTask<Void, ArrayList<MediaItem>, ArrayList<MediaItem>> {
		
		private boolean failed;
		
		private final String path;
		
		public FileListTask(String path, String query) {
			this.path = path;
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(Void... params) {
			try {
				return MediaLoader.toFileItems(new File(this.path).listFiles());
			} catch (Throwable e) {
				Log.e(MediaLoader.TAG, "", e);
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (this.failed) {
					listener.onError("");
				} else {
					if (result == null) {
						result = new ArrayList<>();
					}
					listener.onComplete(result);
				}
			}
		}
	}

	/**
	 * Reads the on-device library through MediaContentDirectory. A search returns all results at
	 * once, while a browse first asks for the total and then fetches pages of at most 20.
	 */
	private class LibraryLoadTask extends AsyncTask<Void, ArrayList<MediaItem>, ArrayList<MediaItem>> {
		
		private Object error;
		private boolean failed;
		
		private final MediaContentDirectory cursorHelper;
		private final String path;
		private final String query;
		
		public LibraryLoadTask(String path, String query) {
			this.path = path;
			this.query = query;
			// Built on the thread that calls load, using the loader's application context.
			this.cursorHelper = new MediaContentDirectory(context);
		}

		@Override
		protected ArrayList<MediaItem> doInBackground(Void... params) {
			try {
				DIDLContent result;
				if (this.query != null) {
					result = this.cursorHelper.search(this.path, this.query, 0, "*", 0, 0);
					return MediaLoader.toMediaItems(result);
				} else {
					// Here, prepare with start and count 0 serves only to learn the total through
					// getTotalMatches.
					this.cursorHelper.prepare(this.path, true, 0, 0);
					int count = this.cursorHelper.getTotalMatches();
					// When the total is zero or negative, a single browse of the prepared query
					// goes straight to onComplete.
					if (count <= 0) {
						result = this.cursorHelper.browse(0, "*");
						return MediaLoader.toMediaItems(result);
					} else {
						int start = 0;
						// Fetches pages of 20. For example, a total of 45 gives prepare calls at
						// 0, 20 and 40 with limits 20, 20 and 5. After the loop null is returned,
						// so onComplete gets an empty list.
						while (count > start) {
							int limit = Math.min(20, count - start);
							this.cursorHelper.prepare(this.path, true, start, limit);
							result = this.cursorHelper.browse(0, "*");
							// A null page ends paging quietly, and the listener still gets
							// onComplete rather than onError.
							if (result == null) {
								break;
							}
							publishProgress(MediaLoader.toMediaItems(result));
							start += limit;
						}
					}
				}
			} catch (Throwable e) {
				Log.e(MediaLoader.TAG, "", e);
				failed = true;
				error = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> result) {
			if (!isCancelled() && MediaLoader.this.listener != null) {
				if (failed) {
					listener.onError(error);
				} else {
					if (result == null) {
						result = new ArrayList<>();
					}
					listener.onComplete(result);
				}
			}
		}

		@Override
		protected void onProgressUpdate(ArrayList<MediaItem>... values) {
			ArrayList<MediaItem> result = values[0];
			if (!(isCancelled() || MediaLoader.this.listener == null)) {
				if (result == null) {
					result = new ArrayList<>();
				}
				listener.onProgress(result);
			}
		}
	}
}
