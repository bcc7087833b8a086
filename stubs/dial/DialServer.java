/*
 * Stand-in for the DIAL server the receiver was built with (not to be had): a small working DIAL
 * server on nanohttpd. It serves the device description with its Application-URL header and the
 * YouTube application (/apps/YouTube: POST launches, DELETE of /run stops, GET answers running/stopped),
 * handing launches and stops to invokeHandler, and answers SSDP M-SEARCH for DIAL with the
 * description's address.
 */
package dial;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import logging.Logger;
import util.BindAddress;

public class DialServer {
    public interface DialListener {
        void onDialYouTubeStart(String payload, String additionalDataUrl);

        void onDialYouTubeStop();

        boolean isDialYouTubeRunning();
    }

    public static DialListener invokeHandler;

    private static final String APP = "/apps/YouTube";
    private static final String SEARCH_TARGET = "urn:dial-multiscreen-org:service:dial:1";
    private static NanoHTTPD server;
    private static MulticastSocket ssdp;
    private static Runnable startAgain;
    private static String lastPayload, lastDataUrl, additionalData;

    public static synchronized void start(final Context ctx, final String cacheDir, final String friendlyName,
            final String udn, final int port) {
        if (server != null) {
            return;
        }
        InetAddress bind = BindAddress.get(ctx);
        final String base = "http://" + bind.getHostAddress() + ":" + port;
        startAgain = () -> start(ctx, cacheDir, friendlyName, udn, port);
        server = new NanoHTTPD(bind.getHostAddress(), port) {
            @Override
            public Response serve(IHTTPSession session) {
                try {
                    return answer(session, base, friendlyName, udn);
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
                }
            }
        };
        try {
            server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
            ssdp = new MulticastSocket(1900);
            NetworkInterface nif = NetworkInterface.getByInetAddress(bind);
            if (nif != null) { // an address of no interface (a second loopback one) gets unicast only
                ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), nif);
            }
            final MulticastSocket socket = ssdp;
            Thread answering = new Thread(() -> answerSearches(socket, base + "/dd.xml", udn), "DialSsdp");
            answering.setDaemon(true);
            answering.start();
        } catch (IOException e) {
            Logger.error("DialServer", "start failed", e);
            stop();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (ssdp != null) {
            ssdp.close();
            ssdp = null;
        }
    }

    /** After a network change: the same server again, on the address the device has now. */
    public static synchronized void refresh() {
        if (server != null) {
            stop();
            startAgain.run();
        }
    }

    /** Answers each M-SEARCH for DIAL or ssdp:all, unicast to its sender, until stop() closes the socket. */
    private static void answerSearches(MulticastSocket socket, String location, String udn) {
        Pattern searchTarget = Pattern.compile("(?im)^ST:\\s*(\\S+)");
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                Matcher st = searchTarget.matcher(message);
                if (message.startsWith("M-SEARCH") && st.find()
                        && (st.group(1).equals(SEARCH_TARGET) || st.group(1).equals("ssdp:all"))) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                            + "\r\nSERVER: Android UPnP/1.1 MeltaVo/1.0\r\nST: " + SEARCH_TARGET + "\r\nUSN: uuid:" + udn
                            + "::" + SEARCH_TARGET + "\r\n\r\n").getBytes("UTF-8");
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or one exchange failed: the loop tells which
            }
        }
    }

    /** out[0] = the last launch payload, out[1] = its additional-data URL parameter; either may be null. */
    public static synchronized void getAppLaunchData(String app, String[] out) {
        out[0] = lastPayload;
        out[1] = lastDataUrl;
    }

    private static NanoHTTPD.Response answer(NanoHTTPD.IHTTPSession session, String base, String friendlyName,
            String udn) throws IOException {
        String uri = session.getUri();
        NanoHTTPD.Method method = session.getMethod();
        // Read for every answer, so that the next request on a kept-alive connection starts after it.
        String body = readBody(session);
        if (uri.equals("/dd.xml") && method == NanoHTTPD.Method.GET) {
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml",
                    "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                            + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                            + "<friendlyName>" + escape(friendlyName) + "</friendlyName>"
                            + "<manufacturer>VeldeRex</manufacturer><modelName>MeltaVo</modelName>"
                            + "<UDN>uuid:" + escape(udn) + "</UDN></device></root>");
            r.addHeader("Application-URL", base + "/apps/");
            return r;
        }
        if (!uri.equals(APP) && !uri.startsWith(APP + "/")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        DialListener listener = invokeHandler;
        if (uri.equals(APP + "/dial_data") && method == NanoHTTPD.Method.POST) {
            synchronized (DialServer.class) {
                additionalData = toXml(body);
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        if (method == NanoHTTPD.Method.POST && uri.equals(APP)) {
            // As DIAL servers hand it on: a query parameter the app page is opened with.
            String dataUrl = "additionalDataUrl=" + URLEncoder.encode(base + APP + "/dial_data", "UTF-8");
            synchronized (DialServer.class) {
                lastPayload = body;
                lastDataUrl = dataUrl;
                additionalData = null;
            }
            if (listener != null) {
                listener.onDialYouTubeStart(body, dataUrl);
            }
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CREATED,
                    NanoHTTPD.MIME_PLAINTEXT, "");
            r.addHeader("Location", base + APP + "/run");
            return r;
        }
        if (method == NanoHTTPD.Method.DELETE && uri.equals(APP + "/run")) {
            if (listener != null) {
                listener.onDialYouTubeStop();
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        if (method == NanoHTTPD.Method.GET && uri.equals(APP)) {
            boolean running = listener != null && listener.isDialYouTubeRunning();
            String data;
            synchronized (DialServer.class) {
                data = additionalData;
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml",
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                            + "<service xmlns=\"urn:dial-multiscreen-org:schemas:dial\" dialVer=\"1.7\">"
                            + "<name>YouTube</name><options allowStop=\"true\"/>"
                            + "<state>" + (running ? "running" : "stopped") + "</state>"
                            + (running ? "<link rel=\"run\" href=\"run\"/>" : "")
                            + (data != null ? "<additionalData>" + data + "</additionalData>" : "")
                            + "</service>");
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.METHOD_NOT_ALLOWED,
                NanoHTTPD.MIME_PLAINTEXT, "");
    }

    private static String readBody(NanoHTTPD.IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        new DataInputStream(session.getInputStream()).readFully(body);
        return new String(body, "UTF-8");
    }

    /** The posted form "key=value&..." as the elements of additionalData. */
    private static String toXml(String form) throws IOException {
        StringBuilder xml = new StringBuilder();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].matches("[A-Za-z_][A-Za-z0-9_.-]*")) {
                xml.append('<').append(kv[0]).append('>')
                        .append(escape(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""))
                        .append("</").append(kv[0]).append('>');
            }
        }
        return xml.toString();
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
