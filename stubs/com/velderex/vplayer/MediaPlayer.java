/*
 * Each call goes to one android.media.MediaPlayer, and its callbacks are passed on with this
 * wrapper as the player; setUseMediaCodec drops its flag, since the system player chooses its own
 * decoder.
 */
package com.velderex.vplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the software media player (a native decoder that can't be had). It plays through
 * android.media.MediaPlayer, with the members and listener interfaces VideoViewEx and AudioPlayer
 * call.
 */
public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(MediaPlayer mp, int width, int height);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();

	public void setUseMediaCodec(boolean useMediaCodec) {
	}

	public void setOnPreparedListener(final OnPreparedListener l) {
		player.setOnPreparedListener(mp -> l.onPrepared(this));
	}

	public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
		player.setOnVideoSizeChangedListener((mp, w, h) -> l.onVideoSizeChanged(this, w, h));
	}

	public void setOnCompletionListener(final OnCompletionListener l) {
		player.setOnCompletionListener(mp -> l.onCompletion(this));
	}

	public void setOnErrorListener(final OnErrorListener l) {
		player.setOnErrorListener((mp, what, extra) -> l.onError(this, what, extra));
	}

	public void setOnInfoListener(final OnInfoListener l) {
		player.setOnInfoListener((mp, what, extra) -> l.onInfo(this, what, extra));
	}

	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener l) {
		player.setOnBufferingUpdateListener((mp, percent) -> l.onBufferingUpdate(this, percent));
	}

	/** Headers are handed on; of the params only "user-agent" is used (as the User-Agent header). */
	public void setDataSource(Context context, Uri uri, Map<String, String> headers,
			Map<String, String> params) throws IOException {
		Map<String, String> h = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
		if (params != null && params.get("user-agent") != null) {
			h.put("User-Agent", params.get("user-agent"));
		}
		player.setDataSource(context, uri, h);
	}

	public void setSurface(Surface surface) {
		player.setSurface(surface);
	}

	public void setAudioStreamType(int streamType) {
		player.setAudioStreamType(streamType);
	}

	public void setVolume(float left, float right) {
		player.setVolume(left, right);
	}

	public void prepareAsync() {
		player.prepareAsync();
	}

	public void start() {
		player.start();
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}

	public void release() {
		player.release();
	}

	public void seekTo(int ms) {
		player.seekTo(ms);
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	/** The system player gives no sample aspect ratio. */
	public int[] getSampleAspectRatio() {
		return null;
	}
}
