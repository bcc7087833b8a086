/*
 * Wraps either the platform MediaPlayer or the software player behind one interface, holding at
 * most one of them at a time. open releases the current player, builds the chosen one with the
 * kept volume and prepares it; its callbacks feed onPlayerPrepared, onPlayerCompletion and
 * onPlayerError. The prepared flag gates every call that touches a player, and startRequested
 * carries a start until preparation ends. Errors while building a player take the same error path
 * as errors the player reports.
 */
package audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one audio URI at a time. setAudioPath prepares it asynchronously without starting; a
 * start() made before it is prepared is applied once it is. Player type 2 uses the software
 * player; type 0 uses the system player and, on its error, retries with the software one, as
 * VideoViewEx does.
 */
public class AudioPlayer extends AudioPlayerBase {

	private final Context context;
	private MediaPlayer mediaPlayer;
	private com.velderex.vplayer.MediaPlayer swMediaPlayer;
	private String path;
	/**
	 * True only between a player's prepared callback and the next release; until then start only
	 * records the request and the query methods return defaults.
	 */
	private boolean prepared;
	/**
	 * Set by start and cleared by pause, stop, completion, error and a new path, so a stale
	 * request never starts the next source.
	 */
	private boolean startRequested;
	private int playerType;
	private boolean useMediaCodec;
	private float volume = 1.0f;

	public AudioPlayer(Context context) {
		this.context = context;
	}

	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}

	public void setUseMediaCodec(boolean useMediaCodec) {
		this.useMediaCodec = useMediaCodec;
	}

	public void setAudioPath(String path) {
		this.path = path;
		// Player type 2 goes straight to the software player; any other type starts with the
		// system one.
		startRequested = false;
		open(playerType == 2);
	}

	private void open(boolean software) {
		// Releasing first keeps at most one player alive and resets prepared, so calls made during
		// preparation wait for the new callback.
		releasePlayers();
		try {
			if (software) {
				swMediaPlayer = new com.velderex.vplayer.MediaPlayer();
				swMediaPlayer.setUseMediaCodec(useMediaCodec);
				swMediaPlayer.setOnPreparedListener(new com.velderex.vplayer.MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(com.velderex.vplayer.MediaPlayer mp) {
						onPlayerPrepared();
					}
				});
				swMediaPlayer.setOnCompletionListener(new com.velderex.vplayer.MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(com.velderex.vplayer.MediaPlayer mp) {
						onPlayerCompletion();
					}
				});
				swMediaPlayer.setOnErrorListener(new com.velderex.vplayer.MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(com.velderex.vplayer.MediaPlayer mp, int what, int extra) {
						return onPlayerError(true, what, extra);
					}
				});
				swMediaPlayer.setDataSource(context, Uri.parse(path), null, null);
				swMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				swMediaPlayer.setVolume(volume, volume);
				swMediaPlayer.prepareAsync();
			} else {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						onPlayerPrepared();
					}
				});
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						onPlayerCompletion();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						return onPlayerError(false, what, extra);
					}
				});
				mediaPlayer.setDataSource(context, Uri.parse(path));
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.prepareAsync();
			}
		} catch (Exception ex) {
			Log.w("AudioPlayer", "Unable to open content: " + path, ex);
			// Routed like a reported error, so with player type 0 a system player that fails to
			// open is retried with the software one.
			onPlayerError(software, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void onPlayerPrepared() {
		prepared = true;
		// The listener runs before a pending start, so it can still act, for example seek, before
		// playback begins.
		if (preparedListener != null) {
			preparedListener.onPrepared(this);
		}
		if (startRequested) {
			start();
		}
	}

	private void onPlayerCompletion() {
		startRequested = false;
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}

	private boolean onPlayerError(boolean software, int what, int extra) {
		Log.d("AudioPlayer", "Error: " + what + "," + extra);
		// Example: type 0 and the system player fails, so the software player is opened and the
		// host hears nothing; if that fails too, software is true, the players are released and
		// the listener gets the error.
		if (!software && playerType == 0) {
			open(true);
			return true;
		}
		releasePlayers();
		startRequested = false;
		if (errorListener != null) {
			errorListener.onError(this, what, extra);
		}
		// Returning true tells the platform player the error was handled, so it does not also call
		// the completion listener.
		return true;
	}

	private void releasePlayers() {
		prepared = false;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (swMediaPlayer != null) {
			swMediaPlayer.release();
			swMediaPlayer = null;
		}
	}

	@Override
	public void start() {
		// Recorded even when not prepared; onPlayerPrepared calls start again once preparation
		// ends.
		startRequested = true;
		if (!prepared) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.start();
		} else if (swMediaPlayer != null) {
			swMediaPlayer.start();
		}
	}

	public void pause() {
		// Clearing the request also cancels a start still waiting for preparation.
		startRequested = false;
		if (prepared && isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			} else {
				swMediaPlayer.pause();
			}
		}
	}

	public void stopPlayback() {
		startRequested = false;
		releasePlayers();
	}

	public void release() {
		stopPlayback();
	}

	public boolean isPlaying() {
		if (!prepared) {
			return false;
		}
		return mediaPlayer != null ? mediaPlayer.isPlaying() : swMediaPlayer.isPlaying();
	}

	@Override
	public void seekTo(long ms) {
		if (!prepared) {
			return;
		}
		if (mediaPlayer != null) {
			mediaPlayer.seekTo((int) ms);
		} else {
			swMediaPlayer.seekTo((int) ms);
		}
	}

	/** The position in ms; 0 until prepared. */
	public long getCurrentPosition() {
		if (!prepared) {
			return 0;
		}
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : swMediaPlayer.getCurrentPosition();
	}

	/** The duration in ms; -1 while unknown. */
	public long getDuration() {
		if (!prepared) {
			return -1;
		}
		return mediaPlayer != null ? mediaPlayer.getDuration() : swMediaPlayer.getDuration();
	}

	/** 0..1; kept for the next source too. */
	public void setVolume(float volume) {
		this.volume = volume;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(volume, volume);
		} else if (swMediaPlayer != null) {
			swMediaPlayer.setVolume(volume, volume);
		}
	}
}
