/*
 * Maps a MIME type to a drawable by its top-level type only, through one shared instance.
 */
package device;

import android.content.Context;

import com.velderex.receiver.R;

/**
 * Picks a list icon from a MIME type's kind. 0 means no icon is known and the caller uses its
 * generic file icon.
 */
public class IconResolver {

	private static IconResolver instance;

	public static synchronized IconResolver getInstance(Context context) {
		// The first call creates the instance; later calls return it whatever context they pass.
		if (instance == null) {
			instance = new IconResolver();
		}
		return instance;
	}

	public int getIconForMime(String mime) {
		// Matching is by case-sensitive prefix: "video/mp4" gives the video icon, while
		// "application/ogg" or "Video/mp4" gives 0.
		if (mime == null) {
			return 0;
		} else if (mime.startsWith("audio/")) {
			return R.drawable.ic_launcher_audio;
		} else if (mime.startsWith("video/")) {
			return R.drawable.ic_launcher_video;
		} else if (mime.startsWith("image/")) {
			return R.drawable.ic_launcher_image;
		}
		return 0;
	}
}
