/*
 * Bridges cast receiver callbacks to the app's activities and to the Android audio system. App
 * launch and stop requests go to the media shell activity, mirroring events to the mirror
 * activity, and load, transport, volume and position calls to the DMR activity. Two pieces of
 * state are kept: a count of open mirror sessions and a flag set between app start and stop. The
 * count drives requesting and abandoning audio focus and the optional cast-state notification on
 * the first start and last stop, and system focus changes then adjust the receiver's audio volume.
 */
package app.meltavo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.velderex.receiver.app.CastDMRActivity;
import com.velderex.receiver.app.CastMediaShellActivity;
import com.velderex.receiver.app.CastMirrorActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import cast.CastReceiverControl;

import logging.Logger;

import status.CastStateNotifier;

public class CastReceiverHandler implements CastReceiverControl.CastReceiverListener,
                                            AudioManager.OnAudioFocusChangeListener {
    /**
     * Incremented in onMirrorStart and decremented in onMirrorStop, so focus is abandoned only
     * after every started session has a matching stop.
     */
    private int activeSessions;
    private boolean playing;
    private final AudioManager audioManager;

    public CastReceiverHandler(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True while a cast app is running or at least one mirror session is open.
     */
    public boolean isActive() {
        return this.playing || this.activeSessions > 0;
    }

    @Override
    public String getReceiverInfo() {
        return VeldeRexAppImpl.getInstance().getMeltaVoThread().getCastApplications();
    }

    @Override
    public boolean canLaunchApp(long sessionId, String appId, String webAppUrl) {
        return true;
    }

    @Override
    public void launchApp(long sessionId, String appId, String webAppUrl, String displayMode, String extra) {
        CastMediaShellActivity.launch(sessionId, appId, webAppUrl);
    }

    @Override
    public void stopApp(long sessionId, String appId) {
        CastMediaShellActivity.stop(sessionId, appId);
    }

    @Override
    public void onAppStart(long sessionId, String appId, String webAppUrl) {
        this.playing = true;
    }

    @Override
    public void onMirrorStart(long sessionId, String receivePath, String fileList) {
        this.activeSessions++;
        CastMirrorActivity.restartForSession(sessionId);
        try {
            // Only the first concurrent session requests focus. If focus is denied, mirror audio
            // is set to silence instead of full volume.
            if (this.activeSessions == 1) {
                // The stream-based requestAudioFocus registers this handler, so later focus
                // changes arrive through onAudioFocusChange.
                if (this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    CastReceiverControl.setAudioVolume(0L, 1.0f);
                } else {
                    Logger.warn("CastReceiverInvokeHandler", "failed to request audio focus");
                    CastReceiverControl.setAudioVolume(0L, 0.0f);
                }
            }
        } catch (Throwable t) {
            Logger.error("CastReceiverInvokeHandler", "", t);
        }
        // The state broadcast fires only on the step from zero to one session and only when the
        // device configuration asks for it; it still runs if the focus request above threw.
        if (OemDeviceConfig.shouldNotifyCastState() && this.activeSessions == 1) {
            CastStateNotifier.notifyCastState(true);
        }
    }

    @Override
    public void onMirrorStop(long sessionId) {
        this.activeSessions--;
        CastMirrorActivity.stopSession(sessionId);
        try {
            // Focus is released only when the count returns to zero, that is, when the last open
            // session stops.
            if (this.activeSessions == 0) {
                this.audioManager.abandonAudioFocus(this);
            }
        } catch (Throwable t) {
            Logger.error("CastReceiverInvokeHandler", "", t);
        }
        if (OemDeviceConfig.shouldNotifyCastState() && this.activeSessions == 0) {
            CastStateNotifier.notifyCastState(false);
        }
    }

    @Override
    public void onAppStop(long sessionId) {
        this.playing = false;
    }

    @Override
    public void onLoad(long sessionId, String mediaJson, boolean autoplay, double startMs) {
        CastDMRActivity.startPlayback(sessionId, mediaJson, autoplay, startMs);
    }

    @Override
    public void onPause(long sessionId) {
        CastDMRActivity.pausePlayback();
    }

    @Override
    public void onResume(long sessionId) {
        CastDMRActivity.resumePlayback();
    }

    @Override
    public void onStop(long sessionId) {
        CastDMRActivity.stopPlaybackRequest();
    }

    @Override
    public void onSetMute(long sessionId, boolean muted) {
        CastDMRActivity.setMuted(muted);
    }

    @Override
    public void onSetVolume(long sessionId, float volume) {
        CastDMRActivity.setVolume(volume);
    }

    @Override
    public double getPosition(long sessionId) {
        return CastDMRActivity.getPositionSeconds();
    }

    @Override
    public double getDuration(long sessionId) {
        return CastDMRActivity.getDurationSeconds();
    }

    @Override
    public void onSeek(long sessionId, double seconds) {
        // The seek target is truncated to whole seconds before it is passed on, so 12.9 becomes
        // 12.
        CastDMRActivity.seekTo((int) seconds);
    }

    @Override
    public void onVideoSizeChanged(long sessionId, int width, int height, int rotation) {
        CastMirrorActivity.updateVideoSize(sessionId, width, height, rotation);
    }

    @Override
    public void setDeviceVolume(long sessionId, float volume) {
        try {
            int max = this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales the 0..1 volume to the stream's step range and truncates it. With a maximum
            // of 15 and a volume of 0.5, the step is 7.
            int pos = (int) (max * volume);
            // FLAG_SHOW_UI makes the system volume panel appear for the change.
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, pos, AudioManager.FLAG_SHOW_UI);
        } catch (Throwable th) {
        }
    }

    @Override
    public void setDeviceMute(long sessionId, boolean muted) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // ADJUST_MUTE and ADJUST_UNMUTE are available from API 23, so on older versions
                // this call does nothing.
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, muted ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.debug("CastReceiverInvokeHandler", "onAudioFocusChange: " + focusChange);
        float volume = 1.0f;
        // Regaining focus always restores full volume. A loss is acted on only while a mirror
        // session is open.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            if (this.activeSessions <= 0) {
                return;
            }
            // duck while another app may play quietly, silence otherwise
            volume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? 0.3f : 0.0f;
        }
        // Uses the same first argument, 0L, as onMirrorStart, so focus events drive the volume
        // that mirror start set; for example, a transient loss during mirroring sets 0.0 until a
        // later gain restores 1.0.
        CastReceiverControl.setAudioVolume(0L, volume);
    }
}
