/*
 * Checks AudioPlayer's asynchronous prepare and its error path against ShadowMediaPlayer, which is
 * told beforehand what each data source yields. The listeners set by newPlayer append to events in
 * the order they fire, so each test compares the exact list.
 */
package audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();

	private AudioPlayer newPlayer() {
		AudioPlayer player = new AudioPlayer(app);
		// Each listener adds one string, which lets a test prove that prepared and error fire
		// exactly as often as expected.
		player.setPreparedListener(p -> events.add("prepared"));
		player.setPlaybackErrorListener((p, what, extra) -> events.add("error " + what));
		return player;
	}

	@Test
	public void startBeforePreparePlaysOncePrepared() {
		String uri = "http://127.0.0.1:8080/song.mp3";
		// MediaInfo(5000, 200) is a 5000 ms duration and a 200 ms preparation delay, so the player
		// cannot be prepared until the looper passes 200 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
				new ShadowMediaPlayer.MediaInfo(5000, 200));
		AudioPlayer player = newPlayer();
		player.setAudioPath(uri);
		// start before prepare completes only records the request, so isPlaying is still false
		// right after it.
		player.start();
		assertFalse(player.isPlaying());
		// 300 ms covers the 200 ms delay: the prepared listener fires once and the pending start
		// then takes effect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(List.of("prepared"), events);
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getDuration());
	}

	@Test
	public void reportsErrorAfterSoftwareFallbackFails() {
		String uri = "http://127.0.0.1:8080/missing.mp3";
		// addException makes setting this URI as the data source throw the given IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(uri)),
				new IOException("not found"));
		AudioPlayer player = newPlayer();
		player.setPlayerType(0);
		player.setAudioPath(uri);
		player.start();
		shadowOf(Looper.getMainLooper()).idle();
		// The failure reaches the error listener once, as MEDIA_ERROR_UNKNOWN, and prepared is
		// never recorded.
		assertEquals(List.of("error " + MediaPlayer.MEDIA_ERROR_UNKNOWN), events);
		assertFalse(player.isPlaying());
	}
}
