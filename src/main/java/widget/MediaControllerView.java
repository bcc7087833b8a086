/*
 * Wraps MediaController's show and hide so the OverlayListener fires only on real changes: show
 * reports only a change from hidden to showing, and hide reports only when the controller was
 * showing.
 */
package widget;

import android.content.Context;
import android.widget.MediaController;

/**
 * The system media controller, telling an OverlayListener when it is shown and hidden.
 */
public class MediaControllerView extends MediaController {

	public interface OverlayListener {
		void onOverlayShow();

		void onOverlayHide();
	}

	private OverlayListener overlayListener;

	public MediaControllerView(Context context) {
		super(context);
	}

	public void setOverlayListener(OverlayListener overlayListener) {
		this.overlayListener = overlayListener;
	}

	@Override
	public void show(int timeout) {
		// show is called again while visible to restart the timeout; comparing the state before
		// and after keeps such calls from reporting again.
		boolean wasShowing = isShowing();
		super.show(timeout);
		if (!wasShowing && isShowing() && overlayListener != null) {
			overlayListener.onOverlayShow();
		}
	}

	@Override
	public void hide() {
		boolean wasShowing = isShowing();
		super.hide();
		if (wasShowing && overlayListener != null) {
			overlayListener.onOverlayHide();
		}
	}
}
