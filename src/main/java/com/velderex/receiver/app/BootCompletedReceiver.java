/*
 * Starts or stops MeltaVoService so that it matches which receivers are enabled in settings.
 * Boot-completed and package-replaced broadcasts continue only when auto-start is on. The COMMAND
 * action carries a "cmd" extra that changes the enabled flags or names in settings and asks
 * MeltaVoThread to start, stop or restart the matching receivers. After either path,
 * updateServiceState runs the service if any receiver is enabled; every other action returns
 * without changes.
 */
package com.velderex.receiver.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import app.meltavo.MeltaVoThread;
import app.meltavo.VeldeRexAppConfig;
import logging.Logger;

public class BootCompletedReceiver extends BroadcastReceiver {

	private static String TAG = "BootCompletedReceiver";
	
	/**
	 * The service is started when at least one of the five receivers is enabled and stopped
	 * otherwise. From Android O it uses startForegroundService, which that level needs for
	 * starting from the background. Any exception from this is discarded, so the broadcast itself
	 * never fails.
	 */
	private void updateServiceState(VeldeRexAppImpl app, VeldeRexAppConfig settings) {
		try {
			boolean start = settings.isAirPlayEnabled()
				|| settings.isAirTunesEnabled()
				|| settings.isRendererEnabled()
				|| settings.isChromecastEnabled()
				|| settings.isOpenDialEnabled();
			if (!start) {
				app.stopService(new Intent(app, MeltaVoService.class));
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					app.startForegroundService(new Intent(app, MeltaVoService.class));
				} else {
					app.startService(new Intent(app, MeltaVoService.class));
				}
			}
		} catch (Throwable t) {
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "intent : " + intent);
		// Expects the application object to be VeldeRexAppImpl, because settings and the
		// controller come from it.
		VeldeRexAppImpl app = (VeldeRexAppImpl) context.getApplicationContext();
		VeldeRexAppConfig settings = app.getSettings();
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
			|| intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			// Boot and package replacement change no settings; they only go on to the service
			// update at the end.
			if (!settings.isAutoStart()) {
				return;
			}
		} else if (intent.getAction().equalsIgnoreCase("com.velderex.receiver.action.COMMAND")) {
			String cmd = intent.getStringExtra("cmd");
			if (cmd == null) {
				return;
			}
			MeltaVoThread controller = app.getMeltaVoThread();
			// start_all and stop_all set all five flags and send the matching requests. The second
			// chain below does not match either name, so nothing else happens for them.
			if (cmd.equalsIgnoreCase("start_all")) {
				settings.setAirPlayEnabled(true);
				settings.setAirTunesEnabled(true);
				settings.setChromecastEnabled(true);
				settings.setOpenDialEnabled(true);
				settings.setRendererEnabled(true);
				controller.requestStartAirplay();
				controller.requestStartAirtunes();
				controller.requestStartCast();
				controller.requestStartOpenDial();
				controller.requestStartMediaRenderer();
			} else if (cmd.equalsIgnoreCase("stop_all")) {
				settings.setAirPlayEnabled(false);
				settings.setAirTunesEnabled(false);
				settings.setChromecastEnabled(false);
				settings.setOpenDialEnabled(false);
				settings.setRendererEnabled(false);
				controller.requestStopAirplay();
				controller.requestStopAirtunes();
				controller.requestStopCast();
				controller.requestStopOpenDial();
				controller.requestStopMediaRenderer();
			}
			// Each single command sets one flag and sends one request, so the stored settings and
			// the running state change together.
			if (cmd.equalsIgnoreCase("start_airplay")) {
				settings.setAirPlayEnabled(true);
				controller.requestStartAirplay();
			} else if (cmd.equalsIgnoreCase("stop_airplay")) {
				settings.setAirPlayEnabled(false);
				controller.requestStopAirplay();
			} else if (cmd.equalsIgnoreCase("start_airtunes")) {
				settings.setAirTunesEnabled(true);
				controller.requestStartAirtunes();
			} else if (cmd.equalsIgnoreCase("stop_airtunes")) {
				settings.setAirTunesEnabled(false);
				controller.requestStopAirtunes();
			} else if (cmd.equalsIgnoreCase("start_cast")) {
				settings.setChromecastEnabled(true);
				controller.requestStartCast();
			} else if (cmd.equalsIgnoreCase("stop_cast")) {
				settings.setChromecastEnabled(false);
				controller.requestStopCast();
			} else if (cmd.equalsIgnoreCase("start_dmr")) {
				settings.setRendererEnabled(true);
				controller.requestStartMediaRenderer();
			} else if (cmd.equalsIgnoreCase("stop_dmr")) {
				settings.setRendererEnabled(false);
				controller.requestStopMediaRenderer();
			} else if (cmd.equalsIgnoreCase("set_device_name")) {
				String deviceName = intent.getStringExtra("name");
				// A name is accepted only if it is non-empty and has at least one graphic
				// character. It is copied into the device, cast and renderer names, and every
				// enabled receiver is stopped and started again so it picks up the new name.
				if (!TextUtils.isEmpty(deviceName) && TextUtils.isGraphic(deviceName)) {
					settings.setDeviceName(deviceName);
					settings.setChromecastFriendlyName(deviceName);
					settings.setRendererFriendlyName(deviceName);
					if (settings.isRendererEnabled()) {
						controller.requestStopMediaRenderer();
						controller.requestStartMediaRenderer();
					}
					if (settings.isAirPlayEnabled()) {
						controller.requestStopAirplay();
						controller.requestStartAirplay();
					}
					if (settings.isAirTunesEnabled()) {
						controller.requestStopAirtunes();
						controller.requestStartAirtunes();
					}
					if (settings.isChromecastEnabled()) {
						controller.requestStopCast();
						controller.requestStartCast();
					}
				}
			} else if (cmd.equalsIgnoreCase("set_airplay_password")) {
				// The password extra is stored as received, even when it is absent. After
				// applyPinSetting, only the enabled AirPlay and AirTunes receivers are restarted.
				String password = intent.getStringExtra("password");
				settings.setPassword(password);
				controller.applyPinSetting();
				if (settings.isAirPlayEnabled()) {
					controller.requestStopAirplay();
					controller.requestStartAirplay();
				}
				if (settings.isAirTunesEnabled()) {
					controller.requestStopAirtunes();
					controller.requestStartAirtunes();
				}
			}
		} else {
			return;
		}
		// Runs after boot handling and after every COMMAND, including cmd values that matched
		// nothing.
		updateServiceState(app, settings);
	}

}
