/*
 * Both arrays hold lower-case values without dots; callers do the matching against them.
 */
package media;

/**
 * Subtitle formats known to the players: the MIME types a DLNA resource may carry for a subtitle,
 * and the file extensions (without the dot) looked for next to a video.
 */
public class MediaConstants {
    public static final String[] subtitleMimeTypes = {"text/srt", "application/x-subrip", "smi/caption", "text/vtt", "text/x-ssa"};

    public static final String[] subtitleExtensions = {"srt", "smi", "ssa", "ass", "vtt", "sub"};
}
