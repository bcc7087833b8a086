/*
 * A view that takes the video's size and rotation and fits itself to that aspect. fit holds the
 * sizing arithmetic that both renderers call from onMeasure.
 */
package render;

/**
 * A view showing mirrored video. It fits itself to the video's aspect within the space its parent
 * gives it.
 */
public interface VideoRenderer {
    /** rotation in degrees; at 90 and 270 the picture stands on its side, so width and height swap. */
    void setVideoSize(int width, int height, int rotation);

    /** The largest size of the video's aspect within maxWidth x maxHeight; the whole space if no size is known. */
    static int[] fit(int maxWidth, int maxHeight, int width, int height, int rotation) {
        if (width <= 0 || height <= 0) return new int[] {maxWidth, maxHeight};
        // At 90 or 270 degrees, a 1920x1080 video is fitted as 1080x1920.
        if (rotation % 180 == 90) {
            int t = width;
            width = height;
            height = t;
        }
        // Aspects are compared by cross-multiplying in long, which avoids both division and int
        // overflow. Example: space 1920x1080 and video 640x480 give 1920*480 = 921600 > 1080*640 =
        // 691200, so the space is the wider; width becomes 1080*640/480 = 1440 at the full height
        // of 1080.
        if ((long) maxWidth * height > (long) maxHeight * width) {
            return new int[] {(int) ((long) maxHeight * width / height), maxHeight};
        }
        return new int[] {maxWidth, (int) ((long) maxWidth * height / width)};
    }
}
