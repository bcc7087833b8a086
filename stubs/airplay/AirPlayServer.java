// Stand-in for the AirPlay/RAOP/mirroring server (a native protocol engine with its own crypto that
// cannot be had). It keeps what it is given and returns it (the players' reports as the sender's
// playback-info request would read them, the mirror surfaces), and reports the ends of the sessions
// it has been told of through invokeHandler. It opens no socket and does no protocol work.
package airplay;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AirPlayServer {

    /** Session callbacks, as the server would make them. */
    public interface AirPlayListener {
        void onPlaybackState(long sessionId, int state);
        void onAlbumName(String albumName);
        void onImageSessionStart(long sessionId, String url, String referer);
        void onAudioStart();
        void onShowPasscode(String passcode);
        void onMirrorStop(long sessionId);
        void onHidePasscode();
        void onAudioStop();
        void onTrackName(String trackName);
        void onUserAgent(String userAgent);
        void onVideoStop(long sessionId);
        void onStopRequest(long sessionId);
        /** imageFilePath: a local file holding the image. */
        void onShowImage(long sessionId, String imageFilePath, String encoding);
        void onMirrorStart(long sessionId, String deviceId, String fairPlayId);
        void onArtistName(String artistName);
        void onPhotoSessionStop(long sessionId);
        boolean shouldAccept(String adUrl, String assetKey);
        void onAlbumArt(byte[] imageData);
        /** startFraction: where to start, 0..1 of the duration; tlsPsk: empty unless the stream needs one. */
        void onPlay(long sessionId, String url, float startFraction, String title, String tlsPsk);
        void onVideoStart(long sessionId, String url, String extraHeaders);
        void onVolume(long sessionId, float volume);
        void onImageSessionStop(long sessionId);
        void onPhotoSessionStart(long sessionId, String url, String extraHeaders);
        void onSeek(long sessionId, float seconds);
        void onRecordFinished(boolean success, String recordFilePath);
        /** flags: bit 64 shows the mask. */
        void onMirrorLayout(long sessionId, int width, int height, int rotation, int flags);
    }

    public static AirPlayListener invokeHandler;

    private static final int[] ports = new int[2];
    private static final Map<Long, Surface> surfaces = new HashMap<>();
    private static final Map<Long, PlaybackInfo> playback = new HashMap<>();
    private static int audioLatency;
    private static boolean rotated;

    public static synchronized void startAirplay(Context context, int raopPort, int airplayPort) {
        ports[0] = raopPort;
        ports[1] = airplayPort;
    }

    public static synchronized void getPorts(int[] out) {
        out[0] = ports[0];
        out[1] = ports[1];
    }

    public static int startAirtunes(Context context, int port) {
        return port;
    }

    public static void stopAirtunes() {
    }

    public static void stop() {
        stop(false, false, true);
        synchronized (AirPlayServer.class) {
            ports[0] = ports[1] = 0;
        }
    }

    /**
     * Ends the sessions of the kinds asked for (video, audio, mirror) and reports the ends. Only the
     * mirror sessions that handed over a surface are known here; no video session is.
     */
    public static void stop(boolean video, boolean audio, boolean mirror) {
        Set<Long> ended = new HashSet<>();
        synchronized (AirPlayServer.class) {
            if (mirror) {
                ended.addAll(surfaces.keySet());
                surfaces.clear();
            }
        }
        AirPlayListener l = invokeHandler;
        if (l == null) return;
        if (audio) l.onAudioStop();
        for (long id : ended) l.onMirrorStop(id);
    }

    public static String getFeatures() {
        return "0x0";
    }

    /** Writes the code and the IPv4 address into out; 0xFFFF is the company id reserved for unregistered use. */
    public static int encodeAdvertisement(int code, byte[] ipv4, byte[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = (byte) (code >>> (24 - 8 * i));
            out[4 + i] = ipv4[i];
        }
        return 0xFFFF;
    }

    // Settings that only the real engine would use are taken and dropped.
    public static void setFrameRate(int fps) {}
    public static void setOverscan(boolean on) {}
    public static void setRecord(boolean video, boolean audio, String dir) {}
    public static void setResolution(int width, int height) {}
    public static void setUseMediacodec(boolean on) {}
    public static void setCastDir(String dir) {}
    public static void setBlockNewConnections(boolean on) {}
    public static void setDeviceName(String name) {}
    public static void setMacAddress(byte[] mac) {}
    public static void setPassword(String pw) {}
    public static void setPasswordMode(int mode) {}
    public static void setVolume(long sessionId, float volume) {}

    public static synchronized boolean isRotated() { return rotated; }
    public static synchronized void setRotation(boolean on) { rotated = on; }
    public static synchronized void setAudioLatency(int ms) { audioLatency = ms; }
    public static synchronized int getAudioLatency() { return audioLatency; }

    /** No decoder here renders onto a surface of its own choice. */
    public static boolean supportsSurface(long sessionId) {
        return false;
    }

    public static synchronized void setSurface(long sessionId, Surface surface) {
        surfaces.put(sessionId, surface);
    }

    /** The surface the mirroring screen handed over for the session, which the decoder renders on. */
    public static synchronized Surface getSurface(long sessionId) {
        return surfaces.get(sessionId);
    }

    public static void startVideo(long sessionId) {
    }

    /** No frames arrive here, so there is no rate to tell. */
    public static String getStatusText(boolean fps, boolean bitrate) {
        return "";
    }

    public static void sendKey(String command) {
    }

    /** Seconds into the AirTunes track; no stream arrives here. */
    public static double getCurrentTime() {
        return 0;
    }

    public static double getDuration() {
        return 0;
    }

    /** What a video session's player last reported: state, seconds and the buffered fraction. */
    public static final class PlaybackInfo {
        public int state = -1;
        public boolean completed;
        public float position, duration, buffered;
    }

    /** The player's reports for the session, as the sender's playback-info request reads them. */
    public static synchronized PlaybackInfo getPlaybackInfo(long sessionId) {
        PlaybackInfo info = playback.get(sessionId);
        if (info == null) playback.put(sessionId, info = new PlaybackInfo());
        return info;
    }

    public static synchronized void notifyPlayState(long sessionId, int state, boolean completed) {
        getPlaybackInfo(sessionId).state = state;
        getPlaybackInfo(sessionId).completed = completed;
    }

    public static synchronized void notifyPosition(long sessionId, float seconds) {
        getPlaybackInfo(sessionId).position = seconds;
    }

    public static synchronized void notifyDuration(long sessionId, float seconds) {
        getPlaybackInfo(sessionId).duration = seconds;
    }

    public static synchronized void notifyBuffering(long sessionId, float fraction) {
        getPlaybackInfo(sessionId).buffered = fraction;
    }

    public static void notifyImageShown(long sessionId, long imageId, boolean failed) {}
}
