/*
 * Base for audio players: one listener slot of each kind, replaced by its setter and left null
 * when unset, plus the start and seek calls every player must provide.
 */
package audio;

/**
 * What an audio player tells its host, the setters for those listeners, and the calls a listener
 * makes back.
 */
public abstract class AudioPlayerBase {

	public interface PreparedListener {
		void onPrepared(AudioPlayerBase player);
	}

	public interface CompletionListener {
		void onCompletion(AudioPlayerBase player);
	}

	public interface PlaybackErrorListener {
		void onError(AudioPlayerBase player, int what, int extra);
	}

	/**
	 * AudioPlayer checks each of these for null before calling it, so setting null removes a
	 * listener.
	 */
	protected PreparedListener preparedListener;
	protected CompletionListener completionListener;
	protected PlaybackErrorListener errorListener;

	public void setPreparedListener(PreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	public void setCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public void setPlaybackErrorListener(PlaybackErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public abstract void start();

	public abstract void seekTo(long ms);
}
