package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velderex.receiver.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;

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

import cast.CastReceiverControl;
import dial.DialServer;
import util.BindAddress;

/** Cast sessions through the engine's listener, and YouTube launches through the DIAL server. */
@RunWith(RobolectricTestRunner.class)
public class CastDialTest {
    private static final String VIDEO = "http://127.0.0.1:8080/video.mp4";

    private Application app;
    private CastReceiverControl.CastReceiverListener cast;

    @Before
    public void setUp() {
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("dlna_setting_playback_textureview", true)
                .putBoolean("cast_js_player_fallback", true).commit();
        VeldeRexAppImpl.getInstance().getMeltaVoThread();
        cast = CastReceiverControl.receiver;
    }

    @After
    public void tearDown() {
        DialServer.stop();
        System.clearProperty(BindAddress.PROPERTY);
    }

    /** Runs call off the main thread, builds the activity it starts and idles until call returns. */
    private <T extends Activity> T started(Class<T> cls, Runnable call) throws Exception {
        Thread thread = new Thread(call);
        thread.start();
        Intent intent = null;
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void videoLoadPlaysThenSeeksAndPauses() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(VIDEO)),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        String json = "{\"contentId\":\"" + VIDEO + "\",\"contentType\":\"video/mp4\"}";
        CastDMRActivity dmr = started(CastDMRActivity.class, () -> cast.onLoad(7L, json, true, 0));
        ViewGroup video = dmr.findViewById(R.id.surface_view);
        ((TextureView) video.getChildAt(0)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 ", CastReceiverControl.getMediaStatus(7L));
        assertEquals(10.0, cast.getDuration(7L), 0);

        cast.onSeek(7L, 4.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(5.0, cast.getPosition(7L), 0);
        cast.onPause(7L);
        assertEquals("3 ", CastReceiverControl.getMediaStatus(7L));
    }

    @Test
    public void badJsonPlaysNothingAndReportsAnError() throws Exception {
        CastDMRActivity dmr = started(CastDMRActivity.class,
                () -> cast.onLoad(8L, "{\"contentType\":\"video/mp4\"}", true, 0));
        assertEquals("0 ERROR", CastReceiverControl.getMediaStatus(8L));
        assertEquals(0.0, cast.getDuration(8L), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(dmr.isFinishing());
        cast.onLoad(10L, "not JSON", true, 0);
        assertEquals("0 ERROR", CastReceiverControl.getMediaStatus(10L));
    }

    @Test
    public void launchAppOpensTheWebAppWithTheReceiverScriptAndStopAppClosesIt() throws Exception {
        String page = "https://receiver.example/app.html";
        CastMediaShellActivity shell = started(CastMediaShellActivity.class,
                () -> cast.launchApp(9L, "ABCD1234", page, null, null));
        WebView web = shell.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(page, shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" MeltaVo(ABCD1234,9)"));
        shadow.getWebViewClient().shouldInterceptRequest(web, "https://receiver.example/cast_receiver.js");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CastReceiverControl.getReceiverScript(), shadow.getLastEvaluatedJavascript());

        cast.stopApp(9L, "ABCD1234");
        assertTrue(shell.isFinishing());
    }

    @Test
    public void trialCutClosesTheShellAfterFiveMinutesWhileUnlicensed() {
        Intent intent = new Intent(app, CastMediaShellActivity.class).putExtra("session_id", 3L)
                .putExtra("CAST_APP_ID", "CC1AD845").putExtra("CAST_WEB_APP_URL", "https://receiver.example/");
        CastMediaShellActivity shell = Robolectric.buildActivity(CastMediaShellActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(shell.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shell.isFinishing());
    }

    @Test
    public void dialPostOpensYouTubeAndDeleteClosesIt() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DialServer.start(app, null, "Test", "1234", port);
        String url = "http://127.0.0.1:" + port + "/apps/YouTube";
        int[] code = new int[1];
        YouTubeDialActivity tv = started(YouTubeDialActivity.class, () -> code[0] = request("POST", url, "v=abc"));
        assertEquals(201, code[0]);
        assertEquals("https://www.youtube.com/tv?v=abc&additionalDataUrl="
                + URLEncoder.encode(url + "/dial_data", "UTF-8"), shadowOf((WebView) tv.findViewById(R.id.webview)).getLastLoadedUrl());
        assertTrue(get(url).contains("<state>running</state>"));

        assertEquals(200, request("DELETE", url + "/run", null));
        assertTrue(tv.isFinishing());
        assertTrue(get(url).contains("<state>stopped</state>"));
    }

    private static int request(String method, String url, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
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

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
