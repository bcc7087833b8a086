/*
 * Drives the Wi-Fi Direct screen by broadcasting the p2p intents the platform would send and
 * checks how its receiver reacts: it shows the local device and the peers, asks for discovery
 * again when discovery stops, and as group owner finds the client's IP and connects to the
 * client's display port. The P2pManager shadow counts discovery requests and answers peer requests
 * from a static list; setUp resets the count before the activity is built. The arp.table system
 * property makes the receiver read a temporary ARP file and is cleared after each test.
 */
package app.meltavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velderex.receiver.app.WiFiDirectMainActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectReceiverTest.P2pManager.class)
public class WifiDirectReceiverTest {

    /** Robolectric's shadow plus the two calls it leaves to the real (unconnected) manager. */
    @Implements(WifiP2pManager.class)
    public static class P2pManager extends ShadowWifiP2pManager {
        /**
         * Static because Robolectric creates the shadow instance itself; the test reads and resets
         * the count through the class.
         */
        static int discoveries;
        /**
         * Peers handed to every requestPeers listener; the test adds devices here before
         * broadcasting the peers-changed action.
         */
        static final WifiP2pDeviceList peers = new WifiP2pDeviceList();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            // Only counts the request; the listener is never called back.
            discoveries++;
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            // Answers synchronously with whatever peers currently holds.
            listener.onPeersAvailable(peers);
        }
    }

    /** The screen, recording what the receiver hands to onPeerReady. */
    public static class Screen extends WiFiDirectMainActivity {
        String peerReady;

        @Override
        public void onPeerReady(String localAddress, String peerAddress, int port) {
            // Joins the three arguments into one space-separated string so a single comparison can
            // check them.
            peerReady = localAddress + " " + peerAddress + " " + port;
            // The screen's own handling still runs after the arguments are recorded.
            super.onPeerReady(localAddress, peerAddress, port);
        }
    }

    private Screen screen;

    @Before
    public void setUp() {
        P2pManager.discoveries = 0;
        // setup() takes the activity through create, start and resume; the first test expects one
        // discovery request to have been made by then.
        screen = Robolectric.buildActivity(Screen.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("arp.table");
    }

    private void send(Intent intent) {
        screen.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, which Robolectric holds until idled; idling
        // runs the receiver before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WifiP2pDevice device(String name, String mac) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = mac;
        return device;
    }

    @Test
    public void reportsStatePeersAndRestartsStoppedDiscovery() {
        assertEquals(1, P2pManager.discoveries);
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("TV", "02:00:00:00:00:01")));
        P2pManager.peers.update(device("Phone", "02:00:00:00:00:02"));
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The first child of the content view lists the local device name marked " (P2P)", then
        // each peer name on its own line.
        assertEquals("TV (P2P)\nPhone", ((TextView) content.getChildAt(0)).getText().toString());

        send(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));
        // The discovery-stopped broadcast makes the receiver request discovery again, raising the
        // count from 1 to 2.
        assertEquals(2, P2pManager.discoveries);
    }

    /** As group owner, the client's IP comes from the ARP table; the sink then connects to it. */
    @Test
    public void groupOwnerFindsClientAndStartsSink() throws Exception {
        File arp = File.createTempFile("arp", null);
        arp.deleteOnExit();
        // One header line and one entry mapping the client's MAC to loopback on the group's
        // interface name, so the address the receiver looks up is where the test's server socket
        // listens.
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.1        0x1         0x2         02:00:00:00:00:02     *        p2p-wlan0-0\n").getBytes());
        System.setProperty("arp.table", arp.getPath());

        // The listening socket accepts the connection the sink makes; its free port is put into
        // the client's WFD info below.
        try (ServerSocket source = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            WifiP2pDevice client = device("Phone", "02:00:00:00:00:02");
            client.status = WifiP2pDevice.CONNECTED;
            // The middle argument of WifiP2pWfdInfo is the control port, the port the sink is
            // expected to connect to.
            client.wfdInfo = new WifiP2pWfdInfo(0, source.getLocalPort(), 50);
            WifiP2pGroup group = new WifiP2pGroup();
            group.setIsGroupOwner(true);
            group.setInterface("p2p-wlan0-0");
            group.addClient(client);
            WifiP2pInfo info = new WifiP2pInfo();
            // The group is formed with this device as owner, so the receiver has to find the
            // client's address itself instead of using the owner address.
            info.groupFormed = info.isGroupOwner = true;
            info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
            // A connected p2p NetworkInfo, the connection info and the group, all in one
            // connection-changed broadcast.
            send(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true,
                            NetworkInfo.State.CONNECTED))
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
                    .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));

            // Each accept waits at most 100 ms and the looper is idled between tries, so the
            // receiver's main-thread work keeps running while the test waits; 50 tries allow about
            // 5 s.
            source.setSoTimeout(100);
            Socket sink = null;
            for (int i = 0; i < 50 && sink == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    sink = source.accept();
                } catch (SocketTimeoutException ignored) {
                }
            }
            assertNotNull("the sink never connected", sink);
            sink.close();
            // onPeerReady got the group owner address as the local address, the client address
            // taken from the ARP file, and the port from the WFD info.
            assertEquals("192.168.49.1 127.0.0.1 " + source.getLocalPort(), screen.peerReady);
        }
    }
}
