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

/**
 * Bridges cast receiver callbacks to the player and mirror activities. Mirror sessions are counted
 * so that audio focus and the cast-state notification change only on the first start and the last
 * stop.
 */
public class CastReceiverHandler implements CastReceiverControl.CastReceiverListener,
                                            AudioManager.OnAudioFocusChangeListener {
    private int activeSessions;
    private boolean playing;
    private final AudioManager audioManager;

    public CastReceiverHandler(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Active while an app is playing or at least one mirror session is open.
     */
    public boolean isActive() {
        return this.playing || this.activeSessions > 0;
    }

    @Override
    public String getReceiverInfo() {
        return VeldeRexAppImpl.getInstance().getMeltaVoThread().getCastApplications();
    }

    @Override
    public boolean canLaunchApp(long sessionId, String appUrl, String labels) {
        return true;
    }

    @Override
    public void launchApp(long sessionId, String appUrl, String labels, String displayMode, String extra) {
        CastMediaShellActivity.launch(sessionId, appUrl, labels);
    }

    @Override
    public void stopApp(long sessionId, String appId) {
        CastMediaShellActivity.stop(sessionId, appId);
    }

    @Override
    public void onAppStart(long sessionId, String appUrl, String labels) {
        this.playing = true;
    }

    @Override
    public void onMirrorStart(long sessionId, String disReceivePath, String fileList) {
        this.activeSessions++;
        CastMirrorActivity.restartForSession(sessionId);
        try {
            // Only the first concurrent session requests focus: stream 3 is STREAM_MUSIC, hint 1
            // is AUDIOFOCUS_GAIN, and a result of 1 means granted. If focus is denied, mirror
            // audio is set to silence instead of full volume.
            if (this.activeSessions == 1) {
                if (this.audioManager.requestAudioFocus(this, 3, 1) == 1) {
                    CastReceiverControl.setAudioVolume(0L, 1.0f);
                } else {
                    Logger.warn("CastReceiverInvokeHandler", "failed to request audio focus");
                    CastReceiverControl.setAudioVolume(0L, 0.0f);
                }
            }
        } catch (Throwable t) {
            // A focus failure is only logged, so the mirror session still counts as started and
            // the notification below still runs.
            Logger.error("CastReceiverInvokeHandler", "", t);
        }
        if (OemDeviceConfig.shouldNotifyCastState() && this.activeSessions == 1) {
            CastStateNotifier.notifyCastState(true);
        }
    }

    @Override
    public void onMirrorStop(long sessionId) {
        // Starts and stops must pair, because focus is abandoned and the stopped state is notified
        // only when the count returns exactly to 0.
        this.activeSessions--;
        CastMirrorActivity.stopSession(sessionId);
        try {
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
    public void onLoad(long sessionId, String mimeType, boolean isVideo, double timestamp) {
        CastDMRActivity.startPlayback(sessionId, mimeType, isVideo, timestamp);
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
    public void onSeek(long sessionId, double timestamp) {
        // Fractional seconds are dropped, so 12.9 seeks to 12.
        CastDMRActivity.seekTo((int) timestamp);
    }

    @Override
    public void onVideoSizeChanged(long sessionId, int width, int height, int fps) {
        CastMirrorActivity.updateVideoSize(sessionId, width, height, fps);
    }

    @Override
    public void setDeviceVolume(long sessionId, float volume) {
        try {
            int max = this.audioManager.getStreamMaxVolume(3);
            // Scales the 0..1 volume to the stream's step range and truncates it. With a maximum
            // of 15 and a volume of 0.5, the step is 7. Flag 1 shows the system volume UI.
            int pos = (int) (max * volume);
            this.audioManager.setStreamVolume(3, pos, 1);
        } catch (Throwable th) {
        }
    }

    @Override
    public void setDeviceMute(long sessionId, boolean muted) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                // -100 and 100 are ADJUST_MUTE and ADJUST_UNMUTE, available from API 23, so on
                // older versions this call does nothing.
                this.audioManager.adjustStreamVolume(3, muted ? -100 : 100, 1);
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
        // Regaining focus (1) always restores full volume. A loss is acted on only while a mirror
        // session is open.
        if (focusChange != 1) {
            if (this.activeSessions <= 0) {
                return;
            }
            // duck while another app may play quietly, silence otherwise
            volume = focusChange == -3 ? 0.3f : 0.0f;
        }
        CastReceiverControl.setAudioVolume(0L, volume);
    }
}
