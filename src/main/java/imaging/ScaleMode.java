/*
 * Reduces an ImageView's scale type to two modes: fit the whole image inside the view, or crop to
 * fill it.
 */
package imaging;

import android.widget.ImageView;

public enum ScaleMode {

	FIT_INSIDE,

	CROP;

	/**
	 * Any scale type not listed falls to default and maps to CROP.
	 */
	public static ScaleMode fromView(ImageView imageView) {
		switch (imageView.getScaleType()) {
		case FIT_CENTER:
		case FIT_XY:
		case FIT_START:
		case FIT_END:
		case CENTER_INSIDE:
			return FIT_INSIDE;
		case CENTER:
		case CENTER_CROP:
		case MATRIX:
		default:
			return CROP;
		}
	}
}
