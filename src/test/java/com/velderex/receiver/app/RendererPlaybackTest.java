package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velderex.receiver.R;
import com.velderex.vplayer.widget.VideoViewEx;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import media.dlna.MediaRendererServiceTest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import media.dlna.MediaRendererService;

/**
 * A DLNA controller's SOAP commands over HTTP to the renderer that MeltaVoThread starts on
 * 127.0.0.1, through PlaybackEventRouter to the playing screen and the state reported back.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererPlaybackTest {
    /**
     * The test serves nothing at these addresses: playback runs on the ShadowMediaPlayer info
     * registered for each URI, and the URI is also what SetAVTransportURI carries.
     */
    private static final String VIDEO = "http://127.0.0.1:8080/movie.mp4";
    private static final String SONG = "http://127.0.0.1:8080/song.mp3";

    /**
     * Runs each SOAP request and the event listener off the test thread, so the test thread stays
     * free to idle the main looper while it waits. The listener's endless loop ends when its
     * ServerSocket closes at the end of the try block, because accept then throws.
     */
    private final ExecutorService controller = Executors.newCachedThreadPool();
    /**
     * Every activity built by open(), kept so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Application app;
    /**
     * Read from the settings before the renderer starts; it forms the /dev/<udn>/ paths used for
     * the description, SUBSCRIBE and SOAP URLs.
     */
    private String udn;

    @Before
    public void setUp() throws Exception {
        // Set before the renderer starts and cleared in tearDown; the test reaches the renderer
        // only at 127.0.0.1.
        System.setProperty("upnp.bind", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        // pushVideo casts the VideoViewEx's first child to TextureView, so this choice has to be
        // stored before a screen opens; commit writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dlna_setting_playback_textureview", true).commit();
        VeldeRexAppImpl impl = (VeldeRexAppImpl) app;
        udn = impl.getSettings().getRendererUdn();
        MediaRendererService.stop(); // one an earlier test left running
        // Polls at most 600 times at 100 ms, about 60 s, until port 3500 can be bound.
        for (int i = 0; i < 600 && !portFree(); i++) {
            Thread.sleep(100); // another run on this machine may hold the renderer's port for a while
        }
        // The loop below polls the description for up to 100 × 100 ms, about 10 s, so the tests
        // start only once the renderer answers.
        impl.getMeltaVoThread().requestStartMediaRenderer();
        for (int i = 0; i < 100 && !registered(); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Steps through the lifecycle in its normal order, so each screen releases its player
            // before the renderer stops.
            c.pause().stop().destroy();
        }
        controller.shutdownNow();
        MediaRendererService.stop();
        System.clearProperty("upnp.bind");
    }

    @Test
    public void pushedVideoPlaysSeeksAndStops() throws Exception {
        // An empty extra leaves the DIDL item without a caption element.
        DMRActivity screen = pushVideo("");
        VideoViewEx video = screen.findViewById(R.id.surface_view);
        shadowOf(Looper.getMainLooper()).idle();
        // A freshly loaded URI reports STOPPED until Play arrives.
        assertTrue(await(soap("GetTransportInfo", "")).contains("<CurrentTransportState>STOPPED<"));

        await(soap("Play", "<Speed>1</Speed>"));
        // await idled the looper while Play was pending, so the screen has already handled the
        // start command.
        assertTrue(video.isPlaying());
        assertTrue(await(soap("GetTransportInfo", "")).contains("<CurrentTransportState>PLAYING<"));

        // Seeking to 30 s and then advancing the shadow clock by 1000 ms leaves the position at
        // about 30 to 31 s, so the check below matches only the "00:00:3" prefix. The 00:01:00
        // duration comes from the 60000 ms media info that pushVideo registered.
        await(soap("Seek", "<Unit>REL_TIME</Unit><Target>0:00:30</Target>"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        String position = await(soap("GetPositionInfo", ""));
        assertTrue(position, position.contains("<TrackDuration>00:01:00<") && position.contains("<RelTime>00:00:3"));

        // The overlay's subtitle button opens the picker; the chosen file's cue shows at its time.
        File srt = new File(Environment.getExternalStorageDirectory(), "movie.srt");
        srt.getParentFile().mkdirs();
        // The cue runs from 31 s to 40 s, just past the seek position, so it can only show after
        // playback resumes.
        Files.write(srt.toPath(), "1\r\n00:00:31,000 --> 00:00:40,000\r\nHello\r\n\r\n".getBytes("UTF-8"));
        // The button is found by position: the last child of the media controller's first child. A
        // layout change there breaks this lookup.
        ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.media_controller)).getChildAt(0);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the picker pauses the video; the check after the cue shows that it plays again
        // once a file is chosen.
        assertFalse(video.isPlaying());
        ListView list = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("subtitle"))
                .getView().findViewById(android.R.id.list);
        // Taps the first entry, then waits up to 200 × 10 ms for the list to hold two entries,
        // idling the looper each round so the adapter update can land, and then taps the second
        // entry.
        list.performItemClick(null, 0, 0);
        for (int i = 0; i < 200 && list.getAdapter().getCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.performItemClick(null, 1, 1);
        TextView subtitle = screen.findViewById(R.id.subtitle_view);
        // Each round advances the clock by 50 ms, up to 10 s of playback, which is more than the
        // one second needed to reach the cue at 31 s.
        for (int i = 0; i < 200 && !"Hello".equals(subtitle.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("Hello", subtitle.getText().toString());
        assertTrue(video.isPlaying());

        await(soap("Stop", ""));
        assertFalse(video.isPlaying());
        assertTrue(await(soap("GetTransportInfo", "")).contains("<CurrentTransportState>STOPPED<"));
    }

    @Test
    public void subscribedControllerHearsPlayPauseAndStop() throws Exception {
        pushVideo("");
        List<String> states = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port; that port goes into the CALLBACK header so
        // NOTIFY requests come back here.
        try (ServerSocket events = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            controller.submit(() -> {
                while (true) { // each NOTIFY: the TransportState in its LastChange, then 200
                    try (Socket c = events.accept()) {
                        // LastChange is XML carried inside the event body, so the attribute quote
                        // may arrive escaped as &quot; or as a plain quote; the pattern accepts
                        // both.
                        Matcher m = Pattern.compile("TransportState val=(?:&quot;|\")(\\w+)")
                                .matcher(readMessage(c.getInputStream()));
                        if (m.find()) states.add(m.group(1));
                        // An empty 200 reply lets each NOTIFY request finish before the next
                        // connection is accepted.
                        c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                    }
                }
            });
            // A raw socket is used because HttpURLConnection rejects SUBSCRIBE as a request
            // method.
            try (Socket c = new Socket("127.0.0.1", 3500)) {
                c.getOutputStream().write(("SUBSCRIBE /dev/" + udn + "/svc/upnp-org/AVTransport/event HTTP/1.1\r\n"
                        + "Host: 127.0.0.1:3500\r\nCALLBACK: <http://127.0.0.1:" + events.getLocalPort() + "/>\r\n"
                        + "NT: upnp:event\r\nTIMEOUT: Second-300\r\n\r\n").getBytes("UTF-8"));
                // Only the status line is checked; the SID and the timeout in the reply go unused.
                assertTrue(readMessage(c.getInputStream()).startsWith("HTTP/1.1 200"));
            }
            // jupnp drops a LastChange sent within 200 ms of the subscription's initial event, which
            // goes out on its own thread: the steps start once it is in and that time is past.
            for (int i = 0; i < 500 && states.isEmpty(); i++) {
                // Polls up to 500 × 10 ms for the initial event to add its first state.
                Thread.sleep(10);
            }
            // 300 ms clears the 200 ms window after that initial event.
            Thread.sleep(300);
            // Each step is an action, its arguments and the state the last event must report
            // afterwards.
            String[][] steps = {{"Play", "<Speed>1</Speed>", "PLAYING"}, {"Pause", "", "PAUSED_PLAYBACK"}, {"Stop", "", "STOPPED"}};
            for (String[] step : steps) {
                // The list as it stood before the action, kept only for the failure message.
                String before = states.toString();
                await(soap(step[0], step[1]));
                // Only the newest state counts: for example "[STOPPED, PLAYING]" ends with
                // "PLAYING]". Any states reported in between neither help nor fail the check.
                for (int i = 0; i < 500 && !states.toString().endsWith(step[2] + "]"); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                assertTrue(before + " then " + states, states.toString().endsWith(step[2] + "]"));
            }
        }
    }

    @Test
    public void captionNamedInTheDidlShowsAtItsTime() throws Exception {
        // Port 0 picks a free port. Every path gets the same SRT body, whose one cue runs from 2 s
        // to 50 s.
        NanoHTTPD captions = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse("1\r\n00:00:02,000 --> 00:00:50,000\r\nCaption\r\n\r\n");
            }
        };
        captions.start();
        try {
            // CaptionInfoEx uses the sec prefix that load() declares on the DIDL root.
            DMRActivity screen = pushVideo("<sec:CaptionInfoEx sec:type=\"srt\">http://127.0.0.1:"
                    + captions.getListeningPort() + "/movie.srt</sec:CaptionInfoEx>");
            VideoViewEx video = screen.findViewById(R.id.surface_view);
            await(soap("Play", "<Speed>1</Speed>"));
            TextView subtitle = screen.findViewById(R.id.subtitle_view);
            // Up to 400 rounds of 50 ms each, so 20 s of shadow time for playback to reach the
            // cue.
            for (int i = 0; i < 400 && !"Caption".equals(subtitle.getText().toString()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertEquals("Caption", subtitle.getText().toString());
            // A position of at least 2000 ms shows the caption appeared no earlier than its start
            // time.
            assertTrue(video.getCurrentPosition() >= 2000);
        } finally {
            captions.stop();
        }
    }

    @Test
    public void pushedSongShowsTitleAndArtist() throws Exception {
        // 180000 ms of media info, so the shadow player can prepare the song.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(SONG)),
                new ShadowMediaPlayer.MediaInfo(180000, 0));
        // load() supplies the dc:title "Title"; the item adds the music class, artist and album.
        Future<String> load = load(SONG, "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:artist>Singer</upnp:artist><upnp:album>Album</upnp:album>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + SONG + "</res>");
        // open idles the main looper until the renderer's Intent is recorded, then await waits for
        // the SOAP answer.
        DMRActivity screen = open(DMRActivity.class);
        await(load);
        assertEquals("Title", ((TextView) screen.findViewById(R.id.trackname)).getText().toString());
        assertEquals("Singer", ((TextView) screen.findViewById(R.id.artistname)).getText().toString());
    }

    @Test
    public void hlsGoesToExoPlayerAndAnEmptyUriOpensNothing() throws Exception {
        String hls = "http://127.0.0.1:8080/live/index.m3u8";
        // A null item sends empty metadata, so only the .m3u8 URI can pick the screen; open
        // asserts it is ExoPlayerActivity.
        Future<String> load = load(hls, null);
        ExoPlayerActivity screen = open(ExoPlayerActivity.class);
        await(load);
        PlayerView view = screen.findViewById(R.id.player_view);
        SimpleExoPlayer player = (SimpleExoPlayer) view.getPlayer();
        assertEquals(hls, player.getCurrentMediaItem().playbackProperties.uri.toString());
        // A volume set while muted stays silent until unmuted.
        await(soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>1</DesiredMute>"));
        // Volume 40 on the 0 to 100 scale becomes 0.4f on the player once unmuted, as the next
        // checks show.
        await(soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>"));
        assertEquals(0f, player.getVolume(), 0f);
        await(soap("RenderingControl", "SetMute", "<Channel>Master</Channel><DesiredMute>0</DesiredMute>"));
        assertEquals(0.4f, player.getVolume(), 0.001f);

        // An empty CurrentURI gets a UPnPError body instead of a normal response.
        assertTrue(await(soap("SetAVTransportURI", "<CurrentURI></CurrentURI><CurrentURIMetaData></CurrentURIMetaData>"))
                .contains("UPnPError"));
        // open already took the earlier Intent off the queue, so null means the empty push started
        // no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Reads one HTTP message's head and its Content-Length body. */
    private static String readMessage(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        // Reads a single byte at a time until the blank line, so no body bytes are taken from the
        // stream before readFully. Each byte becomes one char, which fits an ASCII head.
        for (int b; !head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0; ) {
            head.append((char) b);
        }
        // The header name is matched case-insensitively. With no Content-Length the body is empty,
        // as in a bare 200 reply.
        Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
        byte[] body = new byte[length.find() ? Integer.parseInt(length.group(1)) : 0];
        // Blocks until the whole body is in; a connection that closes early makes readFully throw
        // EOFException.
        new DataInputStream(in).readFully(body);
        return head + new String(body, "UTF-8");
    }

    /** Pushes VIDEO, its DIDL item carrying extra, and gives the screen with its surface ready. */
    private DMRActivity pushVideo(String extra) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        Future<String> load = load(VIDEO, "<upnp:class>object.item.videoItem.movie</upnp:class>" + extra
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">" + VIDEO + "</res>");
        DMRActivity screen = open(DMRActivity.class);
        await(load);
        // The TextureView's availability callback is fired by hand with a 320×240 SurfaceTexture,
        // so the player has a surface to play into.
        VideoViewEx video = screen.findViewById(R.id.surface_view);
        ((TextureView) video.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        return screen;
    }

    private Future<String> load(String uri, String item) {
        // The DIDL travels as text inside CurrentURIMetaData, so it is XML-escaped. "&" is
        // replaced first so the entities made next are not escaped again; for example "<dc:title>"
        // becomes "&lt;dc:title&gt;".
        String didl = item == null ? "" : ("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""
                + " xmlns:sec=\"http://www.sec.co.kr/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Title</dc:title>" + item
                + "</item></DIDL-Lite>").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return soap("SetAVTransportURI", "<CurrentURI>" + uri + "</CurrentURI><CurrentURIMetaData>" + didl
                + "</CurrentURIMetaData>");
    }

    /** The screen the renderer asked for: the recorded Intent, built as the host would. */
    private <T extends Activity> T open(Class<T> cls) throws Exception {
        // Tries up to 500 times with 20 ms sleeps, idling the looper each time. The first started
        // Intent must name cls, and setup() takes the built activity through create, start and
        // resume.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                assertEquals(cls.getName(), intent.getComponent().getClassName());
                ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
                opened.add(c);
                return c.get();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    /** Waits for a SOAP answer while the main looper runs the screen's messages. */
    private String await(Future<String> answer) throws Exception {
        // Idles the looper every 10 ms until the request is done; get then rethrows any failure of
        // the request as an ExecutionException.
        while (!answer.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer.get();
    }

    private static boolean portFree() {
        // Binding succeeds only when nothing else holds port 3500; try-with-resources releases it
        // at once.
        try (ServerSocket s = new ServerSocket(3500, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean registered() {
        try {
            // A 200 for the description means the device is registered. Any exception, such as a
            // refused connection, counts as not yet.
            return ((HttpURLConnection) new URL("http://127.0.0.1:3500/dev/" + udn + "/desc").openConnection())
                    .getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private Future<String> soap(String action, String args) {
        return soap("AVTransport", action, args);
    }

    private Future<String> soap(String service, String action, String args) {
        // The blocking request runs on the controller pool, so the caller keeps idling the main
        // looper while it waits.
        return controller.submit(() -> MediaRendererServiceTest.soap(3500, udn, service, action, args));
    }
}
