package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

import app.meltavo.MeltaVoThread;
import app.meltavo.VeldeRexAppConfig;
import logging.Logger;
import util.NetworkUtils;

/**
 * Tells the receiver controller when the local address changes on a wired or Wi-Fi network.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive( Context context, Intent intent ) {
		VeldeRexAppImpl application = (VeldeRexAppImpl) context.getApplicationContext();
		// Other actions are logged and ignored.
		if ( !intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION ) ) {
			Logger.info( "NetworkStateReceiver", "called with and " + intent );
			return;
		}
		// The extra is true when there is no connectivity. If it is missing, the default of false
		// counts as connected.
		boolean connectivity = !intent.getBooleanExtra( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
		Logger.info( NetworkStateReceiver.class.getSimpleName(), "CONNECTIVITY : " + connectivity );
		VeldeRexAppConfig config = application.getSettings();
		// Nothing to update when every receiver protocol is disabled.
		if ( !config.isAirPlayEnabled() && !config.isAirTunesEnabled() ) {
			if ( !config.isRendererEnabled() && !config.isChromecastEnabled() && !config.isOpenDialEnabled() ) {
				return;
			}
		}
		if ( intent.getExtras() != null ) {
			NetworkInfo info = (NetworkInfo) intent.getExtras().get( ConnectivityManager.EXTRA_NETWORK_INFO );
			MeltaVoThread controller = application.getMeltaVoThread();
			InetAddress lastAddress = controller.getInetAddress();
			InetAddress latestAddress = NetworkUtils.getLocalAddress();

			// Falls back to the active network when the broadcast carries no network info.
			if ( info == null ) {
				ConnectivityManager cm = (ConnectivityManager) application.getSystemService( Context.CONNECTIVITY_SERVICE );
				if ( cm != null ) {
					info = cm.getActiveNetworkInfo();
				} 
			}
			if ( info == null ) {
				Logger.debug( "NetworkStateReceiver", "null info" );
				return;
			}
			Logger.debug( "NetworkStateReceiver", "Connected via type " + info.getTypeName() );
			Logger.verbose( "NetworkStateReceiver", info.toString() );
			Logger.verbose( "NetworkStateReceiver", "lastInetAddress: " + lastAddress );
			Logger.verbose( "NetworkStateReceiver", "latestInetAddress: " + latestAddress );
			// Only wired and Wi-Fi networks matter, and only when the local address has changed
			if ( info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getType() == ConnectivityManager.TYPE_WIFI ) {
				// The reference check skips identical objects, including both null. After that, a
				// change involving null, for example from null to a new address, or unequal
				// addresses notifies the controller.
				if ( ( lastAddress != latestAddress ) && ( ( lastAddress == null || latestAddress == null ) || !lastAddress.equals( latestAddress ) ) ) {
					Logger.debug( "NetworkStateReceiver", "network interface changed:  " + lastAddress + " --> " + latestAddress );
					controller.onNetworkChanged( latestAddress );
				}
			}
		}
	}
}
