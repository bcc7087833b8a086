/*
 * Registers a service record through ZeroconfService and watches it with a separate JmDNS instance
 * bound to 127.0.0.1. find polls that instance's listing every 100 ms until the record under NAME
 * has its data and its am TXT key, so the first assertions see a complete record. After unregister
 * and commit the same search, given one second, must come back empty.
 */
package zeroconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.BindAddress;

@RunWith(RobolectricTestRunner.class)
public class ZeroconfServiceTest {
    private static final String NAME = "AABBCCDDEEFF@Test(Audio)";

    @Test
    public void recordIsSeenOnLoopbackUntilUnregistered() throws Exception {
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        Map<String, String> txt = new HashMap<String, String>();
        txt.put("am", "AirRecever3,1");
        ZeroconfService.prepare(RuntimeEnvironment.getApplication());
        // The first argument is the key unregister later takes; the second is the type queried
        // below as _raop._tcp.local.
        ZeroconfService.register("_raop._tcp.2", "_raop._tcp", NAME, 6123, null, txt);

        JmDNS query = JmDNS.create(InetAddress.getByName("127.0.0.1"), "query");
        try {
            ServiceInfo seen = find(query, 10); // the record is probed and announced first
            assertEquals(6123, seen.getPort());
            assertEquals("AirRecever3,1", seen.getPropertyString("am"));

            ZeroconfService.unregister("_raop._tcp.2");
            ZeroconfService.commit();
            assertNull(find(query, 1));
        } finally {
            query.close();
        }
    }

    /**
     * The record under NAME, waited for until its SRV, TXT and address answers have all come in; a
     * listing may hold an empty TXT before the record's own arrives.
     */
    private static ServiceInfo find(JmDNS query, int seconds) throws InterruptedException {
        ServiceInfo found = null;
        // seconds * 10 rounds of 100 ms; with 1 second that is ten rounds, and a record never
        // listed leaves found null.
        for (int i = 0; i < seconds * 10 && (found == null || !found.hasData() || found.getPropertyString("am") == null); i++) {
            Thread.sleep(100);
            // list waits up to 100 ms for answers; if NAME appears more than once the last match
            // is kept.
            for (ServiceInfo info : query.list("_raop._tcp.local.", 100)) {
                if (NAME.equals(info.getName())) {
                    found = info;
                }
            }
        }
        return found;
    }
}
