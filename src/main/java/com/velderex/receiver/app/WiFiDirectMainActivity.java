/*
 * Keeps one status line in sync with the Wi-Fi Direct state. The P2P channel is set up once in
 * onCreate; a fresh WifiDirectReceiver is registered in each onResume, discovery restarts then,
 * and the receiver is dropped in onPause. The update methods each store one value and redraw the
 * whole text from the stored fields. The activity also sets itself as the WifiDisplaySink's static
 * listener, so RTSP state changes reach the same text.
 */
package com.velderex.receiver.app;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import app.meltavo.WifiDirectReceiver;
import quavefen.WifiDisplaySink;

/**
 * Wi-Fi Direct screen: discovers peers while resumed and, when a source connects, runs the
 * Wi-Fi Display sink towards it. It lists this device and the peers that discovery finds.
 */
public class WiFiDirectMainActivity extends Activity implements WifiP2pManager.PeerListListener,
        WifiDisplaySink.SinkListener {

    private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
    private WifiDirectReceiver receiver;
    private TextView statusView;

    private boolean p2pEnabled;
    private boolean connected;
    /**
     * Empty starting texts keep showStatus from printing "null" before the first update.
     */
    private String thisDevice = "";
    private String peers = "";
    private WifiDisplaySink.RtspState sinkState = WifiDisplaySink.RtspState.RTSPSTATE_DOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusView = new TextView(this);
        setContentView(statusView);
        p2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
        // Static and shared: whichever activity set it last receives the sink's state changes.
        WifiDisplaySink.listener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new receiver each resume; onPause unregisters exactly the one registered here.
        receiver = new WifiDirectReceiver(p2pManager, p2pChannel, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction("com.velderex.miracast.IP_ADDR_CHANGED");
        // The IP_ADDR_CHANGED action comes from outside the app; API 33+ wants that said.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        restartDiscovery();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the sink when the screen goes away, then clears the static listener only if it is
        // still this one, so a newer instance's registration stays.
        WifiDisplaySink.stop();
        if (WifiDisplaySink.listener == this) WifiDisplaySink.listener = null;
    }

    public void setWifiP2pEnabled(boolean enabled) {
        p2pEnabled = enabled;
        showStatus();
    }

    public void resetDeviceData() {
        peers = "";
        showStatus();
    }

    public void updateThisDevice(WifiP2pDevice device) {
        thisDevice = device == null ? "" : device.deviceName;
        showStatus();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        showStatus();
    }

    /** A source is connected: the sink opens its RTSP session towards it. */
    public void onPeerReady(String localAddress, String peerAddress, int port) {
        setConnected(true);
        WifiDisplaySink.start(localAddress, peerAddress, port);
    }

    public void onDisconnected() {
        WifiDisplaySink.stop();
    }

    public void onDiscoveryStopped() {
        showStatus();
    }

    public void restartDiscovery() {
        // A null listener leaves the outcome of the discovery request unreported here.
        p2pManager.discoverPeers(p2pChannel, null);
    }

    @Override
    public void onPeersAvailable(WifiP2pDeviceList list) {
        StringBuilder names = new StringBuilder();
        for (WifiP2pDevice device : list.getDeviceList()) {
            // Each name goes on its own line after this device's line; an empty list clears the
            // peer text.
            names.append('\n').append(device.deviceName);
        }
        peers = names.toString();
        showStatus();
    }

    @Override
    public void onRtspStateChanged(WifiDisplaySink.RtspState state) {
        sinkState = state;
        showStatus();
    }

    private void showStatus() {
        // Example: device "TV", P2P on, connected with sink state S and one peer "Phone" gives "TV
        // (P2P) S", then "Phone" on the next line.
        statusView.setText(thisDevice + (p2pEnabled ? " (P2P)" : "") + (connected ? " " + sinkState : "")
                + peers);
    }
}
