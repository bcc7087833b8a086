/*
 * Tests the media browsing screens against real data: a jUPnP MediaServer running on loopback and
 * found through DlnaDeviceRegistry, a remembered offline server woken by UDP packets sent to a
 * local socket, and a temporary directory of empty media files played by the built-in players or
 * by an external one. The rows helper polls a list adapter until a wanted row appears, and click
 * performs an item click and runs the main-thread work it causes. Started activities are read from
 * the application shadow and built with their intents. The registry, the test server, and the bind
 * and wake-on-LAN properties are torn down after each test.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.velderex.receiver.R;
import com.velderex.vplayer.widget.VideoViewEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import imaging.LimitedInputStream;

import media.dlna.DlnaDevice;
import media.dlna.DlnaDeviceRegistry;
import media.dlna.DlnaDeviceRegistryTest;
import media.dlna.UpnpConfiguration;
import mediaload.MediaItem;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The DMP list on a DLNA server on 127.0.0.1, waking an offline one, and playing picked files. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private UpnpServiceImpl server;

    @Before
    public void setUp() {
        // Set before anything starts the registry, so UPnP binds to loopback only.
        System.setProperty(UpnpConfiguration.BIND_PROPERTY, "127.0.0.1");
    }

    @After
    public void tearDown() {
        DlnaDeviceRegistry.stop();
        System.clearProperty(UpnpConfiguration.BIND_PROPERTY);
        System.clearProperty(DlnaDeviceRegistry.WOL_PROPERTY);
        // Only the first test starts a server, so the field may still be null here.
        if (server != null) {
            server.shutdown();
        }
    }

    /** The adapter's rows as text, once at least one holds want (waits up to 10 s). */
    static <T> List<String> rows(ListView list, Function<T, String> text, String want) throws Exception {
        // Each pass clears and rebuilds the list, so the result is one snapshot of the adapter. At
        // most 100 passes with a 100 ms sleep give about 10 s; if want never appears, the last
        // snapshot is returned.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 100 && !out.contains(want); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            out.clear();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                // The cast to T is unchecked: text must accept the adapter's item type.
                out.add(text.apply((T) list.getAdapter().getItem(j)));
            }
            Thread.sleep(100);
        }
        return out;
    }

    static void click(ListView list, int position) {
        // The position is passed as both position and row id, then the looper is idled so the
        // click's effects are done on return.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dmpListShowsServerAndItsRootListsInContentBrowse() throws Exception {
        // Reads the annotated Library class from DlnaDeviceRegistryTest into a local service; the
        // DefaultServiceManager creates its Library instance.
        LocalService<DlnaDeviceRegistryTest.Library> cds =
                new AnnotationLocalServiceBinder().read(DlnaDeviceRegistryTest.Library.class);
        cds.setManager(new DefaultServiceManager<>(cds, DlnaDeviceRegistryTest.Library.class));
        server = new UpnpServiceImpl(new UpnpConfiguration("127.0.0.1"));
        server.startup();
        // A local MediaServer device with UDN den-server and the name Den, hosted by the server
        // started above.
        server.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN("den-server")),
                new UDADeviceType("MediaServer"), new DeviceDetails("Den"), cds));
        DlnaDeviceRegistry.start(app);

        ListView devices = Robolectric.buildActivity(DMPDeviceBrowseActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // Waits until discovery puts Den in the list, then clicks its row.
        List<String> names = rows(devices, (DlnaDevice d) -> d.getName(), "Den");
        click(devices, names.indexOf("Den"));

        Intent browse = shadowOf(app).getNextStartedActivity();
        // Browse mode 1 with the device UDN as the path is how the device list opens a server; the
        // later tests use mode 0 with a directory path.
        assertEquals(1, browse.getIntExtra("BROWSE_MODE", 0));
        assertEquals("den-server", browse.getStringExtra("BROWSE_PATH"));
        Activity content = Robolectric.buildActivity(ContentBrowseActivity.class, browse).setup().get();
        // The Library service answers the root browse with five tracks, Track 0 to Track 4.
        assertEquals(List.of("Track 0", "Track 1", "Track 2", "Track 3", "Track 4"),
                rows(content.findViewById(android.R.id.list), (MediaItem m) -> m.getName(), "Track 4"));
        assertEquals("Den", content.getTitle().toString());
    }

    @Test
    public void offlineServerWakeUpSendsMagicPacketsAndReportsFailure() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The wake-on-LAN property sends the packets to the local receiver socket.
            System.setProperty(DlnaDeviceRegistry.WOL_PROPERTY, "127.0.0.1:" + receiver.getLocalPort());
            // The stored server does not answer, so clicking it asks for a wake-up, which the
            // positive button confirms.
            app.getSharedPreferences("dlna_devices", 0).edit().putString("nas-1", "NAS\n00:11:22:aa:bb:cc\nnull").commit();
            DlnaDeviceRegistry.start(app);

            ListView devices = Robolectric.buildActivity(DMPDeviceBrowseActivity.class).setup().get()
                    .findViewById(android.R.id.list);
            List<String> names = rows(devices, (DlnaDevice d) -> d.getName(), "NAS");
            click(devices, names.indexOf("NAS"));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Eleven 3 s steps (33 s of looper time) let the registry send all its packets and
            // then report that the server did not appear.
            for (int i = 0; i < 11; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            }

            // A wake-on-LAN magic packet: six 0xff bytes, then the MAC repeated 16 times, 6 + 16 ×
            // 6 = 102 bytes; (i - 6) % 6 walks through the MAC.
            byte[] expected = new byte[102];
            byte[] mac = {0x00, 0x11, 0x22, (byte) 0xaa, (byte) 0xbb, (byte) 0xcc};
            for (int i = 0; i < 102; i++) {
                expected[i] = i < 6 ? (byte) 0xff : mac[(i - 6) % 6];
            }
            receiver.setSoTimeout(2000);
            // Ten identical packets are expected, each within 2 s; a missing one makes receive
            // throw a timeout.
            for (int i = 0; i < 10; i++) {
                DatagramPacket packet = new DatagramPacket(new byte[200], 200);
                receiver.receive(packet);
                assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
            }
            AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.dlna_dms_wakeup_failed_message), shadowOf(failed).getMessage().toString());
            // The wake-up failed, so no browse screen was started.
            assertTrue(shadowOf(app).getNextStartedActivity() == null);
        }
    }

    @Test
    public void pickedVideoSongAndPhotoStartTheirPlayers() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        // The files are empty; the media player shadow is given their durations further down.
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg", "Movie.mkv", "Other.mkv", "song.mp3"}) {
            new File(dir, name).createNewFile();
        }
        // A subtitle file with the same base name as Movie.mkv, whose one cue shows "hello" from 1
        // s to 3 s.
        Files.writeString(new File(dir, "Movie.srt").toPath(), "1\n00:00:01,000 --> 00:00:03,000\nhello\n");
        Intent intent = new Intent(app, ContentBrowseActivity.class).putExtra("BROWSE_MODE", 0)
                .putExtra("BROWSE_PATH", dir.getPath());
        ListView list = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        List<String> names = rows(list, (MediaItem m) -> m.getName(), "song.mp3");

        click(list, names.indexOf("Movie.mkv"));
        Intent movie = shadowOf(app).getNextStartedActivity();
        assertEquals(MovieView.class.getName(), movie.getComponent().getClassName());
        // Each video gets a 5000 ms duration so it can be prepared; Other.mkv is the one that
        // plays after Movie.mkv.
        for (String name : new String[] {"Movie.mkv", "Other.mkv"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(dir, name))),
                    new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Set before the player is built, so the video view uses a TextureView, whose surface the
        // test supplies next.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dlna_setting_playback_textureview", true).commit();
        Activity player = Robolectric.buildActivity(MovieView.class, movie).setup().get();
        VideoViewEx video = player.findViewById(R.id.surface_view);
        ((TextureView) video.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        TextView subtitle = player.findViewById(R.id.subtitle_view);
        // Up to 50 tries of 50 ms real sleep plus 100 ms of looper time wait for the cue at the 1
        // s mark.
        for (int i = 0; i < 50 && !"hello".equals(subtitle.getText().toString()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(video.isPlaying());
        assertEquals("hello", subtitle.getText().toString());
        // The next video has no subtitle file: it plays with the subtitle view hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, subtitle.getVisibility());

        // Clicking the song starts AudioActivity, whose track name is the file name.
        click(list, names.indexOf("song.mp3"));
        Intent song = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), song.getComponent().getClassName());
        Activity audio = Robolectric.buildActivity(AudioActivity.class, song).setup().get();
        assertEquals("song.mp3", ((TextView) audio.findViewById(R.id.trackname)).getText().toString());

        // Clicking b.jpg opens the viewer at index 1, so the pager holds the folder's three
        // pictures in list order.
        click(list, names.indexOf("b.jpg"));
        Intent photo = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), photo.getComponent().getClassName());
        ActivityController<ImageViewer> viewerScreen = Robolectric.buildActivity(ImageViewer.class, photo).setup();
        Activity viewer = viewerScreen.get();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        // A swipe to c.jpg, then the right key wraps around to a.jpg.
        pager.setCurrentItem(2);
        // From index 2, the last picture, the right key wraps to index 0.
        viewer.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(0, pager.getCurrentItem());
        // Recreated for a configuration change, the viewer still has its list.
        assertFalse(viewerScreen.recreate().get().isFinishing());
    }

    @Test
    public void imageStreamKeepsItsRemainingSizeAcrossMarkAndReset() throws Exception {
        // A limit of 100 over 100 bytes; after reading 10, 90 remain.
        LimitedInputStream in = new LimitedInputStream(new ByteArrayInputStream(new byte[100]), 100);
        in.read(new byte[10]);
        in.mark(64);
        assertEquals(90, in.available());
        // Reading 20 bytes after the mark and then resetting brings the remaining count back to 90
        // along with the position.
        in.read(new byte[20]);
        in.reset();
        assertEquals(90, in.available());
    }

    @Test
    public void chosenExternalPlayerGetsThePickedVideo() throws Exception {
        // A resolver entry registered for a VIEW intent with an mp4 type, so the chooser has
        // exactly one player to list.
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.vp";
        player.activityInfo.name = "org.example.vp.Play";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.nonLocalizedLabel = "VP";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("http://127.0.0.1/t.mp4"), "video/mp4"), player);
        ResolveInfo[] chosen = new ResolveInfo[1];
        PlayerChooserDialog.show(Robolectric.buildActivity(Activity.class).setup().get(), new PlayerChooserDialog.Listener() {
            public void onPlayerSelected(ResolveInfo info) { chosen[0] = info; }
            public void onDismiss() { }
        });
        // Picking the first item passes that ResolveInfo to onPlayerSelected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("org.example.vp.Play", chosen[0].activityInfo.name);

        // Player setting 3 with a stored component, package and class separated by a slash, names
        // the activity the list must start for a picked video.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dlna_setting_playback_player", "3")
                .putString("dlna_setting_playback_player_cm", "org.example.vp/org.example.vp.Play").commit();
        File dir = Files.createTempDirectory("media").toFile();
        new File(dir, "clip.mp4").createNewFile();
        Intent intent = new Intent(app, ContentBrowseActivity.class).putExtra("BROWSE_MODE", 0)
                .putExtra("BROWSE_PATH", dir.getPath());
        ListView list = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        rows(list, (MediaItem m) -> m.getName(), "clip.mp4");
        // clip.mp4 is the only file in the directory, so it is row 0.
        click(list, 0);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.vp.Play", view.getComponent().getClassName());
        // The started intent carries the picked file's file URI as its data.
        assertEquals(Uri.fromFile(new File(dir, "clip.mp4")), view.getData());
    }
}
