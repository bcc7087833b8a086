/*
 * Adds three buttons to the base bar, each hidden until a click listener is given. The show and
 * hide overrides report only real transitions to the OverlayListener. The base show() and the
 * timed hideRunnable both call these overrides, so every path is reported.
 */
package com.velderex.vplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The player overlay: the control bar with prev/next (shown once their listeners are set) and the
 * subtitle button, telling an OverlayListener when it appears and goes.
 */
public class OverlayMediaController extends MediaController {

	public interface OverlayListener {
		void onOverlayShown();

		void onOverlayHidden();
	}

	private final ImageButton prevButton;
	private final ImageButton nextButton;
	private final ImageButton subtitleButton;
	private OverlayListener overlayListener;

	public OverlayMediaController(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 puts prev before play/pause. Next then goes to index 2, right after play/pause,
		// and subtitle goes at the end, after the aspect button.
		prevButton = addButton(0, android.R.drawable.ic_media_previous, null);
		nextButton = addButton(2, android.R.drawable.ic_media_next, null);
		subtitleButton = addButton(-1, android.R.drawable.ic_menu_sort_alphabetically, null);
		// All three extra buttons start hidden.
		setPrevNextListeners(null, null);
		setSubtitleListener(null);
	}

	public void setOverlayListener(OverlayListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	/**
	 * The parameter order is next first, then prev; a null listener hides its button.
	 */
	public void setPrevNextListeners(OnClickListener next, OnClickListener prev) {
		nextButton.setOnClickListener(next);
		nextButton.setVisibility(next != null ? VISIBLE : GONE);
		prevButton.setOnClickListener(prev);
		prevButton.setVisibility(prev != null ? VISIBLE : GONE);
	}

	public void setSubtitleListener(OnClickListener listener) {
		subtitleButton.setOnClickListener(listener);
		subtitleButton.setVisibility(listener != null ? VISIBLE : GONE);
	}

	@Override
	public void show(int timeout) {
		// Read before super.show changes it, so onOverlayShown fires only when the bar was hidden.
		boolean wasShowing = isShowing();
		super.show(timeout);
		if (!wasShowing && overlayListener != null) {
			overlayListener.onOverlayShown();
		}
	}

	@Override
	public void hide() {
		boolean wasShowing = isShowing();
		super.hide();
		if (wasShowing && overlayListener != null) {
			overlayListener.onOverlayHidden();
		}
	}
}
