package mediaload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Scanner;

import jcifs.smb.SmbFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smb.DeviceRegistry;

/** Local folders, and SMB through a real smbd on 127.0.0.1 (src/test/sh/samba.sh). */
@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

	private static final String SERVER = "smb://127.0.0.1/";
	/**
	 * Process id printed by samba.sh, used to end the daemon after the class.
	 */
	private static long smbd;

	@BeforeClass
	public static void startSamba() throws Exception {
		File dir = Files.createTempDirectory("smbd").toFile();
		Process script = new ProcessBuilder("bash", "src/test/sh/samba.sh", dir.getPath())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The first whitespace-separated token on the script's stdout is the daemon's pid; stderr
		// goes to the test output.
		String pid = new Scanner(script.getInputStream()).next();
		// The script itself must exit with 0; the daemon it started keeps running until stopSamba
		// ends it by pid.
		assertEquals(0, script.waitFor());
		smbd = Long.parseLong(pid);
	}

	@AfterClass
	public static void stopSamba() {
		// Acts only if the pid still names a live process; destroy asks it to end and
		// onExit().join waits until it has.
		ProcessHandle.of(smbd).ifPresent(p -> {
			p.destroy();
			p.onExit().join();
		});
	}

	private static class Result implements MediaLoader.Listener {
		ArrayList<MediaItem> items;
		Object error;
		boolean done;
		String askedUser;

		public void onComplete(ArrayList<MediaItem> items) {
			this.items = items;
			done = true;
		}

		public void onError(Object reason) {
			error = reason;
			done = true;
		}

		public void onProgress(ArrayList<MediaItem> items) {
		}

		/**
		 * Records the user name offered and returns false, declining to supply other credentials,
		 * which in the wrong-password test ends the load in onError.
		 */
		public boolean onCredentialsNeeded(StringBuilder user, StringBuilder pass, StringBuilder domain) {
			askedUser = user.toString();
			return false;
		}
	}

	private static Result load(MediaLoader loader, String path) throws Exception {
		Result result = new Result();
		loader.setListener(result);
		loader.load(path, null, null, null);
		// Up to 1000 rounds of idling the main looper and sleeping 20 ms, about 20 seconds, for
		// the loader to deliver a result.
		for (int i = 0; i < 1000 && !result.done; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(result.done);
		return result;
	}

	private static MediaLoader smbLoader(String url) throws Exception {
		return new MediaLoader(RuntimeEnvironment.getApplication(), new SmbFile(url));
	}

	private static String names(Result result) {
		StringBuilder names = new StringBuilder();
		for (MediaItem item : result.items) {
			names.append(item.getName()).append(item.isDirectory() ? "/ " : " ");
		}
		// trim drops the space after the last name.
		return names.toString().trim();
	}

	@Test
	public void localFolderListsFoldersFirstSortedWithKindsAndSubtitle() throws Exception {
		File dir = Files.createTempDirectory("media").toFile();
		for (String name : new String[] {"b", "A"}) {
			new File(dir, name).mkdir();
		}
		for (String name : new String[] {"song.mp3", "Movie.mkv", "movie.srt", "pic.jpg"}) {
			new File(dir, name).createNewFile();
		}
		Result result = load(new MediaLoader(RuntimeEnvironment.getApplication(), dir), dir.getPath());

		// Folders first, then files, each group in name order, with the slash marking folders.
		assertEquals("A/ b/ Movie.mkv movie.srt pic.jpg song.mp3", names(result));
		// Index 2 is the first file after the two folders.
		MediaItem movie = result.items.get(2);
		assertTrue(movie.isVideo());
		assertEquals("file://" + new File(dir, "movie.srt").getPath(), movie.getSubtitleUri());
		assertTrue(result.items.get(4).isImage());
		assertTrue(result.items.get(5).isAudio());
	}

	@Test
	public void smbListsShareFolderAndAudioFileServedOverHttp() throws Exception {
		DeviceRegistry.saveCredentials(SERVER, "nobody", "secret", "");

		// IPC$ and backup$ are administrative shares and stay hidden at server level.
		assertEquals("media/", names(load(smbLoader(SERVER), SERVER)));
		Result share = load(smbLoader(SERVER + "media/"), SERVER + "media/");
		assertEquals("Music/ clip.mp4 clip.srt", names(share));
		// clip.srt becomes clip.mp4's subtitle; its URI ends in the server address, share and file
		// name.
		assertTrue(share.items.get(1).getSubtitleUri().endsWith("/127.0.0.1/media/clip.srt"));

		Result folder = load(smbLoader(SERVER + "media/Music/"), SERVER + "media/Music/");
		MediaItem song = folder.items.get(0);
		assertTrue(song.isAudio());
		// The SMB file is read back through the HTTP URI from getUri; the test data holds abc.
		try (InputStream in = new URL(song.getUri()).openStream()) {
			assertEquals("abc", new Scanner(in).next());
		}
	}

	@Test
	public void smbShareEndingInDollarListsItsFolders() throws Exception {
		DeviceRegistry.saveCredentials(SERVER, "nobody", "secret", "");
		// Opened by name, backup$ lists the same entries as media/.
		assertEquals("Music/ clip.mp4 clip.srt", names(load(smbLoader(SERVER + "backup$/"), SERVER + "backup$/")));
	}

	@Test
	public void smbWrongCredentialsAskTheListener() throws Exception {
		DeviceRegistry.saveCredentials(SERVER, "nobody", "wrong", "");
		Result result = load(smbLoader(SERVER + "media/"), SERVER + "media/");

		// The saved user name is offered back to the listener.
		assertEquals("nobody", result.askedUser);
		assertNull(result.items);
		assertNotNull(result.error);
		assertFalse(result.error.toString().isEmpty());
	}
}
