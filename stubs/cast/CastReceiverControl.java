// Stand-in for the Cast receiver engine (device authentication, the Cast channels and mirroring),
// which cannot be had. It keeps what it is given (media states included) and returns it, and reports
// the ends of sessions through receiver. It opens no socket and does no protocol work; its scripts are empty.
package cast;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastReceiverControl {

    /** Session callbacks, as the engine would make them. */
    public interface CastReceiverListener {
        String getReceiverInfo();
        boolean canLaunchApp(long sessionId, String appId, String webAppUrl);
        /** appId: the Cast application id; webAppUrl: the receiver page to load. */
        void launchApp(long sessionId, String appId, String webAppUrl, String displayMode, String extra);
        void stopApp(long sessionId, String appId);
        void onAppStart(long sessionId, String appId, String webAppUrl);
        void onMirrorStart(long sessionId, String receivePath, String fileList);
        void onMirrorStop(long sessionId);
        void onAppStop(long sessionId);
        /** mediaJson: JSON text with "contentId" (the URL) and "contentType" (the MIME type); startMs: where to start. */
        void onLoad(long sessionId, String mediaJson, boolean autoplay, double startMs);
        void onPause(long sessionId);
        void onResume(long sessionId);
        void onStop(long sessionId);
        void onSetMute(long sessionId, boolean muted);
        void onSetVolume(long sessionId, float volume);
        double getPosition(long sessionId);
        double getDuration(long sessionId);
        void onSeek(long sessionId, double seconds);
        void onVideoSizeChanged(long sessionId, int width, int height, int rotation);
        void setDeviceVolume(long sessionId, float volume);
        void setDeviceMute(long sessionId, boolean muted);
        void onReady();
    }

    public static CastReceiverListener receiver;

    private static final int[] ports = new int[2];
    private static final Map<Long, Surface> surfaces = new HashMap<>();

    public static synchronized void start(Context context, String dir, String name, String udn, int port, int securePort) {
        ports[0] = port;
        ports[1] = securePort;
    }

    public static synchronized void getPorts(int[] out) {
        out[0] = ports[0];
        out[1] = ports[1];
    }

    public static void stop() {
        resetSession(0L, "");
        synchronized (CastReceiverControl.class) {
            ports[0] = ports[1] = 0;
        }
    }

    public static void setAudioVolume(long sessionId, float volume) {
    }

    public static synchronized void setSurface(long sessionId, Surface surface) {
        surfaces.put(sessionId, surface);
    }

    /** Ends a mirror session, or with 0 every mirror session that handed over a surface. */
    public static void resetSession(long sessionId, String reason) {
        List<Long> ids = new ArrayList<>();
        synchronized (CastReceiverControl.class) {
            if (sessionId == 0L) ids.addAll(surfaces.keySet());
            else ids.add(sessionId);
        }
        for (long id : ids) closeSession(id);
    }

    public static void closeSession(long sessionId) {
        synchronized (CastReceiverControl.class) {
            surfaces.remove(sessionId);
        }
        CastReceiverListener l = receiver;
        if (l != null) l.onMirrorStop(sessionId);
    }

    public static void reportError(long sessionId, String reason) {
        closeSession(sessionId);
    }

    public static void endSession(long sessionId) {
        CastReceiverListener l = receiver;
        if (l != null) l.onAppStop(sessionId);
    }

    public static void sendLicenseExpired(long sessionId, String reason) {
        endSession(sessionId);
    }

    private static final Map<Long, String> mediaStates = new HashMap<>();

    /** Media state goes to the sender as "state reason"; here it is kept for the session's status request. */
    public static synchronized void sendState(long sessionId, int state, String reason) {
        mediaStates.put(sessionId, state + " " + reason);
    }

    /** The last media state sent for the session (the sender's status request), or null. */
    public static synchronized String getMediaStatus(long sessionId) {
        return mediaStates.get(sessionId);
    }

    public static Map<String, String> getHeaders() {
        return new HashMap<>();
    }

    public static String getReceiverScript() {
        return "";
    }

    public static String getYouTubeScript() {
        return "";
    }

    /** No frames arrive here, so there is no rate to tell. */
    public static String getFpsText(boolean fps, boolean bitrate) {
        return "";
    }
}
