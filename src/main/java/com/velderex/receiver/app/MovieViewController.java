/*
 * Plays a playlist of media items in a VideoViewEx, acting as the player's prepared, error,
 * completion and timed-text listener and as the overlay's listener. The constructor applies player
 * and subtitle settings from the app config, wires every listener, takes audio focus, hides the
 * system bars and then starts the clamped start item. playItem is the one path for switching
 * items: it wraps the index, shows a buffering indicator for network sources, loads the path and
 * applies the item's subtitles. The host calls saveState before stopping and restoreState to
 * reload and seek, while release drops the overlay and audio focus.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.receiver.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import java.util.ArrayList;

import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;
import mediaload.MediaItem;

public class MovieViewController implements VideoViewEx.PreparedListener,
		VideoViewEx.ErrorListener, VideoViewEx.CompletionListener,
		VideoViewEx.TimedTextListener, OverlayMediaController.OverlayListener,
		AudioManager.OnAudioFocusChangeListener {

	private final MovieView movieView;
	private final VeldeRexAppConfig config;
	private final VideoViewEx videoView;
	private final View progressIndicator;

	private OverlayMediaController overlay;
	private TextView subtitleView;
	private AudioManager audioManager;
	/**
	 * Becomes true after any focus request, granted or not, so requestAudioFocus asks only once
	 * and abandonAudioFocus knows there is something to give back.
	 */
	private boolean audioFocused;

	private SubtitleFileSelectorFragment subtitleSelector;
	private MediaItem[] items;
	private int currentIndex;
	private String currentPath;
	/**
	 * -1 means nothing saved; restoreState acts only on values of 0 or more and resets this to -1
	 * after seeking.
	 */
	private int savedPosition = -1;
	private boolean wasPlaying = false;
	/**
	 * Set when the subtitle picker paused playback; both picker callbacks restart playback only
	 * while it is true and clear it, so playback resumes once.
	 */
	private boolean resumeAfterSubtitle = false;

	/**
	 * Checks every 250 ms until the video reports playing, then hides the buffering indicator;
	 * saveState drops any pending check.
	 */
	Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (videoView.isPlaying()) {
				progressIndicator.setVisibility(View.GONE);
			} else {
				handler.postDelayed(this, 250);
			}
		}
	};

	private final Handler handler = new Handler();
	private int lastUiVisibility = 0;

	/**
	 * Creates an interactive movie player inside the given video player UI.
	 *
	 * @param view         view containing R.id.surface_view,
	 *                     R.id.progress_indicator, R.id.media_controller,
	 *                     and R.id.subtitle_view
	 * @param activity     host activity, a {@link MovieView}.
	 *                     Must not be {@code null}.
	 * @param playlist     movie items to play in order.
	 *                     Must not be {@code null}.
	 * @param startIndex   zero-based index within {@code playlist} to start
	 *                     playback from. Clamped into the valid range.
	 */
	public MovieViewController(View view, Activity activity, ArrayList<MediaItem> playlist,
							   int startIndex) {
		// The activity must be a MovieView and its application a VeldeRexAppImpl;
		// otherwise these casts throw ClassCastException.
		movieView = (MovieView) activity;
		config = ((VeldeRexAppImpl)activity.getApplication()).getSettings();

		videoView = view.findViewById(R.id.surface_view);
		videoView.setPlayerType(config.getPlaybackPlayer());
		videoView.setUseMediaCodec(config.isUseMediacodec());
		videoView.setSurfaceView(config.isPlaybackTextureView());
		progressIndicator = view.findViewById(R.id.progress_indicator);
		overlay = view.findViewById(R.id.media_controller);
		subtitleView = view.findViewById(R.id.subtitle_view);

		videoView.setSubtitleEnabled(config.isSubtitleEnabled());
		subtitleView.setTextSize(config.getSubtitleSize());
		if (config.isSubtitleBg()) {
			subtitleView.setBackgroundColor(config.getSubtitleBgColor());
		}

		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		subtitleSelector = new SubtitleFileSelectorFragment();

		items = playlist.toArray(new MediaItem[playlist.size()]);
		// Clamps into 0..length-1, e.g. startIndex 7 with 3 items gives 2 and -4 gives 0; an empty
		// playlist gives -1, which playItem ignores because it returns early on an empty array.
		currentIndex = Math.min(items.length - 1, Math.max(startIndex, 0));
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnTimedTextListener(this);
		overlay.setOverlayListener(this);
		videoView.setMediaController(overlay);

		// With a single item no prev/next listeners are set; the first listener moves to
		// currentIndex + 1, the second to currentIndex - 1, and playItem wraps both ends.
		if (items.length > 1) {
			overlay.setPrevNextListeners(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playItem(currentIndex + 1, true);
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playItem(currentIndex - 1, true);
						}
					});
		}

		overlay.setSubtitleListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubtitleButtonClick();
			}
		});

		videoView.requestFocus();
		requestAudioFocus();
		setupSystemUiListener();
		ViewUtils.setSystemUiVisible(videoView, false);
		BaseActivity.applyInsets(activity);

		// Runs last so the listeners, media controller and subtitle view are all in place before
		// the first path is loaded.
		playItem(currentIndex, true);
	}

	private void onSubtitleButtonClick() {
		showSubtitlePicker();
	}

	/**
	 * Wraps instead of clamping: -1 becomes the last index and items.length becomes 0, so with 3
	 * items stepping back from 0 plays index 2.
	 */
	private void playItem(int idx, boolean start) {
		if (items == null || items.length == 0) {
			return;
		}

		if (idx < 0) {
			idx = items.length - 1;
		}
		if (idx >= items.length) {
			idx = 0;
		}

		this.currentIndex = idx;
		this.currentPath = items[this.currentIndex].getUri();

		// Any path starting with http or rtsp (https included) shows the indicator and starts the
		// 250 ms check; other paths hide it at once.
		if (currentPath.startsWith("http")
				|| currentPath.startsWith("rtsp")) {
			progressIndicator.setVisibility(View.VISIBLE);
			handler.postDelayed(progressRunnable, 250);
		} else {
			progressIndicator.setVisibility(View.GONE);
		}

		videoView.setVideoPath(currentPath);

		if (start) {
			videoView.start();
		}

		// The item's title is passed as the subtitle location. Null hides the subtitle view and
		// calls loadSubtitles(null).
		applySubtitles(items[idx].getSubtitleUri());
	}

	/**
	 * Asks for lasting focus on the music stream; a refusal is only logged, and any exception is
	 * logged and swallowed.
	 */
	private void requestAudioFocus() {
		try {
			if (!audioFocused) {
				int audioFocus = audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.e("VPlayerMovieViewControl",
							"failed to request audio focus");
				}
				audioFocused = true;
			}
		} catch (Throwable ex) {
			Log.e("VPlayerMovieViewControl", "", ex);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setupSystemUiListener() {
		try {
			if (!ViewUtils.supportsSystemUi) {
				return;
			}

			videoView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					try {
						// XOR gives the flags that changed since the last call; the overlay is
						// shown only when the hide-navigation flag has just turned off, such as
						// when the system bars come back. Exceptions here are swallowed.
						final int diff = lastUiVisibility ^ visibility;
						lastUiVisibility = visibility;

						if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
								&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							overlay.show();
						}
					} catch (Throwable e) {
					}
				}
			});
		} catch (Throwable ex) {
		}
	}

	private void abandonAudioFocus() {
		try {
			if (audioFocused) {
				audioManager.abandonAudioFocus(this);
				audioFocused = false;
			}
		} catch (Throwable ex) {
			Log.e("VPlayerMovieViewControl", "", ex);
		}
	}

	/**
	 * Clears the text from the previous track first so an old cue doesn't stay on screen; a
	 * non-null path is parsed as a URI and loaded with the configured charset.
	 */
	private void applySubtitles(String filepath) {
		subtitleView.setText("");

		if (filepath != null) {
			subtitleView.setVisibility(View.VISIBLE);
			videoView.loadSubtitles(Uri.parse(filepath),
					config.getSubtitleCharset());
		} else {
			subtitleView.setVisibility(View.GONE);
			videoView.loadSubtitles(null);
		}
	}

	/**
	 * Pauses only if the video is playing, and notes that so the picker callbacks can resume it.
	 */
	private void showSubtitlePicker() {
		resumeAfterSubtitle = videoView.isPlaying();
		if (resumeAfterSubtitle) {
			videoView.pause();
		}

		subtitleSelector.setListener(new SubtitleFileSelectorFragment.OnSubtitleSelectedListener() {
			@Override
			public void onDismiss() {
				if (resumeAfterSubtitle) {
					videoView.start();
					resumeAfterSubtitle = false;
				}
			}

			@Override
			public void onSubtitleSelected(String subtitlePath) {
				// Subtitles are turned on here whatever the config setting is.
				videoView.setSubtitleEnabled(true);
				applySubtitles(subtitlePath);

				if (resumeAfterSubtitle) {
					videoView.start();
					resumeAfterSubtitle = false;
				}

				// The flag is already cleared above, so the onDismiss callback this dismissal
				// triggers does not start playback a second time.
				subtitleSelector.dismiss();
			}
		});
		// The same fragment instance is reused for each show; only its listener is replaced.
		subtitleSelector.show(movieView.getSupportFragmentManager(),
				"subtitle");
	}

	/**
	 * Releases media controller resources and audio focus.
	 */
	public void release() {
		overlay.release();
		abandonAudioFocus();
	}

	/**
	 * Saves the current playback position and stops playback so it can be
	 * resumed later via {@link #restoreState()}.
	 */
	public void saveState() {
		// Pending indicator checks are removed first; position and playing state are read before
		// stopPlayback.
		handler.removeCallbacksAndMessages(null);
		savedPosition = videoView.getCurrentPosition();
		wasPlaying = videoView.isPlaying();
		videoView.stopPlayback();
	}

	/**
	 * Reloads the current movie and seeks back to the playback position
	 * saved by {@link #saveState()}.
	 */
	public void restoreState() {
		// Does nothing unless saveState recorded a position and a path is set; it reloads the
		// current path and seeks but does not restart playback.
		if (savedPosition >= 0 && currentPath != null) {
			videoView.setVideoPath(currentPath);
			videoView.seekTo(savedPosition);
			savedPosition = -1;

			// manually show the controller
			if (wasPlaying) {
				overlay.show(0);
			}
		}
	}

	/**
	 * Starts playback of the previous item, wrapping to the last one.
	 */
	public void playPrevious() {
		playItem(currentIndex - 1, true);
	}

	@Override
	public void onOverlayShown() {
		ViewUtils.setSystemUiVisible(videoView, true);
	}

	@Override
	public void onOverlayHidden() {
		ViewUtils.setSystemUiVisible(videoView, false);
	}

	public void playNext() {
		playItem(currentIndex + 1, true);
	}

	/**
	 * Called when the last item in the playlist has finished or the movie
	 * cannot be played.
	 */
	public void onPlaybackEnded() {
		throw null;
	}

	@Override
	public void onCompletion(VideoViewEx vp) {
		// Unlike the prev/next buttons this does not wrap: after the last item currentIndex is
		// left at items.length and onPlaybackEnded is called.
		currentIndex++;
		if (currentIndex >= items.length) {
			onPlaybackEnded();
		} else {
			playItem(currentIndex, true);
		}
	}

	@Override
	public void onTimedText(VideoViewEx player, String text) {
		// Cues arrive as HTML and each one replaces the previous text.
		subtitleView.setText(Html.fromHtml(text));
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			Log.d("VPlayerMovieViewControl", "onAudioFocusChange: "
					+ focusChange);
			// Only a full gain resumes; every other change, including transient and ducking
			// losses, pauses.
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				videoView.start();
			} else {
				videoView.pause();
			}
		} catch (Throwable ex) {
			Log.e("VPlayerMovieViewControl", "", ex);
		}
	}

	@Override
	public boolean onError(VideoViewEx player, int what, int extra) {
		// The progressive-playback error gets its own platform message and every other code the
		// generic one; the method always returns true.
		progressIndicator.setVisibility(View.GONE);

		int resId;
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			resId = android.R.string.VideoView_error_text_invalid_progressive_playback;
		} else {
			resId = android.R.string.VideoView_error_text_unknown;
		}

		Toast.makeText(progressIndicator.getContext(), resId, Toast.LENGTH_LONG)
				.show();

		return true;
	}

	@Override
	public void onPrepared(VideoViewEx player) {
		// Shows a non-cancelable dialog only for 4K video on a device that does not allow it, and
		// its single button calls onPlaybackEnded; otherwise nothing happens here, because
		// playItem already called start.
		if (ViewUtils.is4kResolution(player.getVideoWidth(), player.getVideoHeight()) && !ViewUtils.is4kAllowed()) {
			new AlertDialog.Builder(movieView)
					.setMessage(R.string.not_support_4k)
					.setPositiveButton(
							android.R.string.VideoView_error_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									onPlaybackEnded();
								}
							}).setCancelable(false).show();
		}
	}

}
