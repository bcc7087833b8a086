// Stands in for an RTSP message library's response class; see RtspMessage.
package rtsp;

public class RtspResponse extends RtspMessage {
    private int statusCode = 200;
    private String reason = "OK";

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        reason = statusCode == 200 ? "OK" : statusCode == 405 ? "Method Not Allowed" : "";
    }

    @Override
    protected String startLine() {
        return "RTSP/1.0 " + statusCode + " " + reason;
    }

    @Override
    protected boolean parseStartLine(String line) {
        String[] parts = line.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("RTSP/")) return false;
        try {
            statusCode = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        reason = parts.length == 3 ? parts[2] : "";
        return true;
    }
}
