/*
 * Routes AirPlay server callbacks to the app's video, ExoPlayer, mirroring, image and music
 * activities through their static methods, and keeps one counter of open sessions for each media
 * kind. The counters drive steps that fire only at the edges: audio focus is requested when the
 * first audio stream opens and abandoned when the last one closes, and the mirroring notifier
 * fires on the first mirror start and the last mirror stop. State, seek, volume and stop events go
 * to both video players, while onPlay chooses which of them starts playback. Passcode display runs
 * through two runnables on a main-looper handler.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velderex.receiver.R;

import java.io.File;

import airplay.AirPlayServer;
import cast.CastReceiverControl;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.CastReceiverHandler;
import logging.Logger;
import status.CastStateNotifier;

/**
 * One instance is both the server listener and the audio focus listener, so the focus changes it
 * receives set the server volume using the same audioStreams count that onAudioStart and
 * onAudioStop keep.
 */
public class AirPlayReceiverInvokeHandler implements AirPlayServer.AirPlayListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "AirPlayReceiverInvokeHandler";
    private final AudioManager audioManager;

    /**
     * Each start callback increments its counter and the matching stop decrements it, so the
     * counts stay accurate only when every stop pairs with an earlier start of the same kind.
     */
    private int imageStreams;
    private int videoStreams;
    private int mirrorStreams;
    private int audioStreams;
    private String passcode;
    /**
     * Overwritten by every onPlay, so isPlaybackActive always asks whichever player the most
     * recent play request chose.
     */
    private boolean usingExoPlayer;
    /**
     * Shows the stored passcode, then schedules its own hiding, so a passcode stays on screen for
     * at most 30 seconds unless onHidePasscode or a newer passcode ends it sooner.
     */
    private Runnable showPasscodeTask = new Runnable() {
        @Override
        public void run() {
            AirPlayPasscodeUIActivity.showPasscode(passcode);
            mainHandler.postDelayed(hidePasscodeTask, 30000L);
        }
    };

    private Runnable hidePasscodeTask = new Runnable() {
        @Override
        public void run() {
            AirPlayPasscodeUIActivity.finishActivity();
        }
    };

    private int photoStreams;
    private final Handler mainHandler;

    /**
     * The handler is bound to the main looper, so both passcode tasks run on the UI thread
     * whichever thread the server calls from.
     */
    public AirPlayReceiverInvokeHandler(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * ExoPlayer is chosen only when there is no TLS PSK, the player setting is 0 and the URL is
     * supported; title is not consulted.
     */
    private boolean canUseExoPlayer(String url, String title, String tlsPsk) {
        if (!TextUtils.isEmpty(tlsPsk)) {
            return false;
        }
        VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();
        if (settings.getPlaybackPlayer() != 0) {
            return false;
        }
        return ExoPlayerActivity.isSupportedUri(url);
    }

    public boolean hasImageOrVideo() {
        // Photo and image sessions are counted separately, so either kind alone makes this true.
        return videoStreams > 0 || photoStreams > 0 || imageStreams > 0;
    }

    public boolean hasAnySession() {
        return videoStreams > 0 || photoStreams > 0 || imageStreams > 0 || audioStreams > 0 || mirrorStreams > 0;
    }

    public boolean isPlaybackActive() {
        if (usingExoPlayer) {
            return ExoPlayerActivity.isActive();
        }
        return AirPlayVideoActivity.isVideoPlaying();
    }

    @Override
    public void onPlaybackState(long sessionId, int state) {
        // The state is sent to both players because either one may own the session, depending on
        // what the last onPlay chose.
        AirPlayVideoActivity.setPlayingState(sessionId, state);
        ExoPlayerActivity.setSessionPlayState(sessionId, state);
    }

    @Override
    public void onAlbumName(String albumName) {
        AirTunesActivity.setAlbumName(albumName);
    }

    @Override
    public void onImageSessionStart(long sessionId, String url, String referer) {
        imageStreams++;
        AirPlayImageActivity.idleSession(sessionId);
    }

    @Override
    public void onAudioStart() {
        audioStreams++;
        AirTunesActivity.clearMetadata();
        try {
            // Only the first concurrent audio stream requests focus; a second stream raises the
            // count to 2 and skips this block. A granted request sets full volume, and a denied
            // one mutes the server.
            if (audioStreams == 1) {
                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    AirPlayServer.setVolume(0L, 1.0F);
                } else {
                    Logger.error(TAG, "failed to request audio focus");
                    AirPlayServer.setVolume(0L, 0.0F);
                }
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public void onShowPasscode(String passcode) {
        // Cancelling the pending hide first means that a passcode arriving within the previous
        // one's 30-second window is not removed by the old timer. The new passcode is then shown
        // 800 ms later.
        mainHandler.removeCallbacks(hidePasscodeTask);
        this.passcode = passcode;
        mainHandler.postDelayed(showPasscodeTask, 800L);
    }

    @Override
    public void onMirrorStop(long sessionId) {
        mirrorStreams--;
        AirMirrorActivity.finishSession(sessionId);
        if (OemDeviceConfig.notifiesMirrorState()) {
            // Notifies only when the last mirror session closes: with two sessions open, the first
            // stop leaves the count at 1 and sends nothing.
            if (mirrorStreams == 0) {
                CastStateNotifier.notifyMirroring(false);
            }
        }
    }

    @Override
    public void onHidePasscode() {
        // Cancelling a pending show keeps a passcode from appearing after it has been hidden. The
        // hide is posted rather than run here, so finishActivity runs on the main thread.
        mainHandler.removeCallbacks(showPasscodeTask);
        mainHandler.post(hidePasscodeTask);
    }

    @Override
    public void onAudioStop() {
        audioStreams--;
        AirTunesActivity.clearState();

        try {
            // Focus is kept while any audio stream is still counted and released only when the
            // count returns to zero.
            if (audioStreams == 0) {
                audioManager.abandonAudioFocus(this);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    @Override
    public void onTrackName(String trackName) {
        AirTunesActivity.setTrackName(trackName);
    }

    @Override
    public void onUserAgent(String userAgent) {
    }

    @Override
    public void onVideoStop(long sessionId) {
        videoStreams--;
        AirPlayVideoActivity.closeSession(sessionId);
        ExoPlayerActivity.closeSession(sessionId);
    }

    @Override
    public void onStopRequest(long sessionId) {
        AirPlayVideoActivity.requestStop(sessionId);
        ExoPlayerActivity.stopSession(sessionId);
        AirPlayImageActivity.resetImage(sessionId);
    }

    @Override
    public void onShowImage(long sessionId, String imageFilePath, String encoding) {
        AirPlayImageActivity.showImageFile(sessionId, imageFilePath);
    }

    @Override
    public void onMirrorStart(long sessionId, String deviceId, String fairPlayID) {
        // On devices configured for it, an active Cast session is reset and
        // CastMirrorActivity.waitForDestroy is called before the mirror counter or activity is
        // touched.
        if (OemDeviceConfig.stopsCastOnAirMirror()) {
            CastReceiverHandler castHandler = (CastReceiverHandler) CastReceiverControl.receiver;
            if ((castHandler != null) && castHandler.isActive()) {
                CastReceiverControl.resetSession(0L, "");
                CastMirrorActivity.waitForDestroy();
            }
        }

        mirrorStreams++;

        AirMirrorActivity.restartSession(sessionId);

        if (OemDeviceConfig.notifiesMirrorState()) {
            if (mirrorStreams == 1) {
                CastStateNotifier.notifyMirroring(true);
            }
        }
    }

    @Override
    public void onArtistName(String artistName) {
        AirTunesActivity.setArtistName(artistName);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.info(TAG, "onAudioFocusChange: " + focusChange);
        final float volume;
        // A gain always restores full volume. Other values act only while audio streams are open:
        // a duckable loss lowers volume to 0.3 and anything else mutes.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            volume = 1.0f;
        } else {
            if (audioStreams <= 0) {
                return;
            }
            volume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.3f : 0f;
        }

        AirPlayServer.setVolume(0L, volume);
    }

    @Override
    public void onPhotoSessionStop(long sessionId) {
        photoStreams--;
        AirPlayImageActivity.closeSession(sessionId);
    }

    @Override
    public boolean shouldAccept(String adurl, String assetKey) {
        // Every request is accepted, whatever its ad URL or asset key.
        return true;
    }

    @Override
    public void onAlbumArt(byte[] imageData) {
        AirTunesActivity.setAlbumArt(imageData);
    }

    @Override
    public void onPlay(long sessionId, String url, float startFraction, String title, String tlsPsk) {
        // The choice is recomputed for each play request: a TLS PSK, a non-zero player setting or
        // an unsupported URL sends playback to AirPlayVideoActivity.
        usingExoPlayer = canUseExoPlayer(url, title, tlsPsk);
        if (usingExoPlayer) {
            ExoPlayerActivity.playAirplayVideo(sessionId, url, startFraction, title, tlsPsk);
        } else {
            AirPlayVideoActivity.startPlayback(sessionId, url, startFraction, title, tlsPsk);
        }
    }

    @Override
    public void onVideoStart(long sessionId, String url, String extraHeaders) {
        // Opening a video session keeps the built-in activity alive and clears ExoPlayer's state
        // for that id before onPlay picks a player.
        videoStreams++;
        AirPlayVideoActivity.keepAlive(sessionId);
        ExoPlayerActivity.clearSession(sessionId);
    }

    @Override
    public void onVolume(long sessionId, float volume) {
        AirPlayVideoActivity.setVolume(sessionId, volume);
        ExoPlayerActivity.setGlobalVolume(sessionId, volume);
    }

    @Override
    public void onImageSessionStop(long sessionId) {
        imageStreams--;
        AirPlayImageActivity.dismissSession(sessionId);
    }

    @Override
    public void onPhotoSessionStart(long sessionId, String url, String extraRequestHeaders) {
        photoStreams++;
        AirPlayImageActivity.keepSessionAlive(sessionId);
    }

    @Override
    public void onSeek(long sessionId, float position) {
        AirPlayVideoActivity.requestSeek(sessionId, position);
        ExoPlayerActivity.seekSession(sessionId, position);
    }

    @Override
    public void onRecordFinished(final boolean success, final String recordFilePath) {
        if (success) {
            // Only a successful recording is handled. The task goes to the front of the main
            // queue, ahead of other pending messages. The media-scanner broadcast makes the file
            // visible to media apps, and the toast appends the file path to the record_file
            // string.
            mainHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    try {
                        Context context = VeldeRexAppImpl.getInstance();
                        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                        intent.setData(Uri.fromFile(new File(recordFilePath)));
                        context.sendBroadcast(intent);
                        Toast.makeText(context, context.getResources().getString(R.string.record_file) + recordFilePath, Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        Logger.error(TAG, "", e);
                    }
                }
            });
        }
    }

    @Override
    public void onMirrorLayout(long sessionId, int width, int height, int rotation, int flags) {
        AirMirrorActivity.postVideoLayout(sessionId, width, height, rotation, flags);
    }
}
