// Stands in for an RTSP message library's request class; see RtspMessage.
package rtsp;

public class RtspRequest extends RtspMessage {
    private String method = "OPTIONS";
    private String uri = "*";

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean isOptionsRequest() {
        return "OPTIONS".equals(method);
    }

    public boolean isSetParameterRequest() {
        return "SET_PARAMETER".equals(method);
    }

    public boolean isGetParameterRequest() {
        return "GET_PARAMETER".equals(method);
    }

    @Override
    protected String startLine() {
        return method + " " + uri + " RTSP/1.0";
    }

    @Override
    protected boolean parseStartLine(String line) {
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("RTSP/")) return false;
        method = parts[0];
        uri = parts[1];
        return true;
    }
}
