/*
 * Tests a URI or path against the subtitle extensions after lowercasing it, so "Movie.SRT" matches
 * an "srt" entry. Null is never a subtitle.
 */
package subtitle;

import media.MediaConstants;

/**
 * Tells subtitle files by their extension (MediaConstants.subtitleExtensions).
 */
public class SubtitleFilter {

	public static boolean isSubtitle(String uriOrPath) {
		if (uriOrPath == null) {
			return false;
		}
		String lower = uriOrPath.toLowerCase();
		for (String extension : MediaConstants.subtitleExtensions) {
			if (lower.endsWith("." + extension)) {
				return true;
			}
		}
		return false;
	}
}
