/*
 * Plays the Wi-Fi Display source side of an RTSP session against RtspSinkTask on loopback.
 * runSession accepts one connection on a free port in a background thread and runs the scripted
 * Source there, while the task's doInBackground runs on the test thread, so the sink connects and
 * the two sides exchange messages until the session ends. Each RtspState the sink hands to
 * WifiDisplaySink.listener is collected into states after the main looper is idled. msg, send and
 * read frame messages as RTSP does: CRLF header lines ended by a blank line, and a body sized by
 * Content-Length.
 */
package quavefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import quavefen.WifiDisplaySink.RtspState;

@RunWith(RobolectricTestRunner.class)
public class RtspSinkTaskTest {

    /** A Wi-Fi Display source's side of the session, run against the sink on 127.0.0.1. */
    private interface Source {
        void run(BufferedReader in, OutputStream out) throws IOException;
    }

    /**
     * Filled through WifiDisplaySink.listener; complete only after runSession idles the main
     * looper.
     */
    private final List<RtspState> states = new ArrayList<>();

    private void runSession(Source source) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread thread = new Thread(() -> {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(5000); // a sink that stops answering ends the session
                    source.run(new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII")), s.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            thread.start();
            // 19000 is the port the sink advertises, as the expected wfd_client_rtp_ports and
            // client_port=19000-19001 show; the last two arguments point at the server above.
            RtspSinkTask task = new RtspSinkTask("127.0.0.1", 19000, "127.0.0.1", server.getLocalPort());
            // Both statics are set before doInBackground starts.
            WifiDisplaySink.activeTask = task;
            WifiDisplaySink.listener = states::add;
            task.doInBackground();
            // Bounded join: if the source side hangs, the test goes on after five seconds.
            thread.join(5000);
            // Delivers any state reports queued for the main thread before the asserts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String msg(String head, String body) {
        // A body adds its type and length, e.g. 44 for a 44-char body, which equals bytes in
        // US-ASCII; the "\r\n" below is the blank line ending the headers.
        if (!body.isEmpty()) head += "Content-Type: text/parameters\r\nContent-Length: " + body.length() + "\r\n";
        return head + "\r\n" + body;
    }

    /** Sends the messages in one write, as a source may. */
    private static void send(OutputStream out, String... messages) throws IOException {
        // Several messages in one write make the sink split them itself, as the OPTIONS reply and
        // GET_PARAMETER sent together below require.
        out.write(String.join("", messages).getBytes("US-ASCII"));
        out.flush();
    }

    /** One whole message from the sink: start line, headers and body. */
    private static String read(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int length = 0;
        // readLine gives the blank line as empty, ending the headers; "Content-Length:" is 15
        // chars, so substring(15) is the number.
        for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
            sb.append(line).append('\n');
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        char[] body = new char[length];
        // read may return fewer chars than asked, so it loops until length chars are in.
        for (int n = 0; n < length; ) n += in.read(body, n, length - n);
        // The body follows the header lines with no separator.
        return sb.append(body).toString();
    }

    @Test
    public void answersSourceUpToSetupAndPlay() throws Exception {
        String[] seen = new String[4];
        runSession((in, out) -> {
            // The source opens with OPTIONS CSeq 1; the sink answers it and then sends its own
            // OPTIONS.
            send(out, msg("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\nRequire: org.wfa.wfd1.0\r\n", ""));
            seen[0] = read(in);
            assertTrue(read(in).startsWith("OPTIONS * RTSP/1.0"));
            // The reply to the sink's OPTIONS and a GET_PARAMETER listing the parameters the sink
            // must answer go in one write.
            send(out, msg("RTSP/1.0 200 OK\r\nCSeq: 0\r\nPublic: org.wfa.wfd1.0, SETUP, PLAY\r\n", ""),
                    msg("GET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\r\nCSeq: 2\r\n",
                            "wfd_video_formats\r\nwfd_client_rtp_ports\r\n"));
            seen[1] = read(in);
            send(out, msg("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\r\nCSeq: 3\r\n",
                    "wfd_presentation_url: rtsp://127.0.0.1/wfd1.0/streamid=0 none\r\n"));
            // Reply to the SET_PARAMETER that gave the presentation URL, which SETUP and PLAY must
            // then use.
            read(in);
            send(out, msg("SET_PARAMETER rtsp://localhost/wfd1.0 RTSP/1.0\r\nCSeq: 4\r\n",
                    "wfd_trigger_method: SETUP\r\n"));
            // Reply to the SETUP trigger; the next message is the sink's own SETUP.
            read(in);
            seen[2] = read(in);
            // The session id here, without ;timeout=30, must come back in PLAY.
            send(out, msg("RTSP/1.0 200 OK\r\nCSeq: 1\r\nSession: 6B8B4567;timeout=30\r\n"
                    + "Transport: RTP/AVP/UDP;unicast;client_port=19000-19001;server_port=5000-5001\r\n", ""));
            seen[3] = read(in);
            send(out, msg("RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 6B8B4567\r\n", ""));
        });

        // Each assert passes the message as its failure text, so a mismatch shows what the sink
        // sent.
        assertTrue(seen[0], seen[0].startsWith("RTSP/1.0 200 OK\n") && seen[0].contains("CSeq: 1\n"));
        assertTrue(seen[1], seen[1].contains("CSeq: 2\n")
                && seen[1].contains("wfd_video_formats: 40 01 01")
                && seen[1].contains("wfd_client_rtp_ports: RTP/AVP/UDP;unicast 19000 0 mode=play"));
        assertTrue(seen[2], seen[2].startsWith("SETUP rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n")
                && seen[2].contains("Transport: RTP/AVP/UDP;unicast;client_port=19000-19001\n"));
        assertTrue(seen[3], seen[3].startsWith("PLAY rtsp://127.0.0.1/wfd1.0/streamid=0 RTSP/1.0\n")
                && seen[3].contains("Session: 6B8B4567\n"));
        // Every state from M0 to M7 in order, then DOWN once the source closes the socket.
        assertEquals(Arrays.asList(RtspState.RTSPSTATE_M0, RtspState.RTSPSTATE_M1, RtspState.RTSPSTATE_M2,
                RtspState.RTSPSTATE_M3, RtspState.RTSPSTATE_M4, RtspState.RTSPSTATE_M5, RtspState.RTSPSTATE_M6,
                RtspState.RTSPSTATE_M7, RtspState.RTSPSTATE_DOWN), states);
    }

    @Test
    public void sourceClosingEarlyLeavesSinkDown() throws Exception {
        runSession((in, out) -> {
            send(out, msg("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\n", ""));
            read(in);
        });

        // After one exchange and an early close the sink still ends in DOWN and never reached M3.
        assertEquals(RtspState.RTSPSTATE_DOWN, states.get(states.size() - 1));
        assertTrue(states.toString(), !states.contains(RtspState.RTSPSTATE_M3));
    }
}
