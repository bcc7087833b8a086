/*
 * Shows images pushed during a session in a full-screen activity, with the current instance held
 * in the static activeInstance. showImageFile opens or reuses that instance, then passes a file
 * URL to the UI thread through MessageHandler and waits until the load has begun. Universal Image
 * Loader loads the image while a progress bar is shown. resetImage clears the picture and arms a
 * 7000 ms timer whose ACTION_CLOSE message finishes the activity. A later showImageFile that
 * reuses the instance cancels that timer. Instance changes happen under lock, and openSession
 * waits on it until onCreate publishes the new instance.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velderex.receiver.R;

import java.lang.ref.WeakReference;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import airplay.AirPlayServer;
import app.meltavo.AppComponent;
import app.meltavo.ViewUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class AirPlayImageActivity extends BaseActivity {

    private static final String TAG = "AirPlayImageActivity";
    /**
     * The instance that static calls act on. Every write happens under lock; it is volatile
     * because static methods and MessageHandler read it without the lock.
     */
    private static volatile AirPlayImageActivity activeInstance;

    /**
     * Monitor for activeInstance changes; it also serializes resetCloseTimer.
     */
    private static final Object lock = new Object();
    /**
     * Created along with the activity, so it runs on the main looper. It carries load, clear and
     * close messages.
     */
    private final Handler handler = new MessageHandler(this);

    private long sessionId;

    private ImageView imageView;
    private View rootView;
    private ImageLoader imageLoader;
    private ProgressBar progressBar;
    private DisplayImageOptions displayOptions;

    /**
     * Last system UI flags seen, compared with new flags to find the ones that changed.
     */
    private int systemUiFlags = 0;
    /**
     * Posted 3000 ms after the navigation bar reappears, to hide the system bars again.
     */
    private Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(imageView, false);
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void registerUiVisibilityListener() {
        try {
            // Does nothing where ViewUtils reports no system UI support; errors are swallowed.
            if (!ViewUtils.supportsSystemUi)
                return;
            imageView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int flags) {
                        try {
                            // XOR yields the changed flags. The hide runnable is posted only when
                            // hide-navigation went from set to clear.
                            int diff = systemUiFlags ^ flags;
                            systemUiFlags = flags;
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                                (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                handler.postDelayed(hideSystemUiRunnable, 3000);
                            }
                        } catch (Throwable th) {}
                    }
                });
        } catch (Throwable th) {}
    }

    /**
     * Reuses a live instance, or starts one and waits for it. Starting makes up to 3 attempts, and
     * each waits up to 7000 ms on lock for onCreate to notify. A failed start is only logged.
     */
    private static void openSession(long sessionId) {
        try {
            synchronized(lock) {
                if (activeInstance == null || activeInstance.isFinishing()) {
                    activeInstance = null;
                    // numRetry-- tests before it decrements, giving attempts at 3, 2 and 1 and
                    // stopping at 0.
                    int numRetry = 3;
                    for (;;) {
                        if (activeInstance != null)
                            break;
                        if (numRetry-- <= 0)
                            break;
        
                        final Application app = VeldeRexAppImpl.getInstance();
                        final Intent i = new Intent(app, AirPlayImageActivity.class);
                        i.putExtra("session_id", sessionId);
                        // NEW_TASK is required when starting from an application context.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(i);
                        try {
                            lock.wait(7000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, "", e);
                        }
                    }

                    if (activeInstance == null) {
                        Log.e(TAG, "Failed to initialize AirPlayImageActivity");
                    }
                } else {
                    // Taking the new id lets closeSession, dismissSession and resetImage match the
                    // current session. Cancelling the timer stops a pending close from ending the
                    // reused screen.
                    activeInstance.sessionId = sessionId;
                    activeInstance.resetCloseTimer(true);
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    /**
     * Finishes and forgets the current instance under lock, whatever session it shows; errors are
     * logged.
     */
    private static void closeActivity() {
        try {
            synchronized(lock) {
                if (activeInstance != null) {
                    activeInstance.finish();
                    activeInstance = null;
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    /**
     * Always removes any pending ACTION_CLOSE first. With onlyCancel false it schedules a new one
     * 7000 ms later, so repeated clears restart the countdown instead of stacking it.
     */
    private void resetCloseTimer(boolean onlyCancel) {
        synchronized(lock) {
            handler.removeMessages(ACTION_CLOSE);
            if (!onlyCancel) {
                Message m = handler.obtainMessage(ACTION_CLOSE);
                handler.sendMessageDelayed(m, 7000);
            }
        }
    }

    /**
     * Only an instance showing this session is closed.
     */
    public static void closeSession(long sessionId) {
        try {
            final AirPlayImageActivity a = activeInstance;
            if (a != null && a.sessionId == sessionId) {
                closeActivity();
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }
    public static void keepSessionAlive(long sessionId) {
    }
    /**
     * The caller blocks until the load has started on the UI thread, for up to 7000 ms.
     */
    public static void showImageFile(long sessionId, String imageFilePath) {
        try {
            openSession(sessionId);
            // Read after openSession, which may have just set it; it is null if the start failed.
            final AirPlayImageActivity a = activeInstance;
            if (a != null) {
                final Message m = Message.obtain(
                    a.handler, AirPlayImageActivity.ACTION_LOAD);
                m.obj = new String("file://" + imageFilePath);
                sendMessageAndWait(a.handler, m);
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }
    /**
     * For a matching id this does the same as closeSession.
     */
    public static void dismissSession(long sessionId) {
        try {
            final AirPlayImageActivity a = activeInstance;
            if (a != null && a.sessionId == sessionId) {
                closeActivity();
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }
    public static void idleSession(long sessionId) {
    }
    public static void resetImage(long sessionId) {
        try {
            final AirPlayImageActivity a = activeInstance;
            if (a != null && a.sessionId == sessionId) {
                final Message m = Message.obtain(
                    a.handler, AirPlayImageActivity.ACTION_CLEAR);
                // A fresh object used only as the monitor to wait on until the clear has run.
                m.obj = new Object();
                sendMessageAndWait(a.handler, m);
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    /**
     * Runs the message inline when already on the handler's looper, since waiting there would
     * block the thread that must handle it. Otherwise, with a non-null obj, it posts while holding
     * obj's monitor and waits up to 7000 ms for handleMessage's notifyAll. Holding the monitor
     * means the notify cannot be missed.
     */
    private static void sendMessageAndWait(Handler handler, Message message) throws InterruptedException {
        if (Looper.myLooper() == handler.getLooper()) {
            handler.dispatchMessage(message); // execute immediately
        } else {
            if (message.obj != null) {
                synchronized (message.obj) {
                    handler.sendMessage(message);
                    message.obj.wait(7000); // Number of milliseconds
                }
            } else {
                handler.sendMessage(message);
            }
        }
    }

    private void initViews() {
        this.rootView = findViewById(R.id.root);
        this.imageView = (ImageView) rootView.findViewById(R.id.image);
        this.progressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);

        // The cast requires the application class to implement AppComponent.
        this.imageLoader = ((AppComponent)getApplication()).getImageLoader();
        // RGB_565 uses 2 bytes per pixel instead of 4, and IN_SAMPLE_INT downsamples by
        // whole-number factors. Both cut the memory a large image needs.
        this.displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(300))
                .build();

        registerUiVisibilityListener();
        ViewUtils.setSystemUiVisible(imageView, false);
        BaseActivity.applyInsets(this);
    }
    /**
     * A second call adds nothing: finish is skipped when already finishing. The field is cleared,
     * and waiters woken, only while this is still the active instance.
     */
    private void finishActivity() {
        synchronized(lock) {
            if (!isFinishing()) {
                finish();
            }
            if (activeInstance == this) {
                activeInstance = null;
                lock.notifyAll();
            }
        }
    }
    private void loadImage(String imageUrl) {
        final ProgressBar progressBar = this.progressBar;
        final ImageLoader imageLoader = this.imageLoader;

        AirPlayServer.notifyImageShown(0, 0, false);
        // displayImage returns before the image is ready. The listener shows the progress bar when
        // loading starts and hides it on success or failure.
        imageLoader.displayImage(
            imageUrl, this.imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failure) {
                    String message = null;
                    switch (failure.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    // On failure the view shows the error drawable from displayOptions, and the
                    // toast adds the reason.
                    Toast.makeText(AirPlayImageActivity.this, message, 
                                    Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
    }

    /**
     * An emptied view starts the 7000 ms close countdown.
     */
    private void clearImage() {
        this.imageView.setImageBitmap(null);
        resetCloseTimer(false);
    }

    /**
     * Values of Message.what handled by MessageHandler. ACTION_LOAD carries the image URL in obj.
     */
    private static final int ACTION_CLOSE = 3;
    private static final int ACTION_CLEAR = 2;
    private static final int ACTION_LOAD = 1;

    private static class MessageHandler extends Handler {
        /**
         * Held weakly so queued messages, including a pending close, do not keep a destroyed
         * activity alive.
         */
        private final WeakReference<AirPlayImageActivity> activityRef;

        MessageHandler(AirPlayImageActivity activity) {
            activityRef = new WeakReference<AirPlayImageActivity>(activity);
        }

        public void handleMessage(Message msg) {
            final AirPlayImageActivity a = activityRef.get();
            final Object o = msg.obj;

            // Messages for a collected or replaced instance are skipped, but waiters on obj are
            // still woken so they do not wait out the full timeout.
            if (a == null || a != activeInstance) {
                if (o != null) {
                    synchronized(o) {
                        o.notifyAll();
                    }
                }
                return;
            }

            try {
                switch(msg.what) {
                case ACTION_CLOSE:
                    a.finishActivity();
                    break;

                case ACTION_CLEAR:
                    a.clearImage();
                    break;

                case ACTION_LOAD:
                    a.loadImage((String)o);
                    break;
                }
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }

            // The notify comes after the action, so the caller resumes only once the action has
            // run or thrown.
            if (o != null) {
                synchronized(o) {
                    o.notifyAll();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = window.getAttributes();
        // Turns off the button backlight while the image is shown.
        attrs.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
        window.setBackgroundDrawable(null);

        // The id is 0 when the extra is missing.
        sessionId = getIntent().getLongExtra("session_id", 0);
        setContentView(R.layout.airplay_image_player);
        initViews();
        // The instance is published after initViews, then openSession's wait is woken.
        synchronized(lock) {
            activeInstance = this;
            lock.notifyAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static instance if it is still this one. Removing all messages then cancels
        // any pending close.
        finishActivity();
        handler.removeCallbacksAndMessages(null);
    }
}
