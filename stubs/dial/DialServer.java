/*
 * Stand-in for the DIAL server the receiver was built with (not to be had): a small working DIAL
 * server on nanohttpd. It serves the device description with its Application-URL header and the
 * YouTube application (/apps/YouTube: POST launches, DELETE stops, GET answers running/stopped),
 * handing launches and stops to invokeHandler. No SSDP answer: it is found by its address only.
 */
package dial;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import fi.iki.elonen.NanoHTTPD;
import logging.Logger2;
import util.BindAddress;

public class DialServer {
    public interface DialListener {
        void onDialYouTubeStart2(String payload, String additionalDataUrl);

        void onDialYouTubeStop2();

        boolean isDialYouTubeRunning();
    }

    public static DialListener invokeHandler;

    private static final String APP = "/apps/YouTube";
    private static NanoHTTPD server;
    private static String lastPayload, lastDataUrl, additionalData;

    public static synchronized void start(Context ctx, String cacheDir, final String friendlyName, final String udn,
            int port) {
        if (server != null) {
            return;
        }
        final String base = "http://" + BindAddress.get(ctx).getHostAddress() + ":" + port;
        server = new NanoHTTPD(BindAddress.get(ctx).getHostAddress(), port) {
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
        } catch (IOException e) {
            Logger2.error("DialServer", "start failed", e);
            server = null;
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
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
        if (!uri.startsWith(APP)) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        DialListener listener = invokeHandler;
        if (uri.equals(APP + "/dial_data") && method == NanoHTTPD.Method.POST) {
            synchronized (DialServer.class) {
                additionalData = toXml(readBody(session));
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        if (method == NanoHTTPD.Method.POST && uri.equals(APP)) {
            String payload = readBody(session);
            // As DIAL servers hand it on: a query parameter the app page is opened with.
            String dataUrl = "additionalDataUrl=" + URLEncoder.encode(base + APP + "/dial_data", "UTF-8");
            synchronized (DialServer.class) {
                lastPayload = payload;
                lastDataUrl = dataUrl;
                additionalData = null;
            }
            if (listener != null) {
                listener.onDialYouTubeStart2(payload, dataUrl);
            }
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.CREATED,
                    NanoHTTPD.MIME_PLAINTEXT, "");
            r.addHeader("Location", base + APP + "/run");
            return r;
        }
        if (method == NanoHTTPD.Method.DELETE) {
            if (listener != null) {
                listener.onDialYouTubeStop2();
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
