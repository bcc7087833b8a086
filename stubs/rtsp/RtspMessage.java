// Stands in for the RTSP message classes the Wi-Fi Display sink was built with (no RTSP message
// library is served). RtspMessage, RtspRequest, RtspResponse and RtspParameters are plain RTSP/1.0
// text messages: a start line, headers and a body whose length Content-Length gives.
package rtsp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class RtspMessage {
    private final List<String[]> headers = new ArrayList<>();
    private String content = "";

    protected abstract String startLine();

    /** Takes the start line read off the wire; false if it is not one of this kind. */
    protected abstract boolean parseStartLine(String line);

    public void insertHeader(int index, String name, String value) {
        headers.add(index, new String[] {name, value});
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] {name, value});
    }

    private void setHeader(String name, String value) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                h[1] = value;
                return;
            }
        }
        addHeader(name, value);
    }

    public String getHeaderValue(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) return h[1];
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeaderValue(name) != null;
    }

    public String getContent() {
        return content;
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public void setContent(String body, boolean setLength) {
        content = body;
        if (setLength) setHeader("Content-Length", Integer.toString(body.getBytes(StandardCharsets.UTF_8).length));
    }

    /**
     * Reads one message: the start line, headers up to a blank line, then Content-Length bytes of
     * body. It reads byte by byte so nothing past the message leaves the stream. False at the end
     * of the stream or on a message it cannot parse.
     */
    public boolean read(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in); // blank lines between messages
        if (line == null || !parseStartLine(line)) return false;
        headers.clear();
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) return false;
            addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if (line == null) return false;
        String length = getHeaderValue("Content-Length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length.trim())];
        for (int n = 0, r; n < body.length; n += r) {
            if ((r = in.read(body, n, body.length - n)) < 0) return false;
        }
        content = new String(body, StandardCharsets.UTF_8);
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) return line.size() == 0 ? null : line.toString("UTF-8");
            if (b != '\r') line.write(b);
        }
        return line.toString("UTF-8");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(startLine()).append("\r\n");
        for (String[] h : headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        return sb.append("\r\n").append(content).toString();
    }
}
