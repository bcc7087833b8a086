package dial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.BindAddress;

@RunWith(RobolectricTestRunner.class)
public class DialServerTest {
    private final List<String> calls = new ArrayList<String>();

    @After
    public void tearDown() {
        DialServer.stop();
    }

    @Test
    public void launchReachesTheListenerAndDeleteStopsIt() throws Exception {
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        DialServer.invokeHandler = new DialServer.DialListener() {
            public void onDialYouTubeStart2(String payload, String additionalDataUrl) {
                calls.add("start " + payload + " " + additionalDataUrl);
            }
            public void onDialYouTubeStop2() { calls.add("stop"); }
            public boolean isDialYouTubeRunning() { return true; }
        };
        DialServer.start(RuntimeEnvironment.getApplication(), null, "Test", "1234", port);
        String app = "http://127.0.0.1:" + port + "/apps/YouTube";

        HttpURLConnection post = (HttpURLConnection) new URL(app).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write("pairingCode=abc&v=xyz".getBytes("UTF-8"));
        }
        assertEquals(201, post.getResponseCode());
        assertEquals(app + "/run", post.getHeaderField("Location"));
        String[] data = new String[2];
        DialServer.getAppLaunchData("YouTube", data);
        String dataUrl = "additionalDataUrl=" + URLEncoder.encode(app + "/dial_data", "UTF-8");
        assertArrayEquals(new String[] { "pairingCode=abc&v=xyz", dataUrl }, data);

        HttpURLConnection delete = (HttpURLConnection) new URL(app + "/run").openConnection();
        delete.setRequestMethod("DELETE");
        assertEquals(200, delete.getResponseCode());
        assertEquals("[start pairingCode=abc&v=xyz " + dataUrl + ", stop]", calls.toString());
    }
}
