/*
 * Parses subtitle text into a TreeMap of cues keyed by start ms. parse normalizes line endings and
 * picks one parser by content. Every parser reports its cues through add, which drops invalid ones
 * and merges cues with the same start. The srt and ssa parsers read times through time(), while
 * SAMI and MicroDVD carry their own numbers.
 */
package subtitles;

import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed subtitle file. captions is keyed by start time in ms, so its values run in time order;
 * cues starting at the same time are joined. parse() reads SubRip (srt), WebVTT, SSA/ASS, SAMI
 * (smi) and MicroDVD (sub) text, telling the format from the content.
 */
public class SubtitleDocument {

	/**
	 * Hours are optional; the fraction has one to three digits and follows a comma or a dot.
	 */
	private static final Pattern TIME =
			Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
	private static final Pattern SAMI_SYNC =
			Pattern.compile("<sync\\s+start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * MULTILINE makes ^ and $ match at each line of the whole text.
	 */
	private static final Pattern MICRODVD =
			Pattern.compile("^\\{(\\d+)\\}\\{(\\d+)\\}(.*)$", Pattern.MULTILINE);

	public final TreeMap<Integer, SubtitleCue> captions = new TreeMap<Integer, SubtitleCue>();

	/** Returns null when the text holds no cue. */
	public static SubtitleDocument parse(String s) {
		SubtitleDocument doc = new SubtitleDocument();
		// Removing the BOM and turning CRLF and CR into LF first lets the parsers split on "\n"
		// and find "\nDialogue:".
		s = s.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
		// SAMI first: its <STYLE><!-- ... --></STYLE> block holds "-->" too.
		if (SAMI_SYNC.matcher(s).find()) {
			doc.parseSami(s);
		} else if (s.contains("-->")) {
			doc.parseSrt(s.split("\n"));
		} else if (s.contains("\nDialogue:")) {
			doc.parseSsa(s.split("\n"));
		} else {
			doc.parseMicroDvd(s);
		}
		return doc.captions.isEmpty() ? null : doc;
	}

	private void add(int from, int to, String text) {
		// A -1 from time() is rejected here, and so are reversed ranges and empty text.
		if (from < 0 || to < from || text.isEmpty()) {
			return;
		}
		SubtitleCue cue = captions.get(from);
		if (cue != null) {
			// A second cue with the same start keeps the first cue's end time.
			cue.text += "<br>" + text;
		} else {
			captions.put(from, new SubtitleCue(from, to, text));
		}
	}

	/** "h:mm:ss,mmm", "mm:ss.mmm" or "h:mm:ss.cc" in ms; -1 if there is none. */
	private static int time(String s) {
		Matcher m = TIME.matcher(s);
		if (!m.find()) {
			return -1;
		}
		int h = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
		// The fraction is padded to three digits: "5" gives 500, and SSA's centiseconds "25" give
		// 250. Example: "01:02:03,5" is ((1*60+2)*60+3)*1000+500 = 3723500.
		int ms = Integer.parseInt((m.group(4) + "00").substring(0, 3));
		return ((h * 60 + Integer.parseInt(m.group(2))) * 60 + Integer.parseInt(m.group(3))) * 1000
				+ ms;
	}

	/** SubRip and WebVTT: a "from --> to" line, then the text lines up to a blank line. */
	private void parseSrt(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			int arrow = lines[i].indexOf("-->");
			if (arrow < 0) {
				continue;
			}
			int from = time(lines[i].substring(0, arrow));
			// time() uses find, so WebVTT settings after the end time are ignored.
			int to = time(lines[i].substring(arrow + 3));
			StringBuilder text = new StringBuilder();
			// Text runs to the next blank line. Cue numbers and a WEBVTT header contain no "-->",
			// so the outer loop skips them.
			while (i + 1 < lines.length && !lines[i + 1].trim().isEmpty()) {
				text.append(text.length() > 0 ? "<br>" : "").append(lines[++i]);
			}
			add(from, to, text.toString());
		}
	}

	/** "Dialogue: layer,start,end,style,name,marginL,marginR,marginV,effect,text". */
	private void parseSsa(String[] lines) {
		for (String line : lines) {
			// A limit of 10 keeps any commas inside the text in the last field.
			String[] f = line.split(",", 10);
			if (line.startsWith("Dialogue:") && f.length == 10) {
				// Override blocks in braces are removed, and the \N and \n line breaks become
				// <br>.
				add(time(f[1]), time(f[2]), f[9].replaceAll("\\{[^}]*\\}", "")
						.replace("\\N", "<br>").replace("\\n", "<br>").trim());
			}
		}
	}

	/** Each SYNC's text lasts until the next SYNC; "&nbsp;" alone clears. */
	private void parseSami(String s) {
		Matcher m = SAMI_SYNC.matcher(s);
		// Text before the first SYNC is the header and is never added, because start stays -1
		// until then.
		int start = -1;
		int textStart = 0;
		while (true) {
			boolean found = m.find();
			// Each SYNC found closes the previous one's text, which ends at the new start; the
			// last text runs to the end of the file with Integer.MAX_VALUE as its end. Example:
			// SYNC 1000 "Hi" then SYNC 3000 "&nbsp;" gives a cue from 1000 to 3000; the second
			// text trims to empty and add drops it.
			if (start >= 0) {
				String text = s.substring(textStart, found ? m.start() : s.length())
						.replaceAll("(?i)</?(p|body|sami)\\b[^>]*>", "").replace("&nbsp;", " ").trim();
				add(start, found ? Integer.parseInt(m.group(1)) : Integer.MAX_VALUE, text);
			}
			if (!found) {
				return;
			}
			start = Integer.parseInt(m.group(1));
			textStart = m.end();
		}
	}

	/** "{startFrame}{endFrame}text|text" at 23.976 fps, or the rate a "{1}{1}fps" line gives. */
	private void parseMicroDvd(String s) {
		Matcher m = MICRODVD.matcher(s);
		double fps = 23.976;
		while (m.find()) {
			String text = m.group(3).trim();
			if (m.group(1).equals("1") && m.group(2).equals("1") && text.matches("\\d+(\\.\\d+)?")) {
				// The new rate applies only to the lines after this one.
				fps = Double.parseDouble(text);
				continue;
			}
			// Long arithmetic keeps frame*1000 from overflowing. Example at 23.976 fps: {48}{96}
			// gives 48000/23.976 = 2002 ms to 4004 ms.
			add((int) (Long.parseLong(m.group(1)) * 1000 / fps),
					(int) (Long.parseLong(m.group(2)) * 1000 / fps), text.replace("|", "<br>"));
		}
	}
}
