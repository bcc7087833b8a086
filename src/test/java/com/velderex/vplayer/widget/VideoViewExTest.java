/*
 * Exercises VideoViewEx against ShadowMediaPlayer, which is told that the test URI lasts 4000 ms.
 * setUp builds the view through a subclass that flags when subtitles have loaded, records
 * prepared, completion and timed-text callbacks in events in arrival order, and selects the
 * surface mode whose first child is a TextureView. play supplies a surface, sets the URI and
 * starts. Each test then advances the main-looper clock and checks which events have arrived.
 * Subtitle tests load a temp file and wait for the flag before they play.
 */
package com.velderex.vplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import subtitles.SubtitleDocument;

@RunWith(RobolectricTestRunner.class)
public class VideoViewExTest {

	private static final Uri VIDEO = Uri.parse("http://127.0.0.1:8080/video.mp4");

	private Activity activity;
	private boolean subtitlesLoaded;
	private VideoViewEx videoView;
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// MediaInfo(4000, 0) gives a 4000 ms duration and a 0 ms preparation delay. prepared
		// therefore fires on the first idle, and completion fires after 4 s of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, VIDEO),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		videoView = new VideoViewEx(activity, null) {
			@Override
			void onSubtitlesLoaded(Uri uri, SubtitleDocument document) {
				super.onSubtitlesLoaded(uri, document);
				// The flag is set after the superclass has handled the document, so loadSubtitles
				// stops waiting only once the cues are in place.
				subtitlesLoaded = true;
			}
		};
		videoView.setOnPreparedListener(vw -> events.add("prepared"));
		videoView.setOnCompletionListener(vw -> events.add("completion"));
		videoView.setOnTimedTextListener((vw, text) -> events.add("text:" + text));
		videoView.setMediaController(new OverlayMediaController(activity, null));
		videoView.setSurfaceView(true);
		activity.setContentView(videoView);
	}

	/**
	 * Makes the surface available first, then sets the URI and starts. The idle runs the prepare,
	 * so the prepared event is recorded before play returns.
	 */
	private void play() {
		((TextureView) videoView.getChildAt(0)).getSurfaceTextureListener()
				.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
		videoView.setVideoURI(VIDEO);
		videoView.start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsToCompletion() {
		play();
		assertEquals(List.of("prepared"), events);
		assertTrue(videoView.isPlaying());
		// 4100 ms passes the 4000 ms duration with some margin, so completion must have fired and
		// playback stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
		assertEquals(List.of("prepared", "completion"), events);
		assertFalse(videoView.isPlaying());
	}

	@Test
	public void playKeyResumesPausedVideo() {
		play();
		videoView.pause();
		assertFalse(videoView.isPlaying());
		// The key goes straight to onKeyDown, with no focus or dispatch, so only the view's own
		// key handling is tested.
		videoView.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
		assertTrue(videoView.isPlaying());
	}

	@Test
	public void srtCueShownAtItsTime() throws Exception {
		loadSubtitles(".srt", "1\r\n00:00:01,000 --> 00:00:02,000\r\nHello\r\n\r\n");
		play();
		// The cue starts at 1000 ms. After 900 ms it must not be shown yet; after 1500 ms in all,
		// it must be.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(events.contains("text:Hello"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(events.contains("text:Hello"));
	}

	@Test
	public void samiWithAStyleBlockShowsItsCuesAtTheirTimes() throws Exception {
		loadSubtitles(".smi", "<SAMI><HEAD><STYLE TYPE=\"text/css\"><!--\nP { margin-left: 8pt; }\n"
				+ ".ENCC { Name: English; lang: en-US; }\n--></STYLE></HEAD><BODY>\n"
				+ "<SYNC Start=1000><P Class=ENCC>One\n<SYNC Start=2000><P Class=ENCC>Two\n</BODY></SAMI>");
		play();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Only One is shown at 1500 ms, and Two follows by 2500 ms. The STYLE block must neither
		// become a cue nor shift the timing.
		assertEquals(List.of("prepared", "text:One"), events);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("prepared", "text:One", "text:Two"), events);
	}

	private void loadSubtitles(String suffix, String text) throws Exception {
		File file = File.createTempFile("cue", suffix);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		videoView.loadSubtitles(Uri.fromFile(file), "auto");
		// Loading is asynchronous. The test waits up to 500 rounds of 10 ms and idles the main
		// looper each round so a result posted there can arrive. If loading never finishes, the
		// test goes on and its cue checks fail.
		for (int i = 0; i < 500 && !subtitlesLoaded; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
