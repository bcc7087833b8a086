package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.velderex.receiver.R;

import java.util.List;

import app.meltavo.ViewUtils;
import widget.MediaControllerView;

/**
 * Plays a list of video paths in one VideoView. Finishing an item moves to the next one, and the
 * prev/next buttons wrap around at both ends.
 */
public class VideoPlaylistPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaControllerView.OverlayListener {

	private final VideoView videoView;
	private final View progressIndicator;

	private int index;
	private String[] paths;
	private MediaControllerView controller;
	private String currentPath;
	private int savedPosition = -1;
	private boolean wasPlaying = false;

	/**
	 * Checks every 250 ms until playback is actually running, then hides the progress indicator.
	 * It re-posts itself until then; saveState removes it.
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
	 * Creates a playlist player inside the given video player UI.
	 *
	 * @param view         view containing R.id.surface_view and
	 *                     R.id.progress_indicator
	 * @param activity     host activity (used to build the media controller).
	 *                     Must not be {@code null}.
	 * @param playlist     video paths or URIs to play in order.
	 *                     Must not be {@code null}.
	 * @param startIndex   zero-based index within {@code playlist} to start
	 *                     playback from. Clamped into the valid range.
	 */
	public VideoPlaylistPlayer(View view, Activity activity,
							   List<String> playlist, int startIndex) {
		videoView = view.findViewById(R.id.surface_view);
		progressIndicator = view.findViewById(R.id.progress_indicator);

		paths = playlist.toArray(new String[playlist.size()]);
		// Clamps into range: -5 becomes 0, and 9 with three paths becomes 2. An empty playlist
		// gives -1, and playAt then returns early.
		index = Math.min(paths.length - 1, Math.max(startIndex, 0));
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);

		controller = new MediaControllerView(activity);
		controller.setOverlayListener(this);
		videoView.setMediaController(controller);

		// Prev/next buttons are wired only when there is more than one path.
		if (paths.length > 1) {
			controller.setPrevNextListeners(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playAt(index + 1, true);
						}
					},
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playAt(index - 1, true);
						}
					});
		}

		videoView.requestFocus();
		BaseActivity.applyInsets(activity);
		setupSystemUiListener();
		ViewUtils.setSystemUiVisible(videoView, false);

		playAt(index, true);
	}

	private void playAt(int idx, boolean start) {
		if (paths == null || paths.length == 0) {
			return;
		}

		// Wraps around: -1 selects the last path, and paths.length selects 0.
		if (idx < 0) {
			idx = paths.length - 1;
		}
		if (idx >= paths.length) {
			idx = 0;
		}

		this.index = idx;
		this.currentPath = paths[this.index];

		// Only paths starting with http or rtsp (including https) show the buffering indicator.
		// Local paths hide it at once.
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
						// XOR keeps only the flags that changed. The controller is shown only when
						// the hide-navigation flag has just been cleared.
						final int diff = lastUiVisibility ^ visibility;
						lastUiVisibility = visibility;

						if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
								&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							controller.show();
						}
					} catch (Throwable e) {
					}
				}
			});
		} catch (Throwable ex) {
		}
	}

	@Override
	public void onOverlayShow() {
		// The system bars show only while the overlay is visible.
		ViewUtils.setSystemUiVisible(videoView, true);
	}

	@Override
	public void onOverlayHide() {
		ViewUtils.setSystemUiVisible(videoView, false);
	}

	/**
	 * Called when the last item in the playlist has finished.
	 */
	public void onPlaybackEnded() {
		throw null;
	}

	/**
	 * Hides the media controller overlay immediately.
	 */
	public void hideController() {
		controller.hide();
	}

	/**
	 * Saves the current playback position and stops playback so it can be
	 * resumed later via {@link #restoreState()}.
	 */
	public void saveState() {
		// Drops pending progress polls before stopping, so the runnable no longer re-posts itself.
		handler.removeCallbacksAndMessages(null);
		savedPosition = videoView.getCurrentPosition();
		wasPlaying = videoView.isPlaying();
		videoView.stopPlayback();
	}

	/**
	 * Seeks back to the playback position saved by {@link #saveState()}.
	 */
	public void restoreState() {
		// -1 means nothing is saved. The position is reset after seeking, so a second call does
		// nothing.
		if (savedPosition >= 0 && currentPath != null) {
			videoView.seekTo(savedPosition);
			savedPosition = -1;

			// manually show the controller
			if (wasPlaying) {
				controller.show(0);
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Running past the last item ends the playlist; unlike prev/next, it does not wrap.
		index++;
		if (index >= paths.length) {
			onPlaybackEnded();
		} else {
			playAt(index, true);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		progressIndicator.setVisibility(View.GONE);

		int resId;
		if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
			resId = android.R.string.VideoView_error_text_invalid_progressive_playback;
		} else {
			resId = android.R.string.VideoView_error_text_unknown;
		}

		Toast.makeText(progressIndicator.getContext(), resId, Toast.LENGTH_LONG)
				.show();

		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	}

}
