/*
 * Lets the user browse folders from one of three sources and open the files in them: a DLNA
 * server, an SMB share or local storage. The source is chosen from the BROWSE_MODE intent extra.
 * Every folder is shown through browseFolder, which pushes it onto the history stack, builds a
 * breadcrumb title, and takes the item list either from a soft-value cache or from a MediaLoader.
 * The loader's listener callbacks fill ItemAdapter. Back and Home pop the stack and browse the
 * parent again, and scroll positions are kept per folder path. When the loader needs credentials,
 * requestCredentials shows a dialog on the main thread and blocks the calling thread until a
 * button is pressed.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.receiver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import app.meltavo.AppComponent;
import app.meltavo.SoftValueMap;
import app.meltavo.ViewUtils;

import media.dlna.DlnaDevice;
import media.dlna.DlnaDeviceRegistry;

import mediaload.MediaItem;
import mediaload.MediaLoader;

import smb.DeviceEntry;
import smb.DeviceRegistry;
import device.IconResolver;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jcifs.smb.SmbFile;

public class ContentBrowseActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private AppComponent app;
    private ItemAdapter adapter;
    private ProgressBar progressBar;
    private View emptyView;
    private ListView listView;
    /**
     * 1 means a DLNA server and 2 an SMB share; any other value browses local storage.
     */
    private int browseMode = 0;
    /**
     * Holds a DLNA device key in mode 1 and an SMB host or share name in mode 2, or a local folder
     * otherwise. In local mode a null value falls back to external storage.
     */
    private String browsePath = "";
    /**
     * One loader per activity, built for the chosen source. browseFolder installs a new listener
     * on it for every folder it loads.
     */
    private MediaLoader loader;
    private AsyncTask<Void, Void, MediaItem> loadTask;
    /**
     * Picks the row animation: left slide after a back step, right slide when going deeper.
     */
    private boolean goingBack;
    /**
     * Written by the dialog buttons and read by requestCredentials once its wait ends. True means
     * OK, false means Cancel.
     */
    private boolean credentialsConfirmed;
    private AlertDialog credentialsDialog;
    private View credentialsView;
    /**
     * The bottom entry is the root and the top entry is the folder now shown. browseFolder always
     * pushes, so back navigation pops twice.
     */
    private Stack<MediaItem> history = new Stack<>();
    private MediaItem rootItem;
    private DlnaDevice server;
    private SmbFile smbFolder;
    /**
     * Maps a folder path to its first visible row, so a folder reopens where the user left it.
     */
    private HashMap<String, Integer> scrollPositions = new HashMap<>();
    private LayoutAnimationController leftSlideAnimation;
    private LayoutAnimationController rightSlideAnimation;
    /**
     * Maps a folder path to its loaded item list. Entries may be reclaimed by the garbage
     * collector, and onDestroy empties the map.
     */
    private SoftValueMap folderCache = new SoftValueMap();
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main looper.
     */
    private Handler handler = new Handler();
    /**
     * Volatile so that a thread calling requestCredentials sees the value set in onDestroy.
     */
    private volatile boolean destroyed = false;

    /**
     * Fills the playlist with the adapter's non-directory, non-hidden items that have a URI and
     * share a media kind with the target, kept in list order. Returns the target's index, or -1 if
     * it is not in the list. Example: with rows [folder, song1, photo, song2] and target song2,
     * the playlist is [song1, song2] and the result is 1.
     */
    private int playlistIndex(ArrayList<MediaItem> playlist, MediaItem target) {
        boolean audio = target.isAudio();
        boolean image = target.isImage();
        boolean video = target.isVideo();

        for(int i = 0; i < this.adapter.getCount(); ++i) {
            MediaItem mi = (MediaItem)this.adapter.getItem(i);
            if (!mi.isDirectory() && mi.getUri() != null && !mi.isHidden() && (mi.isAudio() && audio || mi.isImage() && image || mi.isVideo() && video)) {
                playlist.add(mi);
            }
        }

        return playlist.indexOf(target);
    }

    private void initViews() {
        this.listView = this.findViewById(android.R.id.list);
        this.progressBar = this.findViewById(android.R.id.progress);
        this.emptyView = this.findViewById(R.id.emptyElement);
        this.adapter = new ItemAdapter(this);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnCreateContextMenuListener(this);
        this.listView.setFastScrollEnabled(true);
        this.leftSlideAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_left_slide);
        this.rightSlideAnimation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_row_right_slide);
        // Inflated once and reused for every request. requestCredentials fills the fields before
        // each display.
        this.credentialsView = this.getLayoutInflater().inflate(R.layout.credentials, null, true);
        // Both buttons set the flag before notifying, so the waiting thread reads the right
        // answer. The dialog passed to onClick is the AlertDialog that requestCredentials waits
        // on.
        this.credentialsDialog = new AlertDialog.Builder(this).setView(this.credentialsView).setTitle(R.string.dlg_title_credentials).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ContentBrowseActivity.this.credentialsConfirmed = true;
                // notify must be called while holding the monitor of the object being waited on.
                synchronized(dialog) {
                    dialog.notify();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ContentBrowseActivity.this.credentialsConfirmed = false;
                synchronized(dialog) {
                    dialog.notify();
                }
            }
        }).setCancelable(false).create();
        BaseActivity.applyInsets(this);
    }

    /**
     * Hidden items get a DRM toast and items without a URI are ignored. Audio goes to
     * AudioActivity, images to ImageViewer and video to MovieView or an external player. Any other
     * type goes to a plain ACTION_VIEW intent. Audio is tested first, so an item flagged as more
     * than one kind takes the first matching branch.
     */
    private void openItem(MediaItem item) {
        try {
            boolean audio = item.isAudio();
            boolean image = item.isImage();
            boolean video = item.isVideo();
            ArrayList<MediaItem> playlist = new ArrayList<>();
            if (item.isHidden()) {
                Toast.makeText(this, R.string.drm_file_not_supported, Toast.LENGTH_SHORT).show();
                return;
            }

            if (item.getUri() == null) {
                return;
            }

            if (audio) {
                // Java evaluates arguments before the call, so playlistIndex has already filled
                // the playlist when start receives it.
                AudioActivity.start(this, playlist, this.playlistIndex(playlist, item));
            } else if (image) {
                ImageViewer.launch(this, playlist, this.playlistIndex(playlist, item));
            } else if (video) {
                // A player setting of 3 hands the video to another app. Any other value plays it
                // in MovieView.
                if (this.app.getSettings().getPlaybackPlayer() == 3) {
                    String url = item.getUri();
                    String mimeType = item.getMimeType();
                    Log.d("ContentBrowser", "url = " + url + ", mimeType = " + mimeType);

                    try {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        // Optional "package/class" of the preferred player
                        String component = this.app.getSettings().getExternalPlayerCm();
                        if (component != null && component.indexOf('/') != -1) {
                            // For "a.b/a.b.Player", the package is "a.b" and the class is
                            // "a.b.Player". Any parts after a second slash are ignored.
                            String[] split = component.split("/");
                            viewIntent.setComponent(new ComponentName(split[0], split[1]));
                        }
                        viewIntent.setDataAndType(Uri.parse(url), mimeType);
                        this.startActivity(viewIntent);
                    } catch (Throwable e) {
                        Log.e("ContentBrowser", "", e);

                        // If the explicit component fails, the same URI and type are sent again
                        // without a component, so the system picks a handler.
                        Intent fallbackIntent = new Intent();
                        fallbackIntent.setAction(Intent.ACTION_VIEW);
                        fallbackIntent.setDataAndType(Uri.parse(url), mimeType);
                        this.startActivity(fallbackIntent);
                    }
                } else {
                    MovieView.start(this, playlist, this.playlistIndex(playlist, item));
                }
            } else {
                String url = item.getUri();
                String mimeType = item.getMimeType();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimeType);
                Log.d("ContentBrowser", "url = " + url + ", mimeType = " + mimeType);
                this.startActivity(intent);
            }
        } catch (Throwable e) {
            Log.e("ContentBrowser", "", e);
        }

    }

    /**
     * Uses the folder on top of history. Positions of 0 and missing entries leave the list where
     * it is, and errors are ignored.
     */
    private void restoreScrollPosition() {
        try {
            if (this.history.size() > 0) {
                MediaItem folder = this.history.peek();
                String path = folder.getPath();
                if (this.scrollPositions.containsKey(path)) {
                    int position = this.scrollPositions.get(path);
                    if (position > 0) {
                        this.listView.setSelection(position);
                    }
                }
            }
        } catch (Throwable e) {
        }


    }

    /**
     * Must run before history changes, so the position is stored under the folder being left
     * rather than the next one.
     */
    private void saveScrollPosition() {
        try {
            if(this.history.size() > 0) {
                int position = this.listView.getFirstVisiblePosition();
                MediaItem item = this.history.peek();
                String path = item.getPath();
                this.scrollPositions.put(path, position);
            }
        } catch (Throwable e) {

        }

    }

    private void setProgressVisible(boolean visible) {
        this.progressBar.setVisibility(visible ? ProgressBar.VISIBLE : ProgressBar.GONE);
    }

    /**
     * Shows folderItem and makes it the top of history. saveScrollPosition also controls use of
     * the cache: cached lists are used only when it is true and no search text is given, and a
     * finished load is cached only when it is true.
     */
    private void browseFolder(final MediaItem folderItem, final boolean saveScrollPosition, final String searchText) {
        // Cancels any load still running before the new folder takes over the list.
        this.resetBrowseState();
        this.history.push(folderItem);
        String title;
        if (this.server != null) {
            title = this.server.getName();
        } else if (this.smbFolder != null) {
            title = this.smbFolder.getName();
        } else {
            title = this.getResources().getString(R.string.local_device);
        }

        // Index 0 is the root, which the source name stands for. Example: server "Media" with
        // history [root, Music, Rock] gives "Media>Music>Rock".
        for (int i = 1; i < this.history.size(); ++i) {
            MediaItem mediaItem = this.history.get(i);
            title = title + ">" + mediaItem.getName();
        }

        this.setTitle(title);
        ArrayList<MediaItem> items = null;
        if (saveScrollPosition && searchText == null) {
            items = (ArrayList) this.folderCache.get(folderItem.getPath());
        }

        if (items == null) {
            // Replacing the listener routes callbacks from this load to this folder's closures.
            this.loader.setListener(new MediaLoader.Listener() {
                private boolean first = true;

                // Clears the list, shows the empty view and toasts the error's string form. A null
                // error shows "null".
                public void onError(Object error) {
                    ContentBrowseActivity.this.resetBrowseState();
                    ContentBrowseActivity.this.adapter.setItems(new ArrayList<>());
                    if (ContentBrowseActivity.this.goingBack) {
                        ContentBrowseActivity.this.listView.setLayoutAnimation(ContentBrowseActivity.this.leftSlideAnimation);
                    } else {
                        ContentBrowseActivity.this.listView.setLayoutAnimation(ContentBrowseActivity.this.rightSlideAnimation);
                    }
                    String message = "" + error;
                    Toast.makeText(ContentBrowseActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    ContentBrowseActivity.this.emptyView.setVisibility(View.VISIBLE);
                }

                public void onProgress(ArrayList<MediaItem> result) {
                    this.showItems(result);
                }

                // The first batch replaces the list and hides the spinner. Later batches are
                // appended, so a loader that only calls onComplete still replaces the list.
                private void showItems(ArrayList<MediaItem> items) {
                    if (this.first) {
                        ContentBrowseActivity.this.setProgressVisible(false);
                        if (ContentBrowseActivity.this.goingBack) {
                            ContentBrowseActivity.this.listView.setLayoutAnimation(ContentBrowseActivity.this.leftSlideAnimation);
                        } else {
                            ContentBrowseActivity.this.listView.setLayoutAnimation(ContentBrowseActivity.this.rightSlideAnimation);
                        }

                        ContentBrowseActivity.this.adapter.setItems(items);
                        this.first = false;
                    } else {
                        ContentBrowseActivity.this.adapter.appendItems(items);
                    }

                }

                // The listener's argument order differs from requestCredentials, so the builders
                // are passed by name in the order it expects.
                public boolean onCredentialsNeeded(StringBuilder username, StringBuilder password, StringBuilder domain) {
                    return ContentBrowseActivity.this.requestCredentials(domain, username, password);
                }

                public void onComplete(ArrayList<MediaItem> result) {
                    this.showItems(result);
                        // Caches the adapter's own list object, which holds every batch received
                        // for this folder.
                        if(saveScrollPosition) {
                            ContentBrowseActivity.this.folderCache.put(folderItem.getPath(), ContentBrowseActivity.this.adapter.getItems());
                        }

                    if (ContentBrowseActivity.this.adapter.getCount() == 0) {
                        ContentBrowseActivity.this.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        ContentBrowseActivity.this.restoreScrollPosition();
                    }
                }
            });
            // Empties the list and shows the spinner until the first batch arrives.
            this.adapter.setItems(new ArrayList<>());
            this.setProgressVisible(true);
            this.loader.load(folderItem.getPath(), null, null, searchText);
        } else {
            // A cache hit shows the list at once, with no spinner and no load.
            this.adapter.setItems(items);
            if (this.adapter.getCount() == 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                if (this.goingBack) {
                    this.listView.setLayoutAnimation(this.leftSlideAnimation);
                } else {
                    this.listView.setLayoutAnimation(this.rightSlideAnimation);
                }

                this.restoreScrollPosition();
            }
        }

    }

    /**
     * Uses browsePath when it is non-null, else external storage, as both the loader source and
     * the root item.
     */
    private void browseLocalStorage() {
        File folder;
        if (this.browsePath != null) {
            folder = new File(this.browsePath);
        } else {
            folder = Environment.getExternalStorageDirectory();
        }

        this.loader = new MediaLoader(this, folder);
        this.rootItem = new MediaItem(folder);
        this.browseFolder(this.rootItem, false, null);
    }

    /**
     * Called at the start of every browse, on load errors and on destroy.
     */
    private void resetBrowseState() {
        this.setProgressVisible(false);
        this.emptyView.setVisibility(View.GONE);
        if (this.loader != null) {
            this.loader.cancel();
        }

    }

    /**
     * Fills the dialog fields from the builders, shows it through the main handler and waits on
     * the dialog's monitor. The caller must not be on the main thread: a wait there would block
     * the very thread that has to show the dialog.
     */
    public boolean requestCredentials(final StringBuilder domain, final StringBuilder username, final StringBuilder password) {
        // After destruction no dialog can appear, so the request is refused at once.
        if(this.destroyed) {
            return false;
        } else {
            this.handler.post(new Runnable() {
                public void run() {
                    ((EditText)ContentBrowseActivity.this.credentialsView.findViewById(R.id.editTextUsername)).setText(username);
                    ((EditText)ContentBrowseActivity.this.credentialsView.findViewById(R.id.editTextDomain)).setText(domain);
                    ((EditText)ContentBrowseActivity.this.credentialsView.findViewById(R.id.editTextPassword)).setText(password);
                    ContentBrowseActivity.this.credentialsDialog.show();
                }
            });
            // Blocks the calling thread until a dialog button notifies the dialog
            try {
                synchronized (this.credentialsDialog) {
                    this.credentialsDialog.wait();
                }
            } catch (InterruptedException e) {

            }

            // The builders carry values in and out: they are emptied and refilled with whatever is
            // in the dialog fields.
            username.setLength(0);
            domain.setLength(0);
            password.setLength(0);
            username.append(((EditText)this.credentialsView.findViewById(R.id.editTextUsername)).getText().toString());
            domain.append(((EditText)this.credentialsView.findViewById(R.id.editTextDomain)).getText().toString());
            password.append(((EditText)this.credentialsView.findViewById(R.id.editTextPassword)).getText().toString());
            return this.credentialsConfirmed;
        }
    }

    @Override
    protected boolean isDoubleBackToExit() {
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        this.setProgressBarIndeterminate(true);
        super.onCreate(savedInstanceState);
        this.app = (AppComponent)this.getApplication();
        this.imageLoader = this.app.getImageLoader();
        // Options for row thumbnails: cached in memory and on disk, decoded as RGB_565 at
        // power-of-two sample sizes and drawn with rounded corners.
        this.imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(300))
                .build();
        this.browseMode = this.getIntent().getIntExtra("BROWSE_MODE", 0);
        this.browsePath = this.getIntent().getStringExtra("BROWSE_PATH");
        this.setContentView(R.layout.layout_list);
        this.initViews();
        if (this.browseMode == 1) {
            // Mode 1 looks the server up by browsePath and closes the activity if it is not
            // registered.
            DlnaDevice device = DlnaDeviceRegistry.findDevice(this.browsePath);
            if (device == null) {
                this.finish();
            } else {
                this.loader = new MediaLoader(this, device);
                // The root container of a UPnP ContentDirectory has object id "0".
                DIDLObject src = new Container();
                src.setId("0");
                this.rootItem = new MediaItem(src);
                this.server = device;
                this.browseFolder(this.rootItem, false, null);
            }
        } else if (this.browseMode == 2) {
            // Building the SmbFile and scanning the device registry run off the main thread. The
            // first folder is browsed in onPostExecute.
            this.loadTask = new AsyncTask<Void, Void, MediaItem>() {
                protected MediaItem doInBackground(Void... params) {
                    try {
                        SmbFile folder = new SmbFile("smb://" + ContentBrowseActivity.this.browsePath + "/");
                        // Registers the address of the first device whose name matches browsePath,
                        // ignoring case, and whose address is non-empty.
                        for (DeviceEntry de : DeviceRegistry.getDevices()) {
                            if (ContentBrowseActivity.this.browsePath.equalsIgnoreCase(de.getName())) {
                                String address = de.getAddress();
                                if (address != null && address.length() > 0) {
                                    DlnaDeviceRegistry.registerAddress(address);
                                    break;
                                }
                            }
                        }

                        ContentBrowseActivity.this.loader = new MediaLoader(ContentBrowseActivity.this, folder);
                        ContentBrowseActivity.this.rootItem = new MediaItem(folder);
                        ContentBrowseActivity.this.smbFolder = folder;
                    } catch (Throwable e) {
                        Log.e("ContentBrowser", "", e);
                    }
                    // Stays null if construction failed before rootItem was set. In that case
                    // onPostExecute browses nothing.
                    return ContentBrowseActivity.this.rootItem;
                }

                protected void onPostExecute(MediaItem result) {
                    if (result != null && !this.isCancelled()) {
                        ContentBrowseActivity.this.browseFolder(result, false, null);
                    }
                    ContentBrowseActivity.this.loadTask = null;
                }
            };
            ViewUtils.executeTask(this.loadTask, new Void[0]);
        } else {
            this.browseLocalStorage();
        }

    }

    /**
     * Cancels any folder load and any pending SMB setup and empties the cache. It then marks the
     * activity destroyed and drops posted runnables, so no credentials dialog is shown afterwards.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.resetBrowseState();
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.folderCache.clear();
        this.destroyed = true;
        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Folders open deeper in the tree, after saving this folder's scroll position. Files go to
     * openItem.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0 && position < this.adapter.getCount()) {
            MediaItem item = (MediaItem) this.adapter.getItem(position);
            if (item.isDirectory()) {
                this.goingBack = false;
                this.saveScrollPosition();
                this.browseFolder(item, true, null);
            } else {
                this.openItem(item);
            }
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pops the current folder and its parent, and browseFolder pushes the parent again.
        // Example: [root, A, B] becomes [root], then [root, A]. With one entry left the key goes
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.history.size() >= 2) {
            this.saveScrollPosition();
            this.history.pop();
            MediaItem parent = this.history.pop();
            this.goingBack = true;
            this.browseFolder(parent, true, null);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same back step as the Back key. At the root, Home closes the activity.
                if (this.history.size() >= 2) {
                    this.saveScrollPosition();
                    this.history.pop();
                    MediaItem parent = this.history.pop();
                    this.goingBack = true;
                    this.browseFolder(parent, true, null);
                } else {
                    this.finish();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Holds the rows shown in the list. setItems keeps the caller's list rather than a copy, so
     * the adapter and folderCache can share one list.
     */
    private class ItemAdapter extends BaseAdapter {
        private final Resources resources;
        private final LayoutInflater inflater;
        private ArrayList<MediaItem> items;
        private final ContentBrowseActivity activity;

        ItemAdapter(ContentBrowseActivity activity) {
            this.activity = activity;
            this.resources = activity.getResources();
            this.inflater = activity.getLayoutInflater();
            this.items = new ArrayList<>();
        }

        public void appendItems(ArrayList<MediaItem> arrayList) {
            this.items.addAll(arrayList);
            this.notifyDataSetChanged();
        }

        public ArrayList<MediaItem> getItems() {
            return this.items;
        }

        public void setItems(ArrayList<MediaItem> arrayList) {
            this.items = arrayList;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return this.items.size();
        }

        /**
         * Returns null for positions outside the list.
         */
        public Object getItem(int position) {
            return position < this.items.size() && position >= 0 ? this.items.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row when one is given. Each call sets the icon, the chevron and the
         * name, so no state from the row's previous item remains.
         */
        public View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                contentView = this.inflater.inflate(R.layout.style_dlna_item_row, null);
            }

            ImageView icon = contentView.findViewById(R.id.icon);
            ImageView iconNext = contentView.findViewById(R.id.icon_next);
            TextView text1 = contentView.findViewById(R.id.text1);
            MediaItem item = (MediaItem) this.getItem(position);
            int drawableId;
            if (item.isDirectory()) {
                drawableId = R.drawable.ic_launcher_folder;
                icon.setImageResource(drawableId);
                iconNext.setVisibility(View.VISIBLE);
            } else {
                if (item.isAudio()) {
                    drawableId = R.drawable.ic_launcher_audio;
                } else if (item.isVideo()) {
                    drawableId = R.drawable.ic_launcher_video;
                } else if (item.isImage()) {
                    drawableId = R.drawable.ic_launcher_image;
                } else {
                    // Other file types get an icon by MIME type. A result of 0 means no match and
                    // falls back to the generic file icon.
                    String mimeType = item.getMimeType();
                    drawableId = IconResolver.getInstance(this.activity).getIconForMime(mimeType);
                    if (drawableId == 0) {
                        drawableId = R.drawable.ic_launcher_file;
                    }
                }

                icon.setImageResource(drawableId);
                // INVISIBLE rather than GONE, so file names line up with folder names.
                iconNext.setVisibility(View.INVISIBLE);
            }

            text1.setText(item.getName());
            String thumbnail = item.getThumbnail();
            // The type icon stays as a placeholder until the image loader draws the thumbnail over
            // it.
            if (thumbnail != null && ContentBrowseActivity.this.imageLoader != null && icon != null) {
                ContentBrowseActivity.this.imageLoader.displayImage(thumbnail, icon, ContentBrowseActivity.this.imageOptions);
            }

            return contentView;
        }
    }
}
