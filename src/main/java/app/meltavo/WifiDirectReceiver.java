/*
 * Reacts to Wi-Fi Direct system broadcasts and passes the state on to the main Wi-Fi Direct
 * activity. State, peer, device and discovery events are forwarded directly, and discovery is
 * restarted whenever it stops. On a connection change the receiver works out the local address,
 * peer address and port: as group client these come straight from the group info, while as group
 * owner a background task looks up the peer's IP, trying up to eleven times one second apart. The
 * activity's onPeerReady is called once all three are known, and a disconnect drops any pending
 * lookup and resets the activity.
 */
package app.meltavo;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velderex.receiver.app.WiFiDirectMainActivity;

import quavefen.NetUtils;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WifiDirectReceiver extends BroadcastReceiver {

    private WifiP2pManager p2pManager;
    private Channel p2pChannel;
    private WiFiDirectMainActivity mainActivity;
    /**
     * At most one lookup is live: it is cancelled and dropped on every connection change and
     * cleared when it finishes.
     */
    private PeerIpCheckTask ipCheckTask;

    private String peerAddress;
    private String localAddress;
    private int port;

    /**
     * Set on connect and cleared on disconnect; a finished lookup reports its result only while
     * this is still true.
     */
    private boolean connected = false;

    public WifiDirectReceiver(WifiP2pManager p2pManager, Channel p2pChannel,
                              WiFiDirectMainActivity mainActivity) {
        this.p2pManager = p2pManager;
        this.p2pChannel = p2pChannel;
        this.mainActivity = mainActivity;
    }
    
    private class PeerIpCheckTask extends AsyncTask<Void, Void, Void> {
    	private WifiP2pGroup group;
    	private WifiP2pDevice peer;
    	private String foundAddress;
    	
    	PeerIpCheckTask(WifiP2pGroup group, WifiP2pDevice peer) {
    		this.group = group;
    		this.peer = peer;
    	}

		@Override
		protected Void doInBackground(Void... params) {
			Log.v("WifiDirect", "own IP: => " + localAddress);
			
	        // Each try waits one second first, so a lookup gives up after about eleven seconds; an
	        // interrupted sleep is ignored and the loop goes on to the cancel check.
	        for (int i = 0; i < 11; i++) {
	        	try {
	        		Thread.sleep(1000);
	        	} catch (Exception e) {}
	        	
	        	if (isCancelled()) {
	        		break;
	        	}
	        	        	
	        	String peerAddr = NetUtils.lookupPeerIp(
	        			group.getInterface(), localAddress, "255.255.255.0", peer.deviceAddress);
	        	Log.v("WifiDirect", "peer IP:" + peer.deviceAddress + " => " + peerAddr);
	
        		// A null result or one of a single character counts as a miss, and the loop tries
        		// again.
        		if (peerAddr != null && peerAddr.length() > 1){
					foundAddress = peerAddr;
					break;
				}
        		Log.v("WifiDirect", "peer IP Check retry: " + i);
			}
	        
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (ipCheckTask != this) {
				// a newer check replaced this one, ignore its result
				return;
			}
			ipCheckTask = null;
			
			// Runs on the main thread; if the link dropped during the lookup, or nothing was
			// found, onPeerReady is not called.
			if(foundAddress != null && connected) {
				peerAddress = foundAddress;
            	mainActivity.onPeerReady(localAddress, peerAddress, port);
			}
		}
		
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();        
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // Determine if Wifi P2P mode is enabled or not, alert
            // the Activity.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
            	mainActivity.setWifiP2pEnabled(true);
            } else {
            	mainActivity.setWifiP2pEnabled(false);
            	mainActivity.resetDeviceData();
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // Call WifiP2pManager.requestPeers() to get a list of current peers
            if (p2pManager != null) {
            	Log.d("WifiDirect", "requestPeers!!!!");
                p2pManager.requestPeers(p2pChannel, mainActivity);
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // Respond to new connection or disconnections
        	if (p2pManager == null) return;
        	                    
            NetworkInfo networkInfo = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_NETWORK_INFO);

            WifiP2pInfo p2pInfo = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_INFO);
            
            WifiP2pGroup p2pGroup = intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
            
            // Any earlier lookup is cancelled and dropped before the new state is handled, whether
            // connected or not.
            if (ipCheckTask != null) {
            	ipCheckTask.cancel(true);
            	ipCheckTask = null;
            }

            if (networkInfo.isConnected()) {
            	connected = true;
                if (p2pGroup.isGroupOwner()) {
                	Log.d("WifiDirect", "I am GO");
                	WifiP2pDevice peer = null;
                	
                	// pick the first connected client of the group
                	for (WifiP2pDevice device : p2pGroup.getClientList()) {
						if (device.status == WifiP2pDevice.CONNECTED) {
							peer = device;
							break;
						}
					}
                	
                	if (peer != null) {
                    	// The port is read from the peer device through getSinkPort, and a value
                    	// of zero or less falls back to 7236.
                    	port = NetUtils.getSinkPort(peer);
                    	if (port <= 0) {
                    		port = 7236;
                    	}
                    	
                    	// As group owner, the local address is the group owner address from the
                    	// P2P info.
                    	localAddress = p2pInfo.groupOwnerAddress.getHostAddress();

                    	// the peer's IP is resolved in the background
                    	ipCheckTask = new PeerIpCheckTask(p2pGroup, peer);
                    	
                    	ViewUtils.executeTask(ipCheckTask);
                	}
                } else {
                	Log.d("WifiDirect", "I am GC");
                	
                	port = NetUtils.getSinkPort(p2pGroup.getOwner());
                	if (port <= 0) {
                		port = 7236;
                	}

                	// As client, the peer is the group owner, so its address is known at once and
                	// onPeerReady is called without a lookup.
                	peerAddress = p2pInfo.groupOwnerAddress.getHostAddress();
                	localAddress = NetUtils.findLocalP2pAddress(null);
                	
                	mainActivity.onPeerReady(localAddress, peerAddress, port);
                }
            } else {
            	connected = false;
                // The activity is reset, marked disconnected and told of the disconnect, in that
                // order.
                mainActivity.resetDeviceData();
                mainActivity.setConnected(false);
                mainActivity.onDisconnected();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            mainActivity.resetDeviceData();
        	mainActivity.updateThisDevice((WifiP2pDevice)intent.getParcelableExtra(
                    WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
        } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
        	
        	int discoveryState = intent.getIntExtra(
        			WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);            	
        	
        	if (mainActivity != null) {
        		// Every notice that discovery stopped is followed by a restart request, so
        		// discovery runs again after each stop.
        		if (discoveryState == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
        			mainActivity.onDiscoveryStopped();
        			mainActivity.restartDiscovery();
                }
        	}
        } else if ("com.velderex.miracast.IP_ADDR_CHANGED".equals(action)) {
        	// address change notifications are ignored
        }
    }
    
}
