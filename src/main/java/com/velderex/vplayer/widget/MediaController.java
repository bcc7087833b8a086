/*
 * A FrameLayout holding one bar whose views are built in code. Showing the bar drives two
 * runnables on one main-looper handler: progressRunnable refreshes the seek bar and the times
 * every second, and hideRunnable hides the bar when the timeout passes. Every click, seek or key
 * calls show again, which restarts the timeout. The seek bar works on a 0..1000 scale that is
 * mapped to and from the player's milliseconds. Nothing acts on playback until setMediaPlayer has
 * given a player.
 */
package com.velderex.vplayer.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The control bar over a video: play/pause, the current time, a seek bar, the total time and the
 * aspect toggle. It starts hidden; show() shows it for three seconds, show(0) until hide().
 */
public class MediaController extends FrameLayout {

	/**
	 * Times are in milliseconds; getBufferPercentage is multiplied by 10 to fit the seek bar's
	 * 1000 scale.
	 */
	public interface MediaPlayerControl {
		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		int getBufferPercentage();

		int getCurrentPosition();

		int getDuration();

		boolean isKeepAspectRatio();

		boolean isPlaying();

		float getVolume();

		void pause();

		void seekTo(int ms);

		void start();

		void toggleAspectRatio();

		void setVolume(float volume);
	}

	private static final int DEFAULT_TIMEOUT = 3000;

	/**
	 * Both runnables are posted here, so removeCallbacks can cancel them and the views are only
	 * touched on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LinearLayout bar;
	private final ImageButton pauseButton;
	private final TextView currentTime;
	private final SeekBar seekBar;
	private final TextView endTime;
	private MediaPlayerControl player;
	/**
	 * Set by show and cleared by hide; subclasses read it through isShowing to detect transitions.
	 */
	private boolean showing;
	/**
	 * True while the user holds the seek thumb; it stops the progress loop and keeps
	 * updateProgress from moving the thumb.
	 */
	private boolean dragging;

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	private final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			// Reposting itself each second keeps the loop alive. It ends when the bar hides or a
			// drag starts, and show starts it again.
			if (showing && !dragging) {
				handler.postDelayed(this, 1000);
			}
		}
	};

	public MediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0xB0000000);
		// The order views are added is their order on the bar, and subclasses insert extra buttons
		// by index into that order.
		pauseButton = addButton(-1, android.R.drawable.ic_media_play, new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayPause();
				show(DEFAULT_TIMEOUT);
			}
		});
		currentTime = addText();
		seekBar = new SeekBar(context);
		// With 1000 steps, progress p stands for p/1000 of the duration.
		seekBar.setMax(1000);
		// Width 0 with weight 1 lets the seek bar take all the width the buttons and texts leave.
		bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		endTime = addText();
		addButton(-1, android.R.drawable.ic_menu_crop, new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					player.toggleAspectRatio();
				}
				show(DEFAULT_TIMEOUT);
			}
		});
		addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM));

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				// Timeout 0 keeps the bar up for the whole drag.
				show(0);
				dragging = true;
			}

			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// updateProgress's setProgress also fires this listener; fromUser false skips
				// those calls so they never seek.
				if (!fromUser || player == null) {
					return;
				}
				// The long product avoids int overflow. A 2-hour video is 7,200,000 ms, and times
				// progress 500 that is 3.6e9, past Integer.MAX_VALUE; in long it gives 3,600,000
				// ms.
				int position = (int) ((long) player.getDuration() * progress / 1000);
				player.seekTo(position);
				currentTime.setText(stringForTime(position));
				// Seeks without a drag, such as by keys, restart the 3 s timeout.
				show(dragging ? 0 : DEFAULT_TIMEOUT);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// Clearing dragging before show lets show restart the progress loop that stopped
				// during the drag.
				dragging = false;
				show(DEFAULT_TIMEOUT);
			}
		});
		// The bar starts gone, matching showing being false.
		super.setVisibility(GONE);
	}

	/** Adds a button to the bar at index (-1: at the end). */
	protected ImageButton addButton(int index, int icon, OnClickListener listener) {
		ImageButton button = new ImageButton(getContext());
		button.setImageResource(icon);
		button.setOnClickListener(listener);
		// A negative index appends after the current last child.
		bar.addView(button, index < 0 ? bar.getChildCount() : index);
		return button;
	}

	private TextView addText() {
		TextView text = new TextView(getContext());
		text.setTextColor(Color.WHITE);
		text.setPadding(8, 0, 8, 0);
		bar.addView(text);
		return text;
	}

	/**
	 * Negative times read as 0, and hours appear only from one hour up. For example, 3,725,000 ms
	 * gives s = 3725 and "1:02:05", while 65,000 ms gives "1:05".
	 */
	static String stringForTime(int ms) {
		int s = Math.max(ms, 0) / 1000;
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		// Refreshes the icon at once for the new player; a null player shows play.
		updatePausePlay();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The bar's children follow the view, so a disabled controller also disables its buttons
		// and seek bar.
		for (int i = 0; i < bar.getChildCount(); i++) {
			bar.getChildAt(i).setEnabled(enabled);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** Shows the bar; it hides itself after timeout ms, or stays with 0. */
	public void show(int timeout) {
		// Visibility changes only on the hidden-to-shown transition; the rest runs on every call.
		if (!showing) {
			showing = true;
			setVisibility(VISIBLE);
		}
		updatePausePlay();
		// Removing before posting keeps a single progress loop, however often show is called.
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
		handler.removeCallbacks(hideRunnable);
		// 0 leaves no pending hide, so the bar stays until hide is called.
		if (timeout != 0) {
			handler.postDelayed(hideRunnable, timeout);
		}
	}

	public void hide() {
		handler.removeCallbacks(hideRunnable);
		handler.removeCallbacks(progressRunnable);
		if (showing) {
			showing = false;
			setVisibility(GONE);
		}
	}

	/** Stops the timers. */
	public void release() {
		// A null token removes every pending runnable and message on this handler; showing and the
		// visibility are left as they are.
		handler.removeCallbacksAndMessages(null);
	}

	private void togglePlayPause() {
		if (player == null) {
			return;
		}
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePausePlay();
	}

	private void updatePausePlay() {
		pauseButton.setImageResource(player != null && player.isPlaying()
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void updateProgress() {
		// While dragging, the thumb belongs to the user and is not overwritten.
		if (player == null || dragging) {
			return;
		}
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// Progress is scaled to 1000, so 30,000 ms of 120,000 ms gives 250. A zero or unknown
		// duration gives 0 instead of dividing by zero.
		seekBar.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
		// The buffer percentage goes onto the same scale: 40 becomes 400.
		seekBar.setSecondaryProgress(player.getBufferPercentage() * 10);
		currentTime.setText(stringForTime(position));
		endTime.setText(stringForTime(duration));
	}

	/** Keys reaching a focused button keep the bar up; back hides it; media keys play or pause. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		// Back is consumed on both down and up while the bar shows, so it doesn't reach the
		// activity; the hide happens on down.
		if (keyCode == KeyEvent.KEYCODE_BACK && showing) {
			if (down) {
				hide();
			}
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			boolean playing = player != null && player.isPlaying();
			// MEDIA_PLAY toggles only when paused, MEDIA_PAUSE only when playing, and PLAY_PAUSE
			// and HEADSETHOOK always. MEDIA_PAUSE while paused changes nothing but still shows the
			// bar.
			if (down && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ? !playing
					: keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE || playing)) {
				togglePlayPause();
			}
			show(DEFAULT_TIMEOUT);
			return true;
		}
		// Other keys keep the bar up and go on to the focused child, such as a button or the seek
		// bar.
		show(DEFAULT_TIMEOUT);
		return super.dispatchKeyEvent(event);
	}
}
