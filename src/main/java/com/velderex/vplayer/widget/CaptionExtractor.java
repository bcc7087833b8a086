/*
 * doInBackground runs off the main thread: it opens the URI by scheme, buffers every byte, decodes
 * and parses them. onPostExecute then passes the result back on the main thread. Any exception
 * along the way, whether opening, reading, decoding or parsing, becomes a null document.
 */
package com.velderex.vplayer.widget;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

import subtitles.SubtitleDocument;

/**
 * Reads a subtitle file (http(s), file or content URI) in the background, decodes it with the
 * given charset ("auto" or null: UTF-16 with a BOM, else UTF-8, else ISO-8859-1), parses it and
 * hands the document, or null on failure, to VideoViewEx.onSubtitlesLoaded.
 */
class CaptionExtractor extends AsyncTask<Void, Void, SubtitleDocument> {

	private final VideoViewEx vw;
	private final Uri uri;
	private final String charset;

	CaptionExtractor(VideoViewEx vw, Uri uri, String charset) {
		this.vw = vw;
		this.uri = uri;
		this.charset = charset;
	}

	@Override
	protected SubtitleDocument doInBackground(Void... params) {
		String scheme = uri.getScheme();
		// The scheme picks the source: http and https go through openHttp, no scheme or "file" is
		// a plain path, and anything else goes through the content resolver. Try-with-resources
		// closes whichever stream was opened.
		try (InputStream in = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
				? openHttp()
				: scheme == null || "file".equals(scheme) ? new FileInputStream(uri.getPath())
				: vw.getContext().getContentResolver().openInputStream(uri)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return SubtitleDocument.parse(decode(out.toByteArray()));
		} catch (Exception ex) {
			Log.w("CaptionExtractor", "Unable to read subtitles: " + uri, ex);
			return null;
		}
	}

	private InputStream openHttp() throws Exception {
		// With 10 s connect and read timeouts, a slow server ends in an exception, which is caught
		// above and gives a null document.
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn.getInputStream();
	}

	private String decode(byte[] b) throws Exception {
		if (charset != null && !"auto".equalsIgnoreCase(charset)) {
			// An unknown charset name throws here, and doInBackground then returns null.
			return new String(b, charset);
		}
		// FF FE and FE FF are the two UTF-16 byte order marks, little- and big-endian; Java's
		// UTF-16 decoder reads the mark to pick the order.
		if (b.length >= 2 && ((b[0] == (byte) 0xFF && b[1] == (byte) 0xFE)
				|| (b[0] == (byte) 0xFE && b[1] == (byte) 0xFF))) {
			return new String(b, StandardCharsets.UTF_16);
		}
		try {
			// A decoder from newDecoder throws on malformed input instead of replacing it. Invalid
			// UTF-8 therefore falls through to ISO-8859-1, which maps every byte to a character.
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException ex) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	@Override
	protected void onPostExecute(SubtitleDocument document) {
		vw.onSubtitlesLoaded(uri, document);
	}
}
