/*
 * Plays media pushed by AirPlay sessions or a DLNA renderer in a single full-screen ExoPlayer
 * activity. Static entry points called from other threads read the one registered `instance`, wrap
 * the command in a Message and post it to that activity's MessageHandler, blocking on a
 * per-message signal object until the handler notifies it or 7 s pass. The handler runs the
 * matching private method on the activity's looper; that method drives the SimpleExoPlayer and
 * reports state, duration and position to MediaRendererService or AirPlayServer, chosen by
 * `dmrMode`. The static `instance` and `lock` tie it together: onCreate registers and notifies,
 * `ensureActivity` starts the activity and waits for that, and `finishActivity` or
 * `releaseAndFinish` unregister it. The player is built and released along the lifecycle split at
 * API 23, saving its position so a rebuilt player resumes where it stopped.
 */
package com.velderex.receiver.app;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import airplay.AirPlayServer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;

import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import com.google.android.exoplayer2.ui.PlayerView;
import com.velderex.receiver.R;

import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.OemDeviceConfig;
import app.meltavo.ViewUtils;

import media.dlna.MediaRendererService;

import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.source.dash.DashMediaSource;

public class ExoPlayerActivity extends BaseActivity implements AudioCapabilitiesReceiver.Listener, PlaybackPreparer, AudioManager.OnAudioFocusChangeListener
{
    private static final String TAG = "ExoPlayerActivity";

    /**
     * Cookie manager shared by all instances, set when the class loads to accept every cookie.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static
    {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Message codes handled by MessageHandler; they only need to be distinct, and MSG_SET_POSITION
     * is 4 while MSG_SET_VOLUME is 5 despite the declaration order.
     */
    private static final int MSG_START_MEDIA = 1;
    private static final int MSG_SET_PLAY_STATE = 2;
    private static final int MSG_STOP_PLAYBACK = 3;
    private static final int MSG_SET_VOLUME = 5;
    private static final int MSG_SET_POSITION = 4;
    private static final int MSG_SET_MUTED = 6;
    private static final int MSG_UPDATE_PROGRESS = 7;
    private static final int MSG_AUTO_FINISH = 8;

    /**
     * The one activity that accepts commands. It is volatile so static callers on other threads
     * can read it without the lock; every write happens inside synchronized (lock) so it can be
     * paired with notifyAll.
     */
    private static volatile ExoPlayerActivity instance;
    /**
     * Player volume kept across activity instances. setVolume stores a 0–100 level divided by 100
     * (75 → 0.75), while setGlobalVolume stores its argument unchanged.
     */
    private static float volume = 1.0f;
    /**
     * Forces the player volume to 0 without touching volume, so unmuting restores the earlier
     * level.
     */
    private static boolean isMuted;
    /**
     * Guards instance and is the monitor ensureActivity waits on; onCreate and releaseAndFinish
     * notify it.
     */
    private static final Object lock = new Object();

    /**
     * Runs commands on the looper of the thread that constructs the activity. It holds the
     * activity weakly so queued messages don't keep a destroyed activity reachable.
     */
    private static class MessageHandler extends Handler
    {
        private final WeakReference<ExoPlayerActivity> activityRef;

        MessageHandler(ExoPlayerActivity a)
        {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void handleMessage(Message msg)
        {
            final ExoPlayerActivity a = activityRef.get();
            final Object signalObj = msg.obj;
            // Messages for a collected or replaced activity are dropped, but the sender is still
            // woken so it doesn't sit out its full 7 s timeout.
            if(a == null || a != instance)
            {
                if (null != signalObj)
                {
                    synchronized (signalObj)
                    {
                        signalObj.notifyAll();
                    } //synchronized
                }
                return;
            } //if

            // Failures are only logged, so the notify below always runs and the sender is
            // released.
            try
            {
                switch(msg.what)
                {
                    case MSG_AUTO_FINISH:
                        a.finish();
                        break;
                    case MSG_START_MEDIA:
                        // The payload type tells AirPlay starts from DLNA starts; any other object
                        // is ignored.
                        if( signalObj instanceof AirplayRequest )
                            a.loadAirplayRequest((AirplayRequest)signalObj);
                        else if( signalObj instanceof MediaRendererService.PlaybackRequest )
                            a.loadMediaItem((MediaRendererService.PlaybackRequest)signalObj);
                        break;
                    case MSG_SET_PLAY_STATE:
                        // Only arg1 == 1 resumes; every other value pauses, including any state
                        // passed to setSessionPlayState other than 1.
                        if( msg.arg1 == 1 )
                            a.resumePlayer();
                        else
                            a.pausePlayer();
                        break;
                    case MSG_SET_POSITION:
                        a.seekToSeconds(msg.arg1);
                        break;
                    case MSG_STOP_PLAYBACK:
                        a.stopPlayer();
                        break;
                    case MSG_UPDATE_PROGRESS:
                        a.reportProgress();
                        break;
                    case MSG_SET_VOLUME:
                        a.applyVolume();
                        break;
                    case MSG_SET_MUTED:
                        a.applyMuteState();
                        break;
                } //switch
            }
            catch(Throwable t)
            {
                Log.e(TAG, "", t);
            } //try

            // Wakes the thread blocked in sendMessageAndWait. That thread holds this monitor from
            // before sendMessage until wait releases it, so this block can't run before the sender
            // is waiting and the notify is never lost.
            if (null != signalObj)
            {
                synchronized (signalObj)
                {
                    signalObj.notifyAll();
                } //synchronized
            } //if
        } //handleMessage
    } //MessageHandler

    /**
     * Built in the field initializer, so it is bound to the looper of the thread constructing the
     * activity.
     */
    private final Handler handler = new MessageHandler(this);

    private static class AirplayRequest
    {
        public String url;

        /**
         * Start point as a fraction of the duration, not seconds. It becomes seekFraction, and
         * only values strictly between 0 and 1 cause a seek.
         */
        public float position;

        public String title;

        public String artist;
    } //AirplayRequest

    /**
     * Comes from the intent's "session_id" extra; DLNA starts pass 0. Session commands compare
     * against it, and AirPlay notifications carry it.
     */
    private long sessionId;
    /**
     * Selects whether reports go to MediaRendererService or to AirPlayServer. It also makes a new
     * player start paused instead of auto-playing.
     */
    private boolean dmrMode;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private MediaSource mediaSource;
    private DefaultTrackSelector.Parameters trackParameters;
    private DefaultTrackSelector trackSelector;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private int playbackState = -1;  // 0 playing, 1 paused, 2 loading, 3 stopped
    private VeldeRexAppConfig settings;

    /**
     * Position saved by saveState when the player is released. initPlayer restores it after a
     * rebuild, and resetStartPosition clears it.
     */
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;

    private AudioManager audioManager;
    private boolean hasAudioFocus;
    /**
     * Set when a focus loss paused playback, so a later focus gain may resume even though
     * playbackState now says paused.
     */
    private boolean pausedForFocus;
    /**
     * Pending AirPlay start fraction; cleared once applied and by any explicit seek.
     */
    private float seekFraction;
    /**
     * Last loaded URI. It outlives the player so initPlayer can prepare it again after a rebuild.
     */
    private String mediaUri;

    /**
     * Only errors and state changes are acted on; the other callbacks are empty.
     */
    private class PlayerEventListener implements Player.EventListener
    {
        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason)
        {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
        {

        }

        @Override
        public void onLoadingChanged(boolean isLoading)
        {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error)
        {
            // Events from a player whose activity is no longer the registered instance are
            // ignored.
            if(instance != ExoPlayerActivity.this)
                return;

            // An error is reported as stopped and the activity finishes 7 s later unless that is
            // cancelled.
            setPlaybackState(3, false);
            scheduleIdleFinish(false);
        }

        @Override
        public void onPositionDiscontinuity(int reason)
        {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters p)
        {

        }

        @Override
        public void onRepeatModeChanged(int mode)
        {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int state)
        {
            if(instance != ExoPlayerActivity.this)
                return;

            if(state == Player.STATE_READY)
            {
                // Prepared: the duration is known, so report it and apply a pending start fraction.
                applySeekFraction();
                // READY also fires again after seeks and buffering. The duration is reported each
                // time, but applySeekFraction seeks only once because it clears the fraction.
                if (playWhenReady)
                    setPlaybackState(0, false);
                else
                    setPlaybackState(1, false);
            } //if
            else if (state == Player.STATE_ENDED)
            {
                // Natural end reports with completed set; the other stop paths pass false.
                setPlaybackState(3, true);
                // Finishes the activity 7 s later; a later ensureActivity that finds this live
                // instance cancels it.
                scheduleIdleFinish(false);
            } //else if
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying)
        {

        }

        @Override
        public void onSeekProcessed()
        {

        }
    } //PlayerEventListener

    /**
     * True from onCreate until finishActivity or releaseAndFinish clears the instance, whether or
     * not anything is playing.
     */
    public static boolean isActive()
    {
        boolean active;
        synchronized (lock)
        {
            active = (instance != null);
        }

        return active;
    } //isActive

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Keys go to PlayerView first so its controls can consume them; otherwise the activity
        // handles them.
        return (playerView != null && playerView.dispatchKeyEvent(event)) || super.dispatchKeyEvent(event);
    } //dispatchKeyEvent

    /**
     * Finishes only if the session id matches, so a different or newer session's close does
     * nothing.
     */
    public static void closeSession(long sid)
    {
        final ExoPlayerActivity activity = instance;
        if(activity == null || activity.sessionId != sid)
            return;

        finishActivity();
    } //closeSession

    @Override
    public void onAudioFocusChange(int focusChange)
    {

        try
        {
            Log.d(TAG, this + "@onAudioFocusChange: " + focusChange);
            // Focus events reaching a replaced activity are ignored.
            if(this != instance)
                return;

            // Focus changes act only while playing, and a gain also after a loss paused playback:
            // that pause is reported as paused like any other, so pausedForFocus remembers it.
            if(playbackState != 0 && !(pausedForFocus && focusChange == AudioManager.AUDIOFOCUS_GAIN))
                return;
            // Every change other than AUDIOFOCUS_GAIN pauses and sets the flag. Trace: while
            // playing, a transient loss sets pausedForFocus and pauses. The listener then reports
            // paused (state 1), and the following GAIN passes the check above, clears the flag and
            // resumes.
            pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_GAIN;

            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                if (player != null)
                    player.setPlayWhenReady(true);
            } //if
            else
            {
                if (player != null)
                    player.setPlayWhenReady(false);
            }
        } //try
        catch(Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //onAudioFocusChange

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate: " + this);
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream that playback uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Window window = getWindow();
        // requestFeature must come before setContentView, which is why the window is set up first.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        window.setAttributes(attrs);
        window.setBackgroundDrawable(null);

        // Requires the Application object to implement AppComponent, or this cast throws.
        settings = ((AppComponent)getApplication()).getSettings();
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        sessionId = getIntent().getLongExtra("session_id", 0);
        dmrMode = getIntent().getBooleanExtra("DMR_MODE", false);
        // A user setting chooses between a texture-view layout and the default one.
        setContentView(settings.isPlaybackTextureView() ? R.layout.exoplayer_movie_view_texture : R.layout.exoplayer_movie_view);
        initViews();
        // Registered only after the views exist; notifyAll wakes ensureActivity, which waits in
        // lock.wait for this.
        synchronized (lock)
        {
            instance = this;

            //notify pending threads
            lock.notifyAll();
        }
    } //onCreate

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart: " + this);
        super.onStart();

        // From API 24 the player lives from onStart to onStop, because a paused activity can still
        // be visible in multi-window mode; up to 23 it lives from onResume to onPause.
        if (Util.SDK_INT > 23)
        {
            initPlayer();
            if (playerView != null)
                playerView.onResume();
        }
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume: " + this);
        super.onResume();

        // On API 24+ this creates a player only if none exists when the activity resumes.
        if (Util.SDK_INT <= 23 || player == null)
        {
            initPlayer();
            if (playerView != null)
                playerView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause: " + this);
        super.onPause();

        if (Util.SDK_INT <= 23)
        {
            if (playerView != null)
                playerView.onPause();
            // releasePlayer saves the position first, so the next initPlayer resumes there.
            releasePlayer();
        }
    }

    @Override
    public void onStop()
    {
        Log.d(TAG, "onStop: " + this);
        super.onStop();

        if (Util.SDK_INT > 23)
        {
            if (playerView != null)
                playerView.onPause();
            releasePlayer();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy: " + this);
        super.onDestroy();

        // Keeps the current player volume for the next activity, unless muted (the player would
        // report 0) or a different instance is now registered.
        if(!isMuted && player != null && (instance == this || instance == null))
            volume = player.getVolume();

        if (null != audioCapabilitiesReceiver)
        {
            audioCapabilitiesReceiver.unregister();
        } //if

        // Drops queued commands, progress ticks and the idle finish. Senders whose messages are
        // dropped wait out their 7 s timeout.
        handler.removeCallbacksAndMessages(null);
        releaseAndFinish();
    } //onDestroy

    @Override
    public void preparePlayback()
    {
        // When PlayerView asks for preparation, only the duration report and the pending start
        // fraction are re-applied.
        applySeekFraction();
    } //preparePlayback

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities newAudioCapabilities)
    {
        // Only the registered activity with a live player rebuilds.
        if( null == player || instance != this )
            return;

        Log.d(TAG, "onAudioCapabilitiesChanged(), rebuild pipeline.");
        // The player is released, saving its position, and initPlayer is posted so it runs after
        // this callback returns; it rebuilds and re-prepares mediaUri at the saved position.
        releasePlayer();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                initPlayer();
            }
        });
    } //onAudioCapabilitiesChanged

    // Internal methods

    private void initViews()
    {
        playerView = (PlayerView) findViewById(R.id.player_view);

        // Some OEM devices run without the on-screen controller.
        if( OemDeviceConfig.hidesPlayerControls() )
            playerView.setUseController(false);

        playerView.requestFocus();
        // Default track parameters, built once and applied to every player this activity builds.
        trackParameters = new DefaultTrackSelector.ParametersBuilder().build();
        // Registered here and unregistered in onDestroy; capability changes trigger a player
        // rebuild.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

        ViewUtils.setSystemUiVisible(playerView, false);
        applyInsets(this);
    } //initViews

    private void initPlayer()
    {
        // The player is built only once per release; later calls reuse it and just re-prepare the
        // media.
        if (player == null)
        {
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            trackSelector.setParameters(trackParameters);
            player = new SimpleExoPlayer.Builder(this, renderersFactory).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            // DLNA playback starts paused until a play command arrives; AirPlay starts playing as
            // soon as it is ready.
            player.setPlayWhenReady(!dmrMode);
            player.setVolume(isMuted ? 0 : volume);
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
        } //if

        // A URI loaded before the player existed, or before a rebuild, is prepared here.
        if( null != mediaUri )
        {
            mediaSource = createMediaSource(Uri.parse(mediaUri));
            // The two true arguments reset the position and the player state, so nothing carries
            // over from the previous source.
            player.prepare(mediaSource, true, true);

            // Restores a saved position only when saveState recorded one above 0;
            // resetStartPosition then makes startPosition negative, so it is used once. Example:
            // released at 42000 ms, so the new player seeks to 42000 ms in the saved window.
            if (startPosition > 0)
            {
                player.setPlayWhenReady(startAutoPlay);
                player.seekTo(startWindow, startPosition);
                resetStartPosition();
            } //if
        } //if
    } //initPlayer

    private MediaSource createMediaSource(Uri uri)
    {
        return buildMediaSource(uri, null);
    } //createMediaSource

    public static boolean isSupportedUri(String url)
    {
        // Only DASH, SmoothStreaming and HLS count as supported. C.TYPE_OTHER is still built by
        // buildMediaSource.
        int type = Util.inferContentType(Uri.parse(url), null);
        // Example: a ".m3u8" URL infers TYPE_HLS and returns true, while a ".mp4" URL infers
        // TYPE_OTHER and returns false.
        return type == C.TYPE_DASH || type == C.TYPE_SS || type == C.TYPE_HLS;
    } //isSupportedUri

    private MediaSource buildMediaSource(Uri uri, String overrideExtension)
    {
        int type = Util.inferContentType(uri, overrideExtension);
        // A new user agent and HTTP factory are built for each source.
        String userAgent = Util.getUserAgent(this, "MeltaVo");
        // 30 s connect and read timeouts; the final true allows redirects between http and https.
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 30000, 30000, true);

        switch (type)
        {
            case C.TYPE_DASH:
                return new DashMediaSource.Factory(httpDataSourceFactory).createMediaSource(uri);

            case C.TYPE_SS:
                return new SsMediaSource.Factory(httpDataSourceFactory).createMediaSource(uri);

            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(httpDataSourceFactory)
                    .setPlaylistParserFactory(new DefaultHlsPlaylistParserFactory())
                    .createMediaSource(uri);

            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(httpDataSourceFactory).createMediaSource(uri);

            default:
                // Any other type (C.TYPE_RTSP) throws, and the caller's catch handles it.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    } //buildMediaSource

    private void resetStartPosition()
    {
        // Cleared values: autoplay on, no window, unset time. initPlayer only restores positions
        // above 0, so it skips these.
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    } //resetStartPosition

    private static void sendMessageAndWait(Handler handler, Message msg) throws InterruptedException
    {
        // On the handler's own thread the message is dispatched directly. Posting it and waiting
        // there would block the very looper that must process it, until the 7 s timeout.
        if(Looper.myLooper() == handler.getLooper())
        {
            handler.dispatchMessage(msg);
        } //if
        else
        {
            Object signalObj = msg.obj;
            if(signalObj != null)
            {
                // The monitor is taken before sending, so the handler's notifyAll can only run
                // once wait has released it.
                synchronized (signalObj)
                {
                    handler.sendMessage(msg);
                    // Returns on notify or after 7 s; the caller can't tell which, and the command
                    // may still run after a timeout.
                    msg.obj.wait(7000);
                } //synchronized
            } //if
            else
            {
                // Without a signal object the message is sent and the caller does not wait.
                handler.sendMessage(msg);
            } //else
        } //else
    } //sendMessageAndWait

    public static void pausePlayback()
    {
        try
        {
            // Every static command follows this pattern: read instance once, post a message with a
            // fresh signal object, and wait up to 7 s. Errors are only logged.
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_PLAY_STATE);
                msg.arg1 = 0;
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //pausePlayback

    public static void resumePlayback()
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_PLAY_STATE);
                msg.arg1 = 1;
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //resumePlayback

    public static void seekTo(float seconds)
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_POSITION);
                msg.obj = new Object();
                // Fractional seconds are truncated: 12.9 becomes 12.
                msg.arg1 = (int) seconds;
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //seekTo

    public static void setMuted(int muted)
    {
        try
        {
            // Stored before dispatch, so a player built later also starts muted or unmuted
            // accordingly.
            isMuted = muted == 1;

            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_MUTED);
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //setMuted

    public static void setVolume(float vol)
    {
        try
        {
            // Kept statically, so a player created later starts at this level.
            volume = vol / 100.0f;

            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_VOLUME);
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //setVolume

    public static void stopPlayback()
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_STOP_PLAYBACK);
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //stopPlayback

    // Static helpers
    public static void playMedia(MediaRendererService.PlaybackRequest mediaItem)
    {
        try
        {
            // Any current activity is finished and a fresh one started in DMR mode with session id
            // 0; ensureActivity blocks until onCreate registers it or its retries run out.
            finishActivity();
            ensureActivity(0, true);

            // Read again after ensureActivity; if start-up failed it is null and the request is
            // dropped.
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_START_MEDIA);
                msg.obj = mediaItem;
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //playMedia

    public static void playAirplayVideo(long sessionId, String url, float position, String title, String artist)
    {
        try
        {
            Log.i(TAG, "airplayPlayVideo: " + url + " " + position + " " + title + " " + artist);

            // Same start sequence as playMedia, but with the AirPlay session id and auto-play.
            finishActivity();
            ensureActivity(sessionId, false);

            final ExoPlayerActivity activity = instance;
            if(null != activity)
            {
                AirplayRequest r = new AirplayRequest();
                Message msg = Message.obtain(activity.handler, MSG_START_MEDIA);

                // position is a fraction of the duration that loadAirplayRequest holds until the
                // duration is known.
                r.url = url;
                r.position = position;
                r.title = title;
                r.artist = artist;

                msg.obj = r;
                sendMessageAndWait(activity.handler, msg);
            }
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //playAirplayVideo

    public static void seekSession(long sessionId, float seconds)
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            // Commands for a session other than the one this activity was started with are
            // ignored.
            if (null != activity && activity.sessionId == sessionId)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_POSITION);
                msg.obj = new Object();
                msg.arg1 = (int)seconds;
                sendMessageAndWait(activity.handler, msg);
            }
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //seekSession

    public static void setSessionPlayState(long sessionId, int state)
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            if (null != activity && activity.sessionId == sessionId)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_PLAY_STATE);
                // 1 resumes; any other value pauses.
                msg.arg1 = state;
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //setSessionPlayState

    public static void setGlobalVolume(long sessionId, float volume)
    {
        try
        {
            // The session id is not checked, and the value is stored without the /100 scaling that
            // setVolume applies.
            ExoPlayerActivity.volume = volume;
            final ExoPlayerActivity activity = instance;
            if (null != activity)
            {
                Message msg = Message.obtain(activity.handler, MSG_SET_VOLUME);
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //setGlobalVolume

    public static void stopSession(long sessionId)
    {
        try
        {
            final ExoPlayerActivity activity = instance;
            if (null != activity && activity.sessionId == sessionId)
            {
                Message msg = Message.obtain(activity.handler, MSG_STOP_PLAYBACK);
                msg.obj = new Object();
                sendMessageAndWait(activity.handler, msg);
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //stopSession

    public static void clearSession(long sessionId)
    {

    } //clearSession

    private static void ensureActivity(long sessionId, boolean dmrMode)
    {
        try
        {
            synchronized (lock)
            {
                // An activity that is already finishing counts as absent and is replaced.
                if (null == instance || instance.isFinishing())
                {
                    instance = null;

                    // Up to three start intents. If no onCreate arrives within 7 s, the intent is
                    // sent again, for at most 21 s in total.
                    int retry = 3;
                    while (null == instance && (retry-- > 0))
                    {
                        final Application app = VeldeRexAppImpl.getInstance();
                        final Intent intent = new Intent(app, ExoPlayerActivity.class);
                        intent.putExtra("session_id", sessionId);
                        intent.putExtra("DMR_MODE", dmrMode);
                        // Needed because the activity is started from the Application context, not
                        // from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);

                        try
                        {
                            // wait releases lock, so onCreate can enter and register.
                            // releaseAndFinish's notifyAll can also wake it, in which case
                            // instance stays null and the loop tries again.
                            lock.wait(7000);
                        } //try
                        catch (InterruptedException ie)
                        {
                            Log.d(TAG, "", ie);
                        } //catch
                    } //while

                    if (null == instance)
                    {
                        Log.e(TAG, "Failed to initialize ExoPlayerActivity");
                    } //if
                } //if
                else
                    instance.scheduleIdleFinish(true);
            } //synchronized
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //ensureActivity

    private static void finishActivity()
    {
        try
        {
            synchronized (lock)
            {
                if (null != instance)
                {
                    // finish is asynchronous. Clearing instance now stops new commands reaching
                    // the finishing activity, and its later releaseAndFinish won't clear a newer
                    // instance because it checks instance == this.
                    instance.finish();
                    instance = null;
                } //if
            } //synchronized
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //finishActivity

    private void cancelProgressUpdates()
    {
        // Stops the once-a-second progress loop that reportProgress keeps rescheduling.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    } //cancelProgressUpdates

    // cancel == true only drops a pending idle finish, otherwise one is scheduled
    private void scheduleIdleFinish(boolean cancel)
    {
        synchronized (lock)
        {
            handler.removeMessages(MSG_AUTO_FINISH);
            if (!cancel)
            {
                Message msg = handler.obtainMessage(MSG_AUTO_FINISH);
                // The activity closes 7 s after a stop, end or error unless a newer request
                // cancels it; the handler ignores it if this is no longer the instance.
                handler.sendMessageDelayed(msg, 7000);
            }
        }
    } //scheduleIdleFinish

    private void requestAudioFocus()
    {
        try
        {
            if (!hasAudioFocus)
            {
                int res = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    Log.e(TAG, "failed to request audio focus");

                // The flag is set whether or not focus was granted, so the next request happens
                // only after abandonAudioFocus.
                hasAudioFocus = true;
            }
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //requestAudioFocus

    private void abandonAudioFocus()
    {
        try
        {
            if (hasAudioFocus)
            {
                audioManager.abandonAudioFocus(this);
                hasAudioFocus = false;
            } //if
        } //try
        catch (Throwable t)
        {
            Log.e(TAG, "", t);
        } //try
    } //abandonAudioFocus

    private void releaseAndFinish()
    {
        synchronized (lock)
        {
            abandonAudioFocus();

            // Avoids calling finish again when this runs from onDestroy.
            if (!isFinishing())
                finish();

            // Only the registered activity clears itself, so a newer activity's registration
            // survives. notifyAll wakes any ensureActivity waiter.
            if (instance == this)
            {
                instance = null;
                lock.notifyAll();
            }
        }
    } //releaseAndFinish

    private void setPlaybackState(int state, boolean completed)
    {
        playbackState = state;
        // DLNA reports carry no session or completion flag; AirPlay reports carry both.
        if(dmrMode)
            MediaRendererService.reportState(state);
        else
            AirPlayServer.notifyPlayState(sessionId, state, completed);

        // Entering the playing state starts the progress loop; any other state stops it.
        if(state == 0)
            reportProgress();
        else
            cancelProgressUpdates();

        // A stopped state also reports position 0.
        if(state == 3)
        {
            if(dmrMode)
                MediaRendererService.reportPosition(0);
            else
                AirPlayServer.notifyPosition(sessionId, 0.0f);
        } //if
    } //setPlaybackState

    /**
     * Called on ready and through PlaybackPreparer. It reports the duration in whole seconds and applies a
     * pending AirPlay start fraction once. An unknown duration is negative and leaves seekFraction
     * pending. Example: 600 s × 0.25 → seekTo(150000 ms).
     */
    private void applySeekFraction()
    {
        try
        {
            int duration = (int)(player.getDuration() / 1000);
            if(duration < 0)
                return;

            if(dmrMode)
                MediaRendererService.reportDuration(duration);
            else
                AirPlayServer.notifyDuration(sessionId, duration);

            if((seekFraction > 0) && (seekFraction < 1))
            {
                int seekPos = (int)(duration * seekFraction);
                player.seekTo(seekPos * 1000);
                // Cleared so later READY events after seeks or buffering don't seek again.
                seekFraction = 0;
            } //if
        } //try
        catch(Throwable t)
        {
            Log.e(TAG, Log.getStackTraceString(t));
        } //try
    } //applySeekFraction


    private void reportProgress()
    {
        try
        {
            if(player != null)
            {
                // Milliseconds are reported as whole seconds by integer division: 12345 ms → 12.
                // Duration is divided before the conversion to float, so 90500 ms → 90.0.
                int pos = (int)player.getCurrentPosition();
                float duration = player.getDuration() / 1000;

                if(dmrMode)
                {
                    if(duration > 0)
                        MediaRendererService.reportDuration((int)duration);

                    MediaRendererService.reportPosition(pos / 1000);
                }
                else
                {
                    if(duration > 0)
                        AirPlayServer.notifyDuration(sessionId, duration);

                    AirPlayServer.notifyPosition(sessionId, pos / 1000);
                }
            } //if
        } //try
        catch(Throwable t)
        {
            Log.e(TAG, Log.getStackTraceString(t));
        } //try

        // Reschedules itself every second, even when no player exists. Removing the queued tick
        // first keeps at most one pending, so repeated calls can't multiply the loop.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        Message msg = handler.obtainMessage(MSG_UPDATE_PROGRESS);
        handler.sendMessageDelayed(msg, 1000);
    } //reportProgress

    private void releasePlayer()
    {
        if (player != null)
        {
            // The position must be read before release, since a released player can't provide it.
            saveState();
            player.release();
            // mediaUri is kept, so initPlayer can prepare the same media on a new player.
            player = null;
            mediaSource = null;
            trackSelector = null;
        } //if
    } //releasePlayer

    private void stopPlayer()
    {
        // The player is released entirely, not just stopped; a new one is built only by
        // initPlayer.
        releasePlayer();
        setPlaybackState(3, false);
        scheduleIdleFinish(false);
    } //stopPlayer

    private void seekToSeconds(float seconds)
    {
        if( null != player )
        {
            // An explicit seek cancels any pending AirPlay start fraction. Example: 10 seconds
            // becomes seekTo(10000) ms.
            seekFraction = 0;
            player.seekTo((int)(seconds * 1000.0f));
        } //if
    } //seekToSeconds

    private void resumePlayer()
    {
        // Reported as playing at once; the listener reports again when the player confirms the
        // change.
        setPlaybackState(0, false);
        if(player != null)
            player.setPlayWhenReady(true);
    } //resumePlayer

    private void pausePlayer()
    {
        // A pause asked for while focus is lost stays when focus returns.
        pausedForFocus = false;
        setPlaybackState(1, false);
        if(player != null)
            player.setPlayWhenReady(false);
    } //pausePlayer

    private void loadMediaItem(MediaRendererService.PlaybackRequest mi)
    {
        // Reported as stopped until READY reports paused or playing. If no player exists yet,
        // initPlayer prepares mediaUri when it is built.
        mediaUri = mi.uri;
        seekFraction = 0;
        resetStartPosition();
        setPlaybackState(3, false);

        requestAudioFocus();
        if(player != null)
        {
            mediaSource = createMediaSource(Uri.parse(mediaUri));
            player.prepare(mediaSource, true, true);
        } //if
    } //loadMediaItem

    private void applyVolume()
    {
        // Volume and mute share one calculation, so both commands apply the same result.
        applyMuteState();
    } //applyVolume

    private void applyMuteState()
    {
        if(player != null)
            player.setVolume(isMuted ? 0.0f : volume);
    } //applyMuteState

    private void loadAirplayRequest(AirplayRequest req)
    {
        mediaUri = req.url;
        // The fraction is applied once the duration is known, in applySeekFraction.
        seekFraction = req.position;
        resetStartPosition();
        // State 2 (loading) is reported only here; READY later replaces it with playing or paused.
        setPlaybackState(2, false);

        requestAudioFocus();
        if(player != null)
        {
            mediaSource = createMediaSource(Uri.parse(mediaUri));
            player.prepare(mediaSource, true, true);
        } //if
    } //loadAirplayRequest

    private void saveState()
    {
        if(player != null)
        {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // Clamped to 0, so an unknown position is never saved as a negative start.
            startPosition = Math.max(0, player.getContentPosition());
        } //if
    } //saveState
} //ExoPlayerActivity
