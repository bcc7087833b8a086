// Stands in for an RTSP message library's parameter list (text/parameters bodies); see RtspMessage.
package rtsp;

import java.util.ArrayList;
import java.util.List;

public class RtspParameters {

    public static class Parameter {
        private final String name;
        private final String value;

        Parameter(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }
    }

    private final List<Parameter> params = new ArrayList<>();

    /** Lines "name: value", or a bare "name" as GET_PARAMETER sends them. */
    public void parse(String text) {
        if (text == null) return;
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int colon = line.indexOf(':');
            if (colon < 0) add(line, null);
            else add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    public int size() {
        return params.size();
    }

    public Parameter get(int index) {
        return params.get(index);
    }

    public void add(String name, String value) {
        params.add(new Parameter(name, value));
    }

    public boolean has(String name) {
        for (Parameter p : params) {
            if (p.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    public String getValue(String name) {
        for (Parameter p : params) {
            if (p.name.equalsIgnoreCase(name)) return p.value;
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Parameter p : params) sb.append(p.name).append(": ").append(p.value).append("\r\n");
        return sb.toString();
    }
}
