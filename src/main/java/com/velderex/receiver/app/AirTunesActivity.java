/*
 * Shows the now-playing track, album, artist, cover art and a progress bar for an audio stream,
 * and forwards media keys to the AirPlay server. Static setters, which may be called from any
 * thread, store the metadata in static fields and post a message to the live screen's
 * ActivityHandler, which redraws on the UI thread; a non-empty track name also opens the screen.
 * The static instance field, guarded by lock, names the one screen that may redraw or send keys:
 * onCreate publishes it and notifies, launchActivity waits on it, and onDestroy or finishInstance
 * clears it. A self-reposting message refreshes the clock once a second.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velderex.receiver.R;

import java.lang.ref.WeakReference;

import airplay.AirPlayServer;
import java.util.Arrays;
import app.meltavo.ViewUtils;

public class AirTunesActivity extends BaseActivity {

	/**
	 * Monitor for instance; launchActivity waits on it until onCreate publishes a new screen.
	 */
	private final static Object lock = new Object();
	/**
	 * The screen currently allowed to redraw and forward keys, or null. Volatile so the setters
	 * can read it without taking lock.
	 */
	private static volatile AirTunesActivity instance;
	
	/**
	 * Metadata is static so it outlives any one screen: a screen created later still shows what
	 * was set before it existed.
	 */
	private static String trackName;
	private static String albumName;
	private static String artistName;
	private static Bitmap albumArt;
	/**
	 * Raw bytes of the last decoded cover, kept only to skip decoding when identical bytes arrive
	 * again.
	 */
	private static byte[] albumArtBytes;
	
	private View rootView;
	private TextView trackNameView;
	private TextView albumNameView;
	private TextView artistNameView;
	private ImageView albumImageView;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ProgressBar progressBar;
	
	/**
	 * The handler is bound to the looper of the thread constructing the activity, which is the UI
	 * thread, so every message it handles runs there.
	 */
	private final Handler handler = new ActivityHandler(this);
	private boolean fpsEnabled;
	private TextView fpsView;

	/**
	 * Last flags seen by the system UI listener, used to find which bits changed.
	 */
	private int lastSystemUiVisibility = 0;
	
	@Override
	protected void onExitConfirmed() {
		// Only the current screen stops the server; a screen that was already replaced or cleared
		// leaves it running.
		if (instance == this) {
			AirPlayServer.stop(false, true, false);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // turn off the button backlight while presenting
        final WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);

        setContentView(R.layout.airtunes_player);

        // Views must be bound before the update calls below, which write into them.
        bindViews();

        // Draws whatever metadata was stored before the screen existed; updateTrackInfo also
        // starts the once-a-second clock refresh.
        updateTrackInfo();
        updateAlbumArt();

	    // Published last, after the views exist: the handler drops messages until instance is this
	    // screen, and launchActivity stays in lock.wait until this notifyAll.
	    synchronized (lock) {
	        instance = this;
	        lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Drops the pending clock refresh and any pending hide-controls runnable so neither
        // touches a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        synchronized (lock) {
            // A newer screen may already have replaced this one, so the field is cleared only if
            // it still points here.
            if (instance == this) {
                instance = null;
                lock.notifyAll();
            }
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    String command = null;
    	// Play/pause, rewind and fast-forward map to the server's command names; any other key
    	// leaves command null.
    	switch (keyCode) {
	    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
	    	command = "playpause";
	    	break;
	    case KeyEvent.KEYCODE_MEDIA_REWIND:
	    	command = "previtem";
	    	break;
	    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
	    	command = "nextitem";
	    	break;
    	}
    	// Keys are forwarded only by the current screen; otherwise the default handling runs and
    	// the event is not consumed.
    	if (command != null && instance == this) {
    		AirPlayServer.sendKey(command);
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateAlbumArt() {
        Bitmap bitmap = AirTunesActivity.albumArt;
        // A null bitmap, from no art or from bytes BitmapFactory could not decode, shows the
        // placeholder drawable.
        if (bitmap != null) {
			albumImageView.setImageBitmap(bitmap);
        } else {
            albumImageView.setImageResource(R.drawable.no_album_art);
        }
    }

    private void updateTimeDisplay() {
        // Any failure is logged and ends the refresh loop, because the repost below is then
        // skipped.
        try {
            // Seconds are rounded to nearest, e.g. 59.6 becomes 60 and shows 01:00.
            int currentTime = (int) (AirPlayServer.getCurrentTime() + 0.5);
            int totalTime = (int) (AirPlayServer.getDuration() + 0.5);
			currentTimeView.setText(formatTime(currentTime));
			totalTimeView.setText(formatTime(totalTime));

            int maxProgress = progressBar.getMax();
            // Position scales to the bar's range, e.g. max 100 with 30 s of 120 s gives 100*30/120
            // = 25; a zero or negative duration leaves the bar empty.
            if (totalTime > 0) {
                progressBar.setProgress(maxProgress * currentTime / totalTime);
            } else {
                progressBar.setProgress(0);
            }

            // The status line is drawn only when the settings enabled it and the layout has the
            // view.
            if (fpsView != null && fpsEnabled) {
                String fps = AirPlayServer.getStatusText(false, true);
                fps = fps == null ? "" : fps;
                fpsView.setText(fps);
            }

            // post message to update ourself
            handler.removeMessages(3);
            // Removing first keeps at most one pending refresh, since this also runs from
            // updateTrackInfo on every metadata message.
            Message msg = handler.obtainMessage(3);
            handler.sendMessageDelayed(msg, 1000);

        } catch (Throwable e) {
            Log.e("AirTunesActivity", Log.getStackTraceString(e));
        }
	}

    private void updateTrackInfo() {
        // The statics are copied into locals so each null check and setText see the same value
        // even if a setter writes meanwhile.
        String trackName = AirTunesActivity.trackName;
        String albumName = AirTunesActivity.albumName;
        String artistName = AirTunesActivity.artistName;

        // Null fields show as empty text.
        trackNameView.setText(trackName == null ? "" : trackName);
        albumNameView.setText(albumName == null ? "" : albumName);
        artistNameView.setText(artistName == null ? "" : artistName);

        updateTimeDisplay();
    }

    /**
     * Formats seconds as mm:ss with a leading minus for negatives; minutes are not wrapped into
     * hours, e.g. -75 gives -01:15 and 3725 gives 62:05.
     */
    public static String formatTime(int time) {
        String sign = "";
        if (time >= 0) {
            sign = "";
        } else {
            sign = "-";
        }
        time = Math.abs(time);
        int minutes = time / 60;
        int seconds = time % 60;
        String secondsString = (seconds < 10 ? "0" : "") + String.valueOf(seconds);
        return sign + ((minutes < 10 ? "0" : "") +
                String.valueOf(minutes)) + ":" + secondsString;
    }

    /**
     * Closes the screen and forgets all metadata, so a later screen starts blank.
     */
    public static void clearState() {
        finishInstance();
        AirTunesActivity.trackName = null;
        AirTunesActivity.albumName = null;
        AirTunesActivity.artistName = null;
        AirTunesActivity.albumArt = null;
        AirTunesActivity.albumArtBytes = null;
    }

    /**
     * Clears instance under lock right after finish, so that screen's onDestroy finds a different
     * value and skips its own clearing.
     */
    private static void finishInstance() {
        try {
            synchronized (lock) {
                if (AirTunesActivity.instance != null) {
                    AirTunesActivity.instance.finish();
                    AirTunesActivity.instance = null;
                }
            }
        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * Keeps the current screen. The raw art goes with the shown art, so the same art sent again is
     * shown again.
     */
    public static void clearMetadata() {
        AirTunesActivity.trackName = null;
        AirTunesActivity.albumName = null;
        AirTunesActivity.artistName = null;
        AirTunesActivity.albumArt = null;
        AirTunesActivity.albumArtBytes = null;
    }

    public static void setAlbumName(String albumName) {
        try {

            // The field is written before the message, so the handler's updateTrackInfo reads the
            // new name.
            AirTunesActivity.albumName = albumName;
            // Read once into a local, since the UI thread may clear instance at any moment.
            AirTunesActivity activity = instance;
            if (activity != null) {
                Message msg = Message.obtain(activity.handler,
                        1);
                sendMessageAndWait(activity.handler, msg);
            }

        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    public static void setAlbumArt(byte[] albumArt) {
        try {

            // Null or empty art is ignored, leaving the previous cover in place.
            if (albumArt == null || albumArt.length == 0) {
                return;
            }

            // The same bytes sent again skip decoding and redraw.
            if (Arrays.equals(albumArt, albumArtBytes)) {
                return;
            }

            // Bytes and bitmap are stored together so the comparison above matches what is shown.
            AirTunesActivity.albumArtBytes = albumArt;
            AirTunesActivity.albumArt =
                    BitmapFactory.decodeByteArray(albumArt,0,albumArt.length);

            AirTunesActivity activity = instance;
            if (activity != null) {
                Message msg = Message.obtain(activity.handler,
                        2);
                sendMessageAndWait(activity.handler, msg);
            }

        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    public static void setArtistName(String artistName) {
        try {

            // Same path as setAlbumName: store, then message 1 redraws all three text fields.
            AirTunesActivity.artistName = artistName;
            AirTunesActivity activity = instance;
            if (activity != null) {
                Message msg = Message.obtain(activity.handler,
                        1);
                sendMessageAndWait(activity.handler, msg);
            }

        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    public static void setTrackName(String trackName) {
        try {

            AirTunesActivity.trackName = trackName;
            // A non-empty track name opens the screen if none is showing; launchActivity can block
            // this caller for up to three 7000 ms waits.
            if (!TextUtils.isEmpty(trackName)) {
                launchActivity();
            }

            AirTunesActivity activity = instance;
            if (activity != null) {
                Message msg = Message.obtain(activity.handler,
                        1);
                sendMessageAndWait(activity.handler, msg);
            }

        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }
    }

    /**
     * Runs msg inline when already on the handler's thread, otherwise posts it. If msg.obj is set,
     * the caller holds it as a monitor while posting and waits up to 7000 ms for handleMessage's
     * notifyAll; holding the monitor before sending keeps that notify from arriving before the
     * wait starts. Messages built by the setters carry no obj, so they are only posted.
     */
    private static void sendMessageAndWait(Handler handler,
            Message msg) throws InterruptedException {

        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(msg);
        } else {
            Object mutex = msg.obj;
            if (mutex != null) {
                synchronized (mutex) {
                    handler.sendMessage(msg);
                    msg.obj.wait(7000);
                }
            } else {
                handler.sendMessage(msg);
            }
        }
    }

    private void bindViews() {

        rootView = findViewById(R.id.root);

		trackNameView = (TextView) findViewById(R.id.trackname);
		albumNameView = (TextView) findViewById(R.id.albumname);
		artistNameView = (TextView) findViewById(R.id.artistname);
		albumImageView = (ImageView) findViewById(R.id.album);
		
		currentTimeView = (TextView)findViewById(R.id.currenttime);
		totalTimeView = (TextView)findViewById(R.id.totaltime);
		progressBar = (ProgressBar)findViewById(android.R.id.progress);

		fpsView = (TextView)findViewById(R.id.fps);
		// The fps setting is read once here, so a change shows only on a newly created screen.
		fpsEnabled = VeldeRexAppImpl.getInstance().getSettings().isShowFps();
		if (fpsView != null && fpsEnabled) {
			fpsView.setVisibility(View.VISIBLE);
		}
        applyInsetsPadding(this);

        // The screen starts with the system bars hidden.
        ViewUtils.setSystemUiVisible(rootView, false);

        setupSystemUiListener();

    }

    /**
     * When the settings hide the player UI, launchActivity opens no screen.
     */
    private static boolean isAirTunesUiHidden() {
        return VeldeRexAppImpl.getInstance().getSettings().isAirTunesHideUi();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupSystemUiListener() {
        try {
            // Without system UI flag support no listener is installed, so the delayed re-hide
            // below never gets posted.
            if (!ViewUtils.supportsSystemUi) {
                return;
            }
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int flags) {
                    try {
                        // XOR of old and new flags gives the changed bits; the branch fires only
                        // when the hide-navigation bit changed and is now clear, e.g. it flips
                        // from set to cleared when the user reveals the bars.
                        int mask = lastSystemUiVisibility ^ flags;
                        lastSystemUiVisibility = flags;
                        // navigation became visible again: hide the controls later
                        if ((mask & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                                (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                            // After 3000 ms the bars are hidden again.
                            handler.postDelayed(hideControlsRunnable, 3000);
                        }
                    } catch (Throwable ignore) {
                    }
                }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * A single runnable object is posted here, and onDestroy's removeCallbacksAndMessages removes
     * it.
     */
    private Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(rootView, false);
        }
    };

    private static void launchActivity() {

        try {

            synchronized (lock) {

                // Hidden UI, or a live screen that is not finishing, means there is nothing to
                // start.
                if (isAirTunesUiHidden()) {
                    return;
                }

                if (instance != null && !instance.isFinishing())  {
                    return;
                }

                // A finishing screen is dropped so the loop below starts a fresh one.
                instance = null;

                // try to start activity
                int retryCount = 3;
                // Up to three starts. lock.wait releases the monitor so onCreate can publish
                // instance and notify, which ends the loop early; a timeout or interrupt just
                // tries again.
                while (instance == null && retryCount-- > 0) {
                    Application app = VeldeRexAppImpl.getInstance();
                    Intent intent = new Intent(app, AirTunesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(intent);

                    try {
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d("AirTunesActivity", "", e);
                    }
                }

                // After three unanswered waits the metadata stays stored, but no screen shows it.
                if (instance == null) {
                    Log.e("AirTunesActivity", "Failed to initialize " +
                            "AirTunesActivity");
                }
            }

        } catch (Throwable e) {
            Log.e("AirTunesActivity", "", e);
        }

    }

	private static class ActivityHandler extends Handler {

        /**
         * Weak so posted messages do not keep a destroyed screen alive.
         */
        private final WeakReference<AirTunesActivity> activityRef;
		
		ActivityHandler(AirTunesActivity activity)	{
			activityRef = new WeakReference<AirTunesActivity>(activity);
		}
		
        @Override
        public void handleMessage(Message msg) {

            AirTunesActivity activity = activityRef.get();
            Object mutex = msg.obj;

            try {

                // Messages for a screen that has been replaced or cleared are dropped.
                if (activity != null && activity == instance) {

                    switch (msg.what) {
                        case 1:
                            activity.updateTrackInfo();
                            break;
                        case 2:
                            activity.updateAlbumArt();
                            break;
                        case 3:
                            activity.updateTimeDisplay();
                            break;
                        default:
                            break;
                    }
                }

            } catch (Throwable e) {
                Log.e("AirTunesActivity", "", e);
            }

            // Waiters in sendMessageAndWait are woken even when the update failed or was dropped.
            if (mutex != null) {
                synchronized (mutex) {
                    mutex.notifyAll();
                }
            }

        }
    }
}
