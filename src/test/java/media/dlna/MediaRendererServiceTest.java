/*
 * Drives the DLNA media renderer over real HTTP on loopback. The test picks a free port, installs
 * a PlayerListener that records each callback, starts the service and polls until the port accepts
 * connections. Each SOAP action is posted by the static soap helper, which returns the reply body
 * so that both the callbacks and the answers can be checked. The listener appends one string per
 * callback to calls, so the list keeps the order of the actions. tearDown stops the static service
 * after each test.
 */
package media.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.BindAddress;

@RunWith(RobolectricTestRunner.class)
public class MediaRendererServiceTest {
    private static final String UDN = "2f4a5c9e-1b2d-4e6f-8a9b-0c1d2e3f4a5b";
    /**
     * Callbacks in arrival order, compared as one string through List.toString, e.g. "[load ...,
     * play, ...]".
     */
    private final List<String> calls = new ArrayList<String>();
    private int port;

    @After
    public void tearDown() {
        MediaRendererService.stop();
    }

    @Test
    public void soapCommandsReachTheListenerAndReportedStateAnswers() throws Exception {
        // Set before MediaRendererService.start; the helpers below only ever connect to 127.0.0.1.
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try so
        // the renderer can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        MediaRendererService.callbacks = new MediaRendererService.PlayerListener() {
            public void onPlay() { calls.add("play"); }
            public void onPause() { calls.add("pause"); }
            public void onStop() { calls.add("stop"); }
            public void onSetMute(int state) { calls.add("mute " + state); }
            public void onSeek(float seconds) { calls.add("seek " + seconds); }
            public void onSetVolume(float volume) { calls.add("volume " + volume); }
            public void onLoad(MediaRendererService.PlaybackRequest r) {
                calls.add("load " + r.mediaType + " " + r.mimeType + " " + r.uri + " " + r.item.getTitle());
            }
        };
        // The device id is given with its uuid: prefix, while the control URL built in soap() uses
        // the bare UDN.
        MediaRendererService.start(RuntimeEnvironment.getApplication(), "Test", "uuid:" + UDN, port);
        // Up to 50 tries 100 ms apart, about five seconds; the loop goes on regardless, so a
        // server that never comes up fails at the first soap call.
        for (int i = 0; i < 50 && !listening(); i++) {
            Thread.sleep(100); // the HTTP server starts on a worker thread
        }

        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Song</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1/a</res></item></DIDL-Lite>";
        // The DIDL-Lite metadata is XML carried inside an XML element, so it is escaped, & first,
        // because otherwise the & of each &lt; just written would be escaped again.
        soap("AVTransport", "SetAVTransportURI", "<CurrentURI>http://127.0.0.1/a</CurrentURI><CurrentURIMetaData>"
                + didl.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</CurrentURIMetaData>");
        soap("AVTransport", "Play", "<Speed>1</Speed>");
        // REL_TIME 0:01:30 is 1*60+30 = 90 seconds, which reaches onSeek as 90.0.
        soap("AVTransport", "Seek", "<Unit>REL_TIME</Unit><Target>0:01:30</Target>");
        soap("RenderingControl", "SetVolume", "<Channel>Master</Channel><DesiredVolume>40</DesiredVolume>");
        // The load carries media type 1, and the mime type and title taken from the DIDL res
        // protocolInfo and dc:title; DesiredVolume 40 arrives as 40.0; order follows the calls.
        assertEquals("[load 1 audio/mpeg http://127.0.0.1/a Song, play, seek 90.0, volume 40.0]", calls.toString());

        // Reporting state 1 must make GetTransportInfo answer PAUSED_PLAYBACK.
        MediaRendererService.reportState(1);
        assertTrue(soap("AVTransport", "GetTransportInfo", "").contains(
                "<CurrentTransportState>PAUSED_PLAYBACK</CurrentTransportState>"));
        // An empty URI is refused with a UPnP error and loads nothing.
        assertTrue(soap("AVTransport", "SetAVTransportURI",
                "<CurrentURI></CurrentURI><CurrentURIMetaData></CurrentURIMetaData>").contains("UPnPError"));
        // Still four entries: the refused URI added no load.
        assertEquals(4, calls.size());
    }

    /**
     * True once a TCP connect to the port succeeds; the socket is closed straight away.
     */
    private boolean listening() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private String soap(String service, String action, String args) throws Exception {
        return soap(port, UDN, service, action, args);
    }

    /** Sends one SOAP action to a renderer on 127.0.0.1 and returns the answer's body. */
    public static String soap(int port, String udn, String service, String action, String args) throws Exception {
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        String body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                + " xmlns:u=\"" + type + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action
                + "></s:Body></s:Envelope>";
        // Control URL of the form /dev/<udn>/svc/upnp-org/<service>/action on the renderer's port.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/dev/" + udn + "/svc/upnp-org/"
                + service + "/action").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // The quoted serviceType#action, e.g. "urn:schemas-upnp-org:service:AVTransport:1#Play".
        c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        // HttpURLConnection.getInputStream throws for status 400 and above, so error answers such
        // as a UPnPError fault are read from the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        // The \A delimiter makes next() return the whole stream at once; a body with no content
        // yields "".
        try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
