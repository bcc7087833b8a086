/*
 * Routes DLNA renderer commands to one of two player activities. A load request goes to the
 * ExoPlayer activity when canUseExoPlayer allows it and to the DMR activity otherwise. Every later
 * play, pause, stop, mute, seek and volume command is sent to both activities, whichever of them
 * loaded the media.
 */
package app.meltavo;

import com.velderex.receiver.app.DMRActivity;
import com.velderex.receiver.app.ExoPlayerActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import media.dlna.MediaRendererService;

public class PlaybackEventRouter implements MediaRendererService.PlayerListener {
    private boolean useExoPlayer;

    /**
     * ExoPlayer is used only when the player type setting is 0, the media type is 3 (video) and the
     * URI is supported. Everything else goes to DMRActivity.
     */
    private boolean canUseExoPlayer(MediaRendererService.PlaybackRequest request) {
        if (VeldeRexAppImpl.getInstance().getSettings().getPlaybackPlayer() != 0) {
            return false;
        }
        if (request.mediaType != 3) {
            return false;
        }
        return ExoPlayerActivity.isSupportedUri(request.uri);
    }

    @Override
    public void onPlay() {
        DMRActivity.requestPlay();
        ExoPlayerActivity.resumePlayback();
    }

    @Override
    public void onPause() {
        DMRActivity.requestPause();
        ExoPlayerActivity.pausePlayback();
    }

    @Override
    public void onStop() {
        DMRActivity.requestStop();
        ExoPlayerActivity.stopPlayback();
    }

    @Override
    public void onSetMute(int state) {
        DMRActivity.setMuted(state);
        ExoPlayerActivity.setMuted(state);
    }

    @Override
    public void onSeek(float timePos) {
        DMRActivity.requestSeek(timePos);
        ExoPlayerActivity.seekTo(timePos);
    }

    @Override
    public void onSetVolume(float volume) {
        DMRActivity.setVolume(volume);
        ExoPlayerActivity.setVolume(volume);
    }

    @Override
    public void onLoad(MediaRendererService.PlaybackRequest request) {
        // The choice is written to useExoPlayer on every load and replaces the previous load's
        // choice.
        boolean canUseExoPlayer = canUseExoPlayer(request);
        this.useExoPlayer = canUseExoPlayer;
        if (canUseExoPlayer) {
            ExoPlayerActivity.playMedia(request);
        } else {
            DMRActivity.requestLoad(request);
        }
    }
}
