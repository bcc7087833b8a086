/*
 * Drives the receiver from outside, as a sender would. Cast calls go straight into
 * CastReceiverControl.receiver and are checked through the activity each call starts, while DIAL
 * is exercised over real HTTP and UDP sockets on 127.0.0.1. The helper started runs a call on its
 * own thread and catches the activity intent Robolectric records. It then builds that activity and
 * keeps idling the main looper until the call returns, since work posted there runs only when the
 * test idles it. setUp and tearDown reset the bind address, the cached Cast screen and the DIAL
 * server around every test.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velderex.receiver.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import audio.AudioPlayer;

import cast.CastReceiverControl;
import dial.DialServer;
import util.BindAddress;

/** Cast sessions through the engine's listener, and YouTube launches through the DIAL server. */
@RunWith(RobolectricTestRunner.class)
public class CastDialTest {
    /**
     * Only a key for ShadowMediaPlayer's media table; nothing is served at this address.
     */
    private static final String VIDEO = "http://127.0.0.1:8080/video.mp4";

    private Application app;
    private CastReceiverControl.CastReceiverListener cast;

    @Before
    public void setUp() {
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        // Committed synchronously so the screens read these settings when they are created; the
        // TextureView choice is what lets the video test find a TextureView inside surface_view.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dlna_setting_playback_textureview", true)
                .putBoolean("cast_js_player_fallback", true).commit();
        // Called only for its effect; the listener is read on the next line, after this call.
        VeldeRexAppImpl.getInstance().getMeltaVoThread();
        cast = CastReceiverControl.receiver;
        // A screen left by an earlier test is not reused.
        ReflectionHelpers.setStaticField(CastDMRActivity.class, "currentInstance", null);
    }

    @After
    public void tearDown() {
        // Runs after every test, so a DIAL server started by one test never answers the next.
        DialServer.stop();
        // Cleared so the bind address does not carry over into other test classes in the same JVM.
        System.clearProperty(BindAddress.PROPERTY);
    }

    /** Runs call off the main thread, builds the activity it starts and idles until call returns. */
    private <T extends Activity> T started(Class<T> cls, Runnable call) throws Exception {
        // The call runs on its own thread so this thread is free to catch the started intent and
        // drive the main looper meanwhile.
        Thread thread = new Thread(call);
        thread.start();
        Intent intent = null;
        // Polls about 5 s (500 × 10 ms) for the start; if none comes, intent stays null and the
        // assertion below throws a NullPointerException instead of failing cleanly.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the screen is live before the call is let
        // finish.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Idling the main looper while the call is alive runs whatever it posts there; a call that
        // waits on the screen would otherwise never return.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void videoLoadPlaysThenSeeksAndPauses() throws Exception {
        // Registers a 10000 ms clip with no preparation delay for this URL, so the shadow player
        // prepares at once and reports 10 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        String json = "{\"contentId\":\"" + VIDEO + "\",\"contentType\":\"video/mp4\"}";
        // Session 7 is only a key; every later call and status query for this load uses it.
        CastDMRActivity dmr = started(CastDMRActivity.class, () -> cast.onLoad(7L, json, true, 0));
        ViewGroup video = dmr.findViewById(R.id.surface_view);
        ((TextureView) video.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Runs the work the surface callback posted before the status is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Status strings are compared exactly, trailing space included.
        assertEquals("1 ", CastReceiverControl.getMediaStatus(7L));
        // Playback must have requested audio focus; the shadow AudioManager keeps the last
        // request.
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        assertEquals(10.0, cast.getDuration(7L), 0);

        cast.onSeek(7L, 4.5);
        // One second of looper time lets the seek complete; the test expects 5.0 afterwards, not
        // the requested 4.5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(5.0, cast.getPosition(7L), 0);
        cast.onPause(7L);
        // No idling between the pause and the read: the status must change within the onPause call
        // itself.
        assertEquals("3 ", CastReceiverControl.getMediaStatus(7L));
    }

    /** The song's screen is reused for the image: the song stops and the image is reported shown to its session. */
    @Test
    public void anImageFromANewSessionStopsTheSongAndIsReportedShownToThatSession() throws Exception {
        String song = "http://127.0.0.1:8080/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(song)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        CastDMRActivity dmr = started(CastDMRActivity.class,
                () -> cast.onLoad(11L, "{\"contentId\":\"" + song + "\",\"contentType\":\"audio/mpeg\"}", true, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The private player is read by reflection; the same instance is checked after the image
        // load, proving it was stopped rather than replaced.
        AudioPlayer audio = ReflectionHelpers.getField(dmr, "audioPlayer");
        assertTrue(audio.isPlaying());

        // Called on the test thread, not through started, because the existing screen takes the
        // image and no new activity start is awaited.
        cast.onLoad(12L, "{\"contentId\":\"drawable://" + R.drawable.ic_empty + "\",\"contentType\":\"image/png\"}", true, 0);
        // Polls up to about 5 s, idling the main looper each round, until session 12 reports the
        // expected status.
        for (int i = 0; i < 500 && !"1 ".equals(CastReceiverControl.getMediaStatus(12L)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1 ", CastReceiverControl.getMediaStatus(12L));
        assertEquals("1 ", CastReceiverControl.getMediaStatus(11L));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void badJsonPlaysNothingAndReportsAnError() throws Exception {
        // The JSON has no contentId, yet a screen still starts, so started is used.
        CastDMRActivity dmr = started(CastDMRActivity.class,
                () -> cast.onLoad(8L, "{\"contentType\":\"video/mp4\"}", true, 0));
        // The error is reported before any idling.
        assertEquals("0 ERROR", CastReceiverControl.getMediaStatus(8L));
        assertEquals(0.0, cast.getDuration(8L), 0);
        // Seven seconds of looper time is enough for the screen to close itself after the error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(dmr.isFinishing());
        // Sent directly on the test thread without waiting for any screen; input that is not JSON
        // at all gives the same status.
        cast.onLoad(10L, "not JSON", true, 0);
        assertEquals("0 ERROR", CastReceiverControl.getMediaStatus(10L));
    }

    @Test
    public void launchAppOpensTheWebAppWithTheReceiverScriptAndStopAppClosesIt() throws Exception {
        // The shadow WebView only records this URL; nothing is fetched.
        String page = "https://receiver.example/app.html";
        CastMediaShellActivity shell = started(CastMediaShellActivity.class,
                () -> cast.launchApp(9L, "ABCD1234", page, null, null));
        WebView web = shell.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        // The user agent suffix carries the app id and the session id 9.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" MeltaVo(ABCD1234,9)"));
        // Requesting cast_receiver.js leads to the receiver script being evaluated in the page;
        // the idle below lets that posted evaluation run.
        shadow.getWebViewClient().shouldInterceptRequest(web, "https://receiver.example/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CastReceiverControl.getReceiverScript(), shadow.getLastEvaluatedJavascript());

        cast.stopApp(9L, "ABCD1234");
        // stopApp with the matching session and app id finishes the shell without any idling.
        assertTrue(shell.isFinishing());
    }

    @Test
    public void trialCutClosesTheShellAfterFiveMinutesWhileUnlicensed() {
        // Built directly rather than through launchApp; the extras give the session, app id and
        // page the shell reads.
        Intent intent = new Intent(app, CastMediaShellActivity.class).putExtra("session_id", 3L)
                .putExtra("CAST_APP_ID", "CC1AD845").putExtra("CAST_WEB_APP_URL", "https://receiver.example/");
        CastMediaShellActivity shell = Robolectric.buildActivity(CastMediaShellActivity.class, intent).setup().get();
        // Time advances in looper time, not wall time: at 299 s the shell is still open, at 301 s
        // it has finished, which pins the cut between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(shell.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shell.isFinishing());
    }

    @Test
    public void dialPostOpensYouTubeAndDeleteClosesIt() throws Exception {
        // startDial picks a fresh free port, so the URL is only known here.
        String url = "http://127.0.0.1:" + startDial() + "/apps/YouTube";
        // A one-element array carries the response code out of the lambda, which can only capture
        // effectively final locals.
        int[] code = new int[1];
        YouTubeDialActivity tv = started(YouTubeDialActivity.class, () -> code[0] = request("POST", url, "v=abc"));
        assertEquals(201, code[0]);
        // The TV URL carries the v parameter from the POST body and, URL-encoded, this app's
        // dial_data address.
        assertEquals("https://www.youtube.com/tv?v=abc&additionalDataUrl="
                + URLEncoder.encode(url + "/dial_data", "UTF-8"), shadowOf((WebView) tv.findViewById(R.id.webview)).getLastLoadedUrl());
        // get reads the app's status document, whose state element changes between running and
        // stopped.
        assertTrue(get(url).contains("<state>running</state>"));
        // A failed load leaves a blank page; the same launch again loads the app once more.
        WebView web = tv.findViewById(R.id.webview);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Reports a load error for the page last loaded, as the WebView would.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "", loaded);
        // Posted from the test thread while the screen already exists, so no new start is awaited;
        // the answer is 201 again.
        assertEquals(201, request("POST", url, "v=abc"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(web).getLastLoadedUrl());

        // DELETE goes to the /run instance path; it answers 200 and the screen finishes.
        assertEquals(200, request("DELETE", url + "/run", null));
        assertTrue(tv.isFinishing());
        assertTrue(get(url).contains("<state>stopped</state>"));
    }

    @Test
    public void anotherAppWhoseNameBeginsWithYouTubeIsUnknownAndLeavesYouTubeRunning() throws Exception {
        String apps = "http://127.0.0.1:" + startDial() + "/apps/";
        // The response code is dropped; only the running YouTube screen matters here.
        YouTubeDialActivity tv = started(YouTubeDialActivity.class, () -> request("POST", apps + "YouTube", "v=abc"));
        // App names are matched whole: YouTubeKids shares the prefix but gets 404 for both its
        // description and its run instance.
        assertEquals(404, request("GET", apps + "YouTubeKids", null));
        assertEquals(404, request("DELETE", apps + "YouTubeKids/run", null));
        // DELETE on the app path itself, not its /run instance, is refused with 405 and stops
        // nothing.
        assertEquals(405, request("DELETE", apps + "YouTube", null));
        assertFalse(tv.isFinishing());
        assertTrue(get(apps + "YouTube").contains("<state>running</state>"));
    }

    @Test
    public void aRefusedRequestsBodyIsReadSoTheNextOnTheConnectionIsAnswered() throws Exception {
        // A raw socket lets two requests go out back to back on one connection.
        try (Socket c = new Socket("127.0.0.1", startDial())) {
            c.setSoTimeout(10000);
            // Content-Length 5 covers exactly v=abc; if the refused POST's body were left unread,
            // those bytes would be taken as the start of the next request and the GET would not
            // get its own answer.
            c.getOutputStream().write(("POST /apps/Other HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 5\r\n\r\nv=abc"
                    + "GET /apps/YouTube HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
            StringBuilder answers = new StringBuilder();
            InputStream in = c.getInputStream();
            // Reads byte by byte until the second reply's closing service tag or end of stream;
            // the 10 s timeout bounds a server that never answers.
            for (int b; !answers.toString().contains("</service>") && (b = in.read()) >= 0; ) {
                answers.append((char) b);
            }
            // The first reply must be the 404 for the unknown app, and the text must later hold
            // the YouTube description from the GET.
            assertTrue(answers.toString(), answers.toString().startsWith("HTTP/1.1 404")
                    && answers.toString().contains("<name>YouTube</name>"));
        }
    }

    @Test
    public void dialSearchIsAnsweredWithADescriptionThatLeadsToYouTubeUntilStop() throws Exception {
        startDial();
        try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                    + "ST: urn:dial-multiscreen-org:service:dial:1\r\n\r\n").getBytes("UTF-8");
            DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
            sender.setSoTimeout(10000);
            sender.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), 1900));
            sender.receive(answer);
            String text = new String(answer.getData(), 0, answer.getLength(), "UTF-8");
            // uuid:1234 comes from the uuid argument startDial passes to DialServer.start.
            assertTrue(text, text.contains("\r\nST: urn:dial-multiscreen-org:service:dial:1\r\n")
                    && text.contains("\r\nUSN: uuid:1234::urn:dial-multiscreen-org:service:dial:1\r\n"));
            Matcher location = Pattern.compile("LOCATION: (\\S+)").matcher(text);
            assertTrue(location.find());
            // Opening the LOCATION URL yields an Application-URL header, the base that app names
            // such as YouTube are appended to.
            String apps = new URL(location.group(1)).openConnection().getHeaderField("Application-URL");
            assertTrue(get(apps + "YouTube").contains("<name>YouTube</name>"));

            // After stop the same search must go unanswered, so receive times out after 1 s
            // instead of getting a reply.
            DialServer.stop();
            sender.setSoTimeout(1000);
            sender.send(new DatagramPacket(search, search.length, InetAddress.getByName("127.0.0.1"), 1900));
            assertThrows(SocketTimeoutException.class, () -> sender.receive(answer));
        }
    }

    /** Starts the DIAL server on a free port of 127.0.0.1 and gives the port. */
    private int startDial() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the probe socket is closed before DialServer
        // binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The last argument is the port; 1234 shows up as the uuid in SSDP answers.
        DialServer.start(app, null, "Test", "1234", port);
        return port;
    }

    /**
     * Returns the status code even for 4xx, since getResponseCode does not throw on those; checked
     * exceptions are wrapped so the method fits inside a Runnable lambda.
     */
    private static int request(String method, String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // Output is turned on only for a body; without one the request goes out bodiless.
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            return c.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The \A delimiter makes the whole body one token; an error status makes openStream throw, and
     * an empty body makes next throw NoSuchElementException.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
