// Stand-in for the Wi-Fi Display (Miracast) sink, whose media path (RTP on the client port,
// MPEG-TS demux and decode) cannot be had. It holds the sink's settings and state and runs the
// RTSP control session (RtspSinkTask) with the source; no media is received.
package quavefen;

import android.os.AsyncTask;

public class WifiDisplaySink {

    public enum RtspState {
        RTSPSTATE_DOWN, RTSPSTATE_M0, RTSPSTATE_M1, RTSPSTATE_M2, RTSPSTATE_M3, RTSPSTATE_M4,
        RTSPSTATE_M5, RTSPSTATE_M6, RTSPSTATE_M7, RTSPSTATE_M8, RTSPSTATE_M9
    }

    public interface SinkListener {
        void onRtspStateChanged(RtspState state);
    }

    /** The RTP port offered to the source; RTCP takes the next one. */
    public static final int CLIENT_RTP_PORT = 19000;

    public static int width = 1920;
    public static int refreshRate = 60;
    public static SinkListener listener;
    static RtspSinkTask activeTask;

    /** Starts the control session with the source at peerAddress:port, ending any earlier one. */
    public static void start(String localAddress, String peerAddress, int port) {
        stop();
        activeTask = new RtspSinkTask(localAddress, CLIENT_RTP_PORT, peerAddress, port);
        activeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void stop() {
        if (activeTask != null) activeTask.cancel(true);
        activeTask = null;
    }
}
