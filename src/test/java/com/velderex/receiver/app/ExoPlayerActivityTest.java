/*
 * Checks that ExoPlayerActivity, started through playAirplayVideo, seeks to the requested fraction
 * and follows audio focus. A local HttpServer serves a generated silent WAV in two stages gated by
 * latches, so the test controls when the player can buffer and when the clip can finish.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.sun.net.httpserver.HttpServer;
import com.velderex.receiver.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    /**
     * A 10 s clip pushed with start fraction 0.5 seeks to 5 s once the player is prepared. The clip is
     * held back until the test listens, so the player can't get ready while the screen is set up. A
     * transient focus loss then pauses it, and focus coming back resumes it. The test player plays
     * as fast as data comes, so the last 2 s come only after the loss, or the clip would end first.
     */
    @Test
    public void airplayVideoStartsAtItsFractionAndResumesWhenFocusReturns() throws Exception {
        // Ten seconds at 16000 bytes per second: 160000 data bytes after a 44-byte header.
        byte[] wav = wav(10);
        CountDownLatch listening = new CountDownLatch(1);
        CountDownLatch rest = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.wav", x -> {
            try (OutputStream out = x.getResponseBody()) {
                // No headers go out until the seek listener is attached.
                listening.await();
                x.sendResponseHeaders(200, wav.length);
                // Holds back the last 32000 bytes, 2 s of audio, until rest is released.
                out.write(wav, 0, wav.length - 32000);
                out.flush();
                rest.await();
                out.write(wav, wav.length - 32000, 32000);
            } catch (Exception e) {
                // the player may close the stream early
            }
        });
        // A cached pool keeps a handler parked on a latch from blocking any other request to the
        // server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.wav";
        // Run off the test thread so this thread can poll for the activity start meanwhile.
        new Thread(() -> ExoPlayerActivity.playAirplayVideo(7, url, 0.5f, "Title", "Artist")).start();
        Intent intent = null;
        // Waits up to about 30 s for the activity intent.
        for (int i = 0; i < 3000 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<ExoPlayerActivity> screen = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        List<Long> seeks = new ArrayList<>();
        Player player = ((PlayerView) screen.get().findViewById(R.id.player_view)).getPlayer();
        // Only seeks are recorded; other discontinuities are ignored.
        player.addListener(new Player.EventListener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seeks.add(to.positionMs);
                }
            }
        });
        listening.countDown();
        // Stops once a seek is seen or the player is ready, idling the main looper so player
        // callbacks reach the listener.
        for (int i = 0; i < 3000 && seeks.isEmpty() && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        screen.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        // Releasing the held-back 2 s lets the player reach READY again while paused.
        rest.countDown();
        for (int i = 0; i < 3000 && player.getPlaybackState() != Player.STATE_READY; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        screen.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.getPlayWhenReady());
        screen.pause().stop().destroy();
        server.stop(0);
        // Exactly one seek, to 0.5 × 10000 ms = 5000 ms; the focus changes must not add any.
        assertEquals(List.of(5000L), seeks);
    }

    /** PCM WAV, 8 kHz mono 16 bit, silent. */
    private static byte[] wav(int seconds) {
        int data = 8000 * 2 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + data is the file length minus 8; the fmt chunk gives size 16, PCM format
        // 1, one channel, 8000 Hz, byte rate 16000 (8000 × 1 × 2), block align 2 and 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        // The sample bytes stay zero from allocate, which is silence for 16-bit PCM.
        return b.array();
    }
}
