/*
 * Runs the receiver's AirPlay handling end to end by calling the AirPlayListener that the server
 * exposes, as a connected sender would: video, HLS and external-player playback, photos, audio
 * metadata, the passcode screen, mirroring, the trial limit and recording. Entry points that start
 * a screen and wait on it run on their own thread through launched, which builds the started
 * activity and pumps the main looper until the call returns. setUp turns texture views on in the
 * shared preferences, and giveSurface supplies the surface a real window would.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velderex.receiver.R;
import com.velderex.vplayer.widget.VideoViewEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import airplay.AirPlayServer;

/** The AirPlay jobs, each started through the server's listener as the receiver registers it. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayTest {

    private Application app;
    private AirPlayServer.AirPlayListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ((VeldeRexAppImpl) app).getMeltaVoThread();
        listener = AirPlayServer.invokeHandler;
        // Robolectric makes no SurfaceView surface; the texture views get one below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dlna_setting_playback_textureview", true)
                .putBoolean("airmirror_setting_use_textureview", true).commit();
    }

    @Test
    public void videoPlaysFromTheStartFractionReportsAndSeeks() throws Exception {
        String url = "http://127.0.0.1:8080/movie.mp4";
        // A 120000 ms video with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        // onVideoStart announces session 11 before onPlay opens the screen for it.
        listener.onVideoStart(11, url, "");
        // A start fraction of 0.5 of the 120 s video means playback begins at 60000 ms, which is
        // checked below.
        Activity video = launched(() -> listener.onPlay(11, url, 0.5f, "", "5ecr3tPsk"));
        VideoViewEx view = video.findViewById(R.id.surface_view);
        giveSurface(view.getChildAt(0));

        AirPlayServer.PlaybackInfo info = AirPlayServer.getPlaybackInfo(11);
        assertEquals(0, info.state); // playing
        // Duration is reported in seconds: 120000 ms becomes 120.
        assertEquals(120, info.duration, 0);
        assertEquals(60000, view.getCurrentPosition());
        // Seek to 90 s; after one second of looper time the reported position is 91.
        listener.onSeek(11, 90);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(91, info.position, 0);
        listener.onPlaybackState(11, 0);
        assertEquals(1, info.state); // paused
        listener.onVideoStop(11);
        assertTrue(video.isFinishing());
        // No log message may contain the value passed as the last argument of onPlay.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("5ecr3tPsk"));
        }
    }

    @Test
    public void externalPlayerGetsTheVideoAndTheSessionPlays() throws Exception {
        ((VeldeRexAppImpl) app).getSettings().setPlaybackPlayer(3);
        Activity video = launched(() -> listener.onPlay(13, "http://127.0.0.1:8080/movie.mp4", 0, "", ""));
        // With player setting 3, the video screen hands the URL to another activity started for a
        // result instead of playing it itself.
        assertEquals("http://127.0.0.1:8080/movie.mp4",
                shadowOf(video).getNextStartedActivityForResult().intent.getDataString());
        // The session still reports state 0, playing, while the other activity plays the video.
        assertEquals(0, AirPlayServer.getPlaybackInfo(13).state);
    }

    @Test
    public void hlsWithoutHeadersPlaysInExoPlayer() throws Exception {
        // An .m3u8 URL with empty headers opens ExoPlayerActivity rather than the default video
        // screen.
        Activity exo = launched(() -> listener.onPlay(14, "http://127.0.0.1:8080/live.m3u8", 0, "", ""));
        assertEquals(ExoPlayerActivity.class, exo.getClass());
        listener.onVideoStop(14);
        assertTrue(exo.isFinishing());
    }

    @Test
    public void photoFileIsShown() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), png(7, 5));
        // The image screen is built for session 12 first, so it is already showing when
        // onShowImage delivers the file path.
        Activity screen = Robolectric.buildActivity(AirPlayImageActivity.class,
                new Intent(app, AirPlayImageActivity.class).putExtra("session_id", 12L)).setup().get();
        listener.onShowImage(12, photo.getPath(), "");
        ImageView image = screen.findViewById(R.id.image);
        // The image is loaded off the main thread; the loop waits up to about 5 s (500 × 10 ms),
        // idling the looper so the display step can run, until the rounded drawable appears.
        for (int i = 0; i < 500 && !(image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(image.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }

    @Test
    public void trackMetadataAndArtShowAgainAfterANewStream() throws Exception {
        // A 7×5 PNG; its width of 7 identifies it on screen.
        byte[] art = png(7, 5);
        // The audio session starts before the screen exists, and the metadata and art arrive after
        // it is built.
        listener.onAudioStart();
        Activity screen = Robolectric.buildActivity(AirTunesActivity.class).setup().get();
        listener.onTrackName("Song");
        listener.onAlbumName("Album");
        listener.onArtistName("Artist");
        listener.onAlbumArt(art);
        assertEquals("Song", ((TextView) screen.findViewById(R.id.trackname)).getText().toString());
        assertEquals("Artist", ((TextView) screen.findViewById(R.id.artistname)).getText().toString());
        // No duration was sent, so the total time shows 00:00.
        assertEquals("00:00", ((TextView) screen.findViewById(R.id.totaltime)).getText().toString());
        assertEquals(7, shownBitmapWidth(screen));

        // A new stream and a freshly built screen: the same art sent again must be shown again and
        // not dropped.
        listener.onAudioStart();
        screen = Robolectric.buildActivity(AirTunesActivity.class).setup().get();
        listener.onTrackName("Song");
        listener.onAlbumArt(art);
        assertEquals(7, shownBitmapWidth(screen));
    }

    @Test
    public void passcodeDigitsShowAndHideAfterThirtySeconds() {
        listener.onShowPasscode("4071");
        // The passcode screen is started through the main looper, so it is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(AirPlayPasscodeUIActivity.class, intent).setup().get();
        int[] ids = {R.id.num_0, R.id.num_1, R.id.num_2, R.id.num_3};
        int[] digits = {R.drawable.num_4, R.drawable.num_0, R.drawable.num_7, R.drawable.num_1};
        // Each digit of "4071" maps, in order, to the view for that position and the drawable for
        // that digit.
        for (int i = 0; i < 4; i++) {
            ImageView digit = screen.findViewById(ids[i]);
            assertEquals(digits[i], shadowOf(digit.getDrawable()).getCreatedFromResId());
        }
        // After 29 s the screen is still open; 2 s more passes 30 s and it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void mirroringScreenHandsItsSurfaceToTheServer() throws Exception {
        Activity mirror = launched(() -> listener.onMirrorStart(21, "device", ""));
        // The server has no surface for the session until the texture view gets one.
        assertNull(AirPlayServer.getSurface(21));
        giveSurface(((ViewGroup) mirror.findViewById(R.id.root)).getChildAt(0));
        assertNotNull(AirPlayServer.getSurface(21));

        // A 1280×720 layout shows the mask view.
        listener.onMirrorLayout(21, 1280, 720, 0, 64);
        assertEquals(View.VISIBLE, mirror.findViewById(R.id.mask).getVisibility());
        // The navigation bar shown by a touch is hidden again 3 s later; the picture stays.
        View picture = ((ViewGroup) mirror.findViewById(R.id.root)).getChildAt(0);
        // Reporting the hide flag and then reporting it cleared imitates the navigation bar
        // appearing after a touch.
        picture.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        picture.setSystemUiVisibility(0);
        picture.dispatchSystemUiVisibilityChanged(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, picture.getVisibility());
        assertTrue((picture.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        listener.onMirrorStop(21);
        assertTrue(mirror.isFinishing());
    }

    @Test
    public void trialClosesTheMirroringScreenAfterFiveMinutesWhileUnlicensed() throws Exception {
        Activity mirror = launched(() -> listener.onMirrorStart(22, "device", ""));
        giveSurface(((ViewGroup) mirror.findViewById(R.id.root)).getChildAt(0));
        // Without a licence the screen stays open through 299 s and finishes once 300 s have
        // passed; finishing also releases the server's surface for session 22.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(mirror.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mirror.isFinishing());
        assertNull(AirPlayServer.getSurface(22));
    }

    @Test
    public void finishedRecordingToastsItsFile() {
        listener.onRecordFinished(true, "/sdcard/mirror.mp4");
        // The toast is posted to the main looper, so it is idled before the toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recorded file: /sdcard/mirror.mp4", ShadowToast.getTextOfLatestToast());
    }

    /** Runs a launch-and-wait entry point and builds the activity it starts, as the system would. */
    private Activity launched(Runnable entryPoint) throws Exception {
        // The entry point does not return until its screen is running, so it cannot run on the
        // test thread, which has to build that screen.
        Thread caller = new Thread(entryPoint);
        caller.start();
        Intent intent = null;
        // Polls every 10 ms, up to 500 times, for the start request the entry point makes.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        // Builds the activity class named in the intent with that same intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Keeps running main-looper work until the entry point returns, since it may be waiting on
        // something the screen does on the main thread.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    /** The window gives the texture view its surface. */
    private static void giveSurface(View textureView) {
        ((TextureView) textureView).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // The surface-available callback is called directly with a new SurfaceTexture and a
        // 320×240 size; idling then runs whatever that callback posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int shownBitmapWidth(Activity screen) {
        // Reads the width of the bitmap behind the album image, so 7 means the test PNG is shown.
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.album)).getDrawable()).getBitmap().getWidth();
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size, encoded as PNG by ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
