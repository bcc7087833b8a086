/*
 * Shows the video of a mirroring session in a full-screen activity, with the current instance held
 * in the static activeInstance. Static entry points start, restart or finish that instance for a
 * given session id. launchActivity starts the activity and waits on lock until onCreate publishes
 * itself and notifies. Video layout changes are copied into fields and applied on the UI thread by
 * MessageHandler, using the renderer chosen in setupPlayer. That renderer reports its surface
 * through SurfaceListener, and the surface is handed to AirPlayServer for the session.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velderex.receiver.R;

import java.lang.ref.WeakReference;

import render.SurfaceListener;
import render.SurfaceViewRenderer;
import render.TextureViewRenderer;
import render.VideoRenderer;
import airplay.AirPlayServer;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;

public class AirMirrorActivity extends BaseActivity
        implements SurfaceListener {

    private static final String TAG = "AirMirrorActivity";
    /**
     * The instance that static calls act on. Every write happens under lock; it is volatile
     * because finishSession, postVideoLayout and MessageHandler read it without the lock.
     */
    private static volatile AirMirrorActivity activeInstance;

    /**
     * Monitor for changes to activeInstance: launchActivity waits on it, and onCreate and
     * onDestroy notify it.
     */
    private static final Object lock = new Object();

    /**
     * Created along with the activity, so it runs messages on the activity's main looper.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Read from the intent in onCreate. Static calls compare it with their own id and ignore calls
     * for any other session.
     */
    private long sessionId;
    /**
     * Last layout from postVideoLayout. It is written on the caller's thread and read on the UI
     * thread when message 1 runs.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    private int videoFlags;
    private VideoRenderer playerView;
    private TextView fpsView;
    private View maskView;
    private View surfaceView;
    private VeldeRexAppConfig appSettings;

    /**
     * Stays true until onVideoStarted. After that, a recreated surface also restarts video in
     * onSurfaceAvailable.
     */
    private boolean surfaceNew = true;
    /**
     * Last system UI visibility flags seen, kept so the listener can tell which flags changed.
     */
    private int systemUiFlags = 0;
    /**
     * Hides the system bars again; it is posted 3000 ms after the navigation bar reappears.
     */
    private Runnable hideMaskRunnable = new Runnable() {
        @Override
        public void run() {
            ViewUtils.setSystemUiVisible(surfaceView, false);
        }
    };

    /**
     * Finishes the current instance under lock and forgets it; any error is logged, not thrown.
     */
    private static void finishInstance() {
        try {
            synchronized(lock) {
                if (activeInstance != null) {
                    activeInstance.finish();
                    // Clearing the field at once makes MessageHandler drop queued work for this
                    // instance, and session-id checks stop finding it.
                    activeInstance = null;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Only the instance showing this session is finished, so a stale id leaves a newer session
     * running.
     */
    public static void finishSession(long sessionId) {
        AirMirrorActivity a = activeInstance;
        if (a != null && a.sessionId == sessionId) {
            finishInstance();
        }
    }

    /**
     * Tears the old instance down first, so launchActivity does not return early on the old one.
     */
    public static void restartSession(long sessionId) {
        finishInstance();
        launchActivity(sessionId);
    }

    /**
     * Layouts for another session, or arriving with no instance, are dropped.
     */
    public static void postVideoLayout(long sessionId, int videoWidth, int videoHeight,
        int videoRotation, int videoFlags) {
        try {
            AirMirrorActivity a = activeInstance;
            if (a != null && a.sessionId == sessionId) {
                a.videoWidth = videoWidth;
                a.videoHeight = videoHeight;
                a.videoRotation = videoRotation;
                a.videoFlags = videoFlags;
                // What 1 selects applyVideoLayout. obj stays null, so sendMessageAndWait posts
                // without blocking unless it is already on the UI thread.
                final Message message = Message.obtain(a.handler, 1);
                sendMessageAndWait(a.handler, message);
            }
        } catch (Throwable e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * On the handler's own looper the message runs inline, because waiting there would block the
     * thread that must handle it. With a non-null obj, the caller posts while holding obj's
     * monitor and waits up to 7000 ms. handleMessage needs that monitor to call notifyAll, so the
     * notify cannot come before the wait begins.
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

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
    private void setupPlayer() {
        final VideoRenderer videoView;
        final SurfaceViewRenderer sv;
        final TextureViewRenderer tv;

        // A TextureViewRenderer is used when settings ask for it, or when rotation is on and the
        // server reports surface support for this session. Otherwise a SurfaceViewRenderer is
        // used.
        if (appSettings.isUseTextureView() || (appSettings.isSupportRotation() && AirPlayServer.supportsSurface(sessionId))) {
            tv = new TextureViewRenderer(this);
            this.surfaceView = tv;
            videoView = tv;
            tv.setSurfaceListener(this);
        } else {
            sv = new SurfaceViewRenderer(this);
            this.surfaceView = sv;
            videoView = sv;
            sv.setSurfaceListener(this);
        }
        playerView = videoView;
        RelativeLayout relativeLayout = findViewById(R.id.root);
        this.maskView = relativeLayout.findViewById(R.id.mask);
        this.fpsView = relativeLayout.findViewById(R.id.fps);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Index 0 places the video below the mask and fps views already in the layout.
        relativeLayout.addView(this.surfaceView, 0, params);

        BaseActivity.applyInsets(this);

        ViewUtils.setSystemUiVisible(this.surfaceView, false);
        registerUiVisibilityListener();
        if (fpsView != null && appSettings.isShowFps()) {
            fpsView.setVisibility(View.VISIBLE);

            // updateFpsText re-posts message 2 every 1000 ms, so this first post starts a refresh
            // loop that runs once a second.
            final Message message = Message.obtain(handler, 2);
            handler.sendMessageDelayed(message, 1000);
        }
        scheduleTrialCheck();
    }

    /**
     * A width or height of zero or less skips the resize but still updates the mask.
     */
    private void applyVideoLayout(int w, int h, int rotation, int flags) {
        if (w > 0 && h > 0) {
            playerView.setVideoSize(w, h, rotation);
        }

        final View maskView = this.maskView;
        if (maskView != null) {
            // Bit 64 controls the mask: flags 65 has it set, so the mask shows; flags 1 does not,
            // so the mask is gone.
            final boolean showMask = ((flags & 64) == 64);
            maskView.setVisibility(showMask ? View.VISIBLE : View.GONE);
        }
    }

    private void updateFpsText() {
        // A null status is shown as empty text.
        String text = AirPlayServer.getStatusText(true, true);
        if (text == null)
            text = "";
        fpsView.setText(text);

        // The loop ends once MessageHandler drops messages for an instance that is no longer
        // active, because this method then stops running.
        final Message message = Message.obtain(handler, 2);
        handler.sendMessageDelayed(message, 1000);
    }

    private static class MessageHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a destroyed activity in memory.
         */
        private final WeakReference<AirMirrorActivity> activityRef;

        MessageHandler(AirMirrorActivity activity) {
            activityRef = new WeakReference<AirMirrorActivity>(activity);
        }

        public void handleMessage(Message msg) {
            final AirMirrorActivity a = activityRef.get();
            final Object o = msg.obj;

            // Messages for a collected or replaced instance are skipped. Waiters on obj are still
            // woken, so sendMessageAndWait does not sit out its full timeout.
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
                case 1:
                    a.applyVideoLayout(a.videoWidth, a.videoHeight, a.videoRotation, a.videoFlags);
                    break;

                case 2:
                    a.updateFpsText();
                    break;
                }
            } catch (Throwable th) {
                Log.e(TAG, "", th);
            }

            // The notify comes after the work, so a waiting caller resumes only once the action
            // has run, even if it threw.
            if (o != null) {
                synchronized(o) {
                    o.notifyAll();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void registerUiVisibilityListener() {
        try {
            // Does nothing where ViewUtils reports no system UI support; errors are swallowed.
            if (!ViewUtils.supportsSystemUi)
                return;
            surfaceView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    public void onSystemUiVisibilityChange(int flags) {
                        try {
                            // XOR yields the flags that changed. The hide runnable is posted only
                            // when hide-navigation went from set to clear, that is, when the bars
                            // just reappeared.
                            int diff = systemUiFlags ^ flags;
                            systemUiFlags = flags;
                            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 &&
                                (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                                handler.postDelayed(hideMaskRunnable, 3000);
                            }
                        } catch (Throwable th) {}
                    }
                });
        } catch (Throwable th) {}
    }

    /**
     * Starts the activity and blocks the caller until onCreate publishes the instance. If a live
     * instance exists it returns at once, even when that instance belongs to another session.
     * lock.wait releases the lock so onCreate can take it and notify.
     */
    private static void launchActivity(long sessionId) {
        try {
            synchronized(lock) {
                if (activeInstance != null && !activeInstance.isFinishing())
                    return;

                activeInstance = null;
                // numRetry-- tests before it decrements: attempts run while it reads 3, 2 and 1,
                // and the loop stops when it reads 0.
                int numRetry = 3;
                for (;;) {
                    if (activeInstance != null)
                        break;
                    if (numRetry-- <= 0)
                        break;
                    
                    final Application app = VeldeRexAppImpl.getInstance();
                    final Intent i = new Intent(app, AirMirrorActivity.class);
                    i.putExtra("session_id", sessionId);
                    // NEW_TASK is required when starting an activity from an application context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    app.startActivity(i);
                    try {
                        lock.wait(7000);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "", e);
                    }
                }

                // If every attempt timed out without an instance, the server is stopped.
                if (activeInstance == null) {
                    Log.e(TAG, "Failed to initialize AirMirrorActivity");
                    AirPlayServer.stop(false, false, true);
                }
            }
        } catch (Throwable th) {
            Log.e(TAG, "", th);
        }
    }

    @Override
    protected void onExitConfirmed() {
        // Only the active instance stops the server, so an exit from a replaced instance leaves
        // the newer session running.
        if (activeInstance == this) {
            AirPlayServer.stop(false, false, true);
        }
    }
    @Override
    protected void onLicenseExpired() {
        AirPlayServer.stop(false, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setBackgroundDrawable(null);

        // The id is 0 when the extra is missing.
        sessionId = getIntent().getLongExtra("session_id", 0);
        appSettings = ((VeldeRexAppImpl)getApplication()).getSettings();
        setContentView(R.layout.airmirror_player);
        setupPlayer();
        // The instance is published only after its views exist, and then launchActivity's wait is
        // woken.
        synchronized(lock) {
            activeInstance = this;
            lock.notifyAll();
        }
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        synchronized(lock) {
            // Clears the field only if it still points here, so a late onDestroy of an old
            // instance keeps its replacement.
            if (activeInstance == this) {
                activeInstance = null;
                lock.notifyAll();
            }
        }
    }
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // On OEM devices, leaving the screen stops the server unless the invoke handler reports an
        // image or video is being shown.
        if (OemDeviceConfig.isOemDevice() && activeInstance == this) {
            final AirPlayReceiverInvokeHandler invokeHandler =
                    (AirPlayReceiverInvokeHandler) AirPlayServer.invokeHandler;
            if (invokeHandler != null) {
                if (!invokeHandler.hasImageOrVideo()) {
                    AirPlayServer.stop(false, false, true);
                }
            }
        }
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        // Each new surface is handed to the server. After video has started once, a recreated
        // surface also restarts video for the session.
        AirPlayServer.setSurface(sessionId, surface);
        if (!surfaceNew) {
            AirPlayServer.startVideo(sessionId);
        }
    }
    @Override
    public void onVideoStarted() {
        surfaceNew = false;
    }


}
