/*
 * A plain mutable cue: start and end times in ms, each wrapped in Time, plus the text.
 * SubtitleDocument merges cues by appending to text.
 */
package subtitles;

/**
 * One caption, shown from {@code from} to {@code to}. The text may hold HTML (line breaks as
 * &lt;br&gt;).
 */
public class SubtitleCue {

	public static class Time {
		private final int ms;

		public Time(int ms) {
			this.ms = ms;
		}

		public int getTimePosition() {
			return ms;
		}
	}

	public Time from;
	public Time to;
	public String text;

	public SubtitleCue(int fromMs, int toMs, String text) {
		this.from = new Time(fromMs);
		this.to = new Time(toMs);
		this.text = text;
	}
}
