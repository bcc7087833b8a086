/*
 * Keeps the receivers running in a background service and lets bound clients read and change their
 * settings. Each binder setter writes the settings object and, where needed, asks the shared
 * MeltaVoThread to apply the value or restart the affected receiver. onCreate posts the foreground
 * notification, takes the Wi-Fi locks, registers for network changes on Android N and later, then
 * starts every receiver the settings enable. onDestroy requests a stop for all five receivers,
 * then releases the locks, removes the notification and unregisters. onStartCommand asks to be
 * recreated after a kill only while at least one receiver is enabled.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Surface;

import com.velderex.receiver.R;

import java.util.logging.Logger;

import airplay.AirPlayServer;
import app.meltavo.MeltaVoThread;
import app.meltavo.CastReceiverHandler;
import app.meltavo.VeldeRexAppConfig;
import cast.CastReceiverControl;

public class MeltaVoService extends Service {
    private static final Logger logger = Logger.getLogger(MeltaVoService.class.getName());

    private VeldeRexAppImpl app;
    private VeldeRexAppConfig settings;
    /**
     * Set in onCreate, which the system runs before onBind hands out the binder, so binder methods
     * can rely on it and on settings.
     */
    private MeltaVoThread playbackController;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Stays null below Android N, where no receiver is registered.
     */
    private NetworkStateReceiver networkReceiver;

    /**
     * Binder handed to clients. Every getter reads straight from settings; setters store first,
     * then apply.
     */
    private final MeltaVoApi.Stub binder = new MeltaVoApi.Stub()
    {
        @Override
        public void setBlockNewConnection(boolean enabled) {
            settings.setBlockNewConnection(enabled);
            // The block setting is re-applied so it takes effect on a running receiver.
            playbackController.applyBlockNewConnectionSetting();
        }

        @Override
        public void setOrientation(int orientation) {
            // No controller call follows, so the value is only stored here.
            settings.setOrientation(orientation);
        }

        @Override
        public void setAirTunesHideUi(boolean enabled) {
            // Read by AirTunesActivity when it next decides whether to open the player screen; no
            // controller call follows.
            settings.setAirTunesHideUi(enabled);
        }

        @Override
        public void registerCallback(MeltaVoApiCallback callback) {}

        @Override
        public void setRecordPath(String path) {
            settings.setRecordPath(path);
            // Path, record and record-audio changes all go through applyRecordSettings.
            playbackController.applyRecordSettings();
        }

        @Override
        public boolean isChromecastEnabled() {
            return settings.isChromecastEnabled();
        }

        @Override
        public String getOpenDialFriendlyName() {
            return settings.getOpenDialFriendlyName();
        }

        @Override
        public boolean isRendererEnabled() {
            return settings.isRendererEnabled();
        }

        @Override
        public boolean isOpenDialEnabled() {
            return settings.isOpenDialEnabled();
        }

        @Override
        public boolean isRunning() {
            // A null handler means nothing is playing. A handler of another type would make the
            // cast throw.
            AirPlayReceiverInvokeHandler handler = (AirPlayReceiverInvokeHandler) AirPlayServer.invokeHandler;
            if (handler != null) {
                return handler.isPlaybackActive();
            }
            return false;
        }

        @Override
        public String getChromecastFriendlyName() {
            return settings.getChromecastFriendlyName();
        }

        @Override
        public void setChromecastEnabled(boolean enabled) {
            settings.setChromecastEnabled(enabled);
            // The decision reads back the stored value rather than the argument, so it follows
            // what settings actually kept.
            if (settings.isChromecastEnabled()) {
                playbackController.requestStartCast();
            } else {
                playbackController.requestStopCast();
            }
        }

        @Override
        public int getOrientation() {
            return settings.getOrientation();
        }

        @Override
        public void setResolution(int resolution) {
            settings.setResolution(resolution);
            playbackController.applyResolutionSettings();
        }

        @Override
        public void onAudioFrame(long micros) {}

        @Override
        public void setOpenDialFriendlyName(String name) {
            settings.setOpenDialFriendlyName(name);
            // A disabled receiver is only renamed in settings; an enabled one is stopped and
            // started again to pick up the new name.
            if (settings.isOpenDialEnabled()) {
                playbackController.requestStopOpenDial();
                playbackController.requestStartOpenDial();
            }
        }

        @Override
        public int getResolution() {
            return settings.getResolution();
        }

        @Override
        public void setRendererFriendlyName(String name) {
            settings.setRendererFriendlyName(name);
            if (settings.isRendererEnabled()) {
                playbackController.requestStopMediaRenderer();
                playbackController.requestStartMediaRenderer();
            }
        }

        @Override
        public void setChromecastFriendlyName(String name) {
            settings.setChromecastFriendlyName(name);
            // Same stop-then-start restart as the other friendly names.
            if (settings.isChromecastEnabled()) {
                playbackController.requestStopCast();
                playbackController.requestStartCast();
            }
        }

        @Override
        public void setAudioLatency(int latency) {
            settings.setAudioLatency(latency);
            playbackController.applyAudioLatencySetting();
        }

        @Override
        public boolean isRecord() {
            return settings.isRecord();
        }

        @Override
        public boolean isHideNotification() {
            return settings.isHideNotification();
        }

        @Override
        public int getAudioLatency() {
            return settings.getAudioLatency();
        }

        @Override
        public String getDeviceName() {
            return settings.getDeviceName();
        }

        @Override
        public String getPassword() {
            return settings.getPassword();
        }

        @Override
        public void setHideNotification(boolean enabled) {
            // The notification is decided only in onCreate, so this takes effect at the service's
            // next creation.
            settings.setHideNotification(enabled);
        }

        @Override
        public String getRecordPath() {
            return settings.getRecordPath();
        }

        @Override
        public boolean isRecordAudio() {
            return settings.isRecordAudio();
        }

        @Override
        public String getRendererFriendlyName() {
            return settings.getRendererFriendlyName();
        }

        @Override
        public void setRecord(boolean enabled) {
            settings.setRecord(enabled);
            playbackController.applyRecordSettings();
        }

        @Override
        public boolean isAirPlayEnabled() {
            return settings.isAirPlayEnabled();
        }

        @Override
        public boolean isUseMediacodec() {
            return settings.isUseMediacodec();
        }

        @Override
        public void setUseMediacodec(boolean enabled) {
            settings.setUseMediacodec(enabled);
            playbackController.applyMediacodecSetting();
        }

        @Override
        public boolean isBlockNewConnection() {
            return settings.isBlockNewConnection();
        }

        @Override
        public void setOpenDialEnabled(boolean enabled) {
            settings.setOpenDialEnabled(enabled);
            if (settings.isOpenDialEnabled()) {
                playbackController.requestStartOpenDial();
            } else {
                playbackController.requestStopOpenDial();
            }
        }

        @Override
        public void onVideoFrame(long time, Surface surface) {}

        @Override
        public boolean isAirTunesHideUi() {
            return settings.isAirTunesHideUi();
        }

        @Override
        public void setDeviceName(String name) {
            settings.setDeviceName(name);
            // The device name restarts both AirPlay and AirTunes, each only when it is enabled.
            if (settings.isAirPlayEnabled()) {
                playbackController.requestStopAirplay();
                playbackController.requestStartAirplay();
            }
            if (settings.isAirTunesEnabled()) {
                playbackController.requestStopAirtunes();
                playbackController.requestStartAirtunes();
            }
        }

        @Override
        public boolean isConnectedOrActive() {
            AirPlayReceiverInvokeHandler airPlayHandler =
                    (AirPlayReceiverInvokeHandler) AirPlayServer.invokeHandler;
            // Any AirPlay session counts first; otherwise an active cast receiver does. Either
            // handler must have the cast type or the cast throws.
            if (airPlayHandler != null && airPlayHandler.hasAnySession()) return true;
            CastReceiverHandler castHandler =
                    (CastReceiverHandler) CastReceiverControl.receiver;
            return (castHandler != null && castHandler.isActive());
        }

        @Override
        public void setPlaybackPlayer(int player) {
            // Only stored; no controller call follows.
            settings.setPlaybackPlayer(player);
        }

        @Override
        public void setAirPlayEnabled(boolean enabled) {
            settings.setAirPlayEnabled(enabled);
            if (settings.isAirPlayEnabled()) {
                playbackController.requestStartAirplay();
            } else {
                playbackController.requestStopAirplay();
            }
        }

        @Override
        public void setPassword(String password) {
            settings.setPassword(password);
            // A null or empty password gives mode 0, anything else mode 2. The mode is set before
            // the password mode and pin are applied so both see it.
            settings.setSecMode(TextUtils.isEmpty(password) ? 0 : 2);
            playbackController.applyPasswordModeSetting();
            playbackController.applyPinSetting();
        }

        @Override
        public int getPlaybackPlayer() {
            return settings.getPlaybackPlayer();
        }

        @Override
        public void setRendererEnabled(boolean enabled) {
            settings.setRendererEnabled(enabled);
            if (settings.isRendererEnabled()) {
                playbackController.requestStartMediaRenderer();
            } else {
                playbackController.requestStopMediaRenderer();
            }
        }

        @Override
        public void setRecordAudio(boolean enabled) {
            settings.setRecordAudio(enabled);
            playbackController.applyRecordSettings();
        }
    };

    /**
     * Locks are created once and reused, and each call acquires both. Any failure is swallowed,
     * which can leave a lock null; releaseWifiLocks checks for that.
     */
    private void initWifiLocks() {
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (multicastLock == null) {
                multicastLock = manager.createMulticastLock("MeltaVo");
            }
            if (wifiLock == null) {
                // High-performance mode keeps the Wi-Fi radio at full throughput while streaming.
                wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MeltaVo");
            }
            // Called once from onCreate and paired with one release in onDestroy, since these
            // locks count acquisitions by default.
            multicastLock.acquire();
            wifiLock.acquire();
        } catch (Throwable e) {}
    }

    private void stopForegroundNotification() {
        // Passing true also removes the notification posted with id 1.
        stopForeground(true);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void setNotificationChannel(Notification.Builder builder) {

        try {

            String channelId = "MeltaVo";
            String channelName = "MeltaVo";
            // Low importance posts the notification without sound. Creating a channel that already
            // exists is allowed, so this can run on every start.
            NotificationChannel mChannel =
                    new NotificationChannel(
                            channelId,
                            channelName,
                            NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(channelId);

        } catch (Throwable ignore) {}
    }

    private void registerNetworkReceiver() {
        // From Android N, connectivity broadcasts reach only receivers registered at runtime, so
        // registration happens only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkReceiver = new NetworkStateReceiver();
            registerReceiver(
                    networkReceiver,
                    filter);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {

        // Any failure is swallowed, and the service then runs without a notification.
        try {

            // From Android O the notification is posted even when hiding is set; earlier versions
            // honour the setting and run without one.
            if (!settings.isHideNotification() ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Intent notificationIntent =
                        new Intent("com.velderex.receiver.SETTING");

                // FLAG_IMMUTABLE exists from Android M on; earlier versions pass no flags.
                int PENDING_FLAG = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PENDING_FLAG = PendingIntent.FLAG_IMMUTABLE;
                }

                // CLEAR_TOP brings an existing settings screen in the task back to the top instead
                // of stacking another.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this,
                                0,
                                notificationIntent,
                                PENDING_FLAG
                        );

                Notification.Builder builder =
                        new Notification.Builder(this);

                builder.setSmallIcon(R.drawable.ic_stat_notification)
                        .setContentTitle(getResources().
                                getString(R.string.notificationbar_description))
                        .setContentIntent(pendingIntent);

                // From Android O the channel's importance applies; older versions use the
                // builder's priority.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setNotificationChannel(builder);
                } else {
                    builder.setPriority(Notification.PRIORITY_LOW);
                }

                Notification notification = builder.build();

                // notificationId is a unique int for each notification
                startForeground(1, notification);
            }

        } catch (Throwable ignore) {}
    }

    /**
     * The null checks cover locks that initWifiLocks failed to create.
     */
    private void releaseWifiLocks() {
        try {
            if (multicastLock != null) {
                multicastLock.release();
            }
            if (wifiLock != null) {
                wifiLock.release();
            }
        } catch (Throwable ignore) {}
    }

    private void unregisterNetworkReceiver() {
        // Clearing the field keeps a second call from unregistering twice.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder.
		return binder;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		logger.info("onCreate");

        // The application context must be VeldeRexAppImpl, or this cast throws.
        app = (VeldeRexAppImpl) getApplicationContext();
        settings = app.getSettings();

        // The notification is posted before any receiver starts, so the service is in the
        // foreground first.
        startForegroundNotification();

        initWifiLocks();

        registerNetworkReceiver();

        // Each enabled receiver is requested in turn; disabled ones are left stopped.
        playbackController = app.getMeltaVoThread();
        if (settings.isAirPlayEnabled()) {
            playbackController.requestStartAirplay();
        }
        if (settings.isAirTunesEnabled()) {
            playbackController.requestStartAirtunes();
        }
        if (settings.isRendererEnabled()) {
            playbackController.requestStartMediaRenderer();
        }
        if (settings.isChromecastEnabled()) {
            playbackController.requestStartCast();
        }
        if (settings.isOpenDialEnabled()) {
            playbackController.requestStartOpenDial();
        }
	}

	@Override
	public void onDestroy() {

        logger.info("onDestroy");

        // All five stops are requested whether or not each receiver was enabled.
        playbackController.requestStopAirplay();
        playbackController.requestStopAirtunes();
        playbackController.requestStopMediaRenderer();
        playbackController.requestStopCast();
        playbackController.requestStopOpenDial();

        releaseWifiLocks();

        stopForegroundNotification();

        unregisterNetworkReceiver();

		super.onDestroy();

	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		// Only logs; onStartCommand calls it itself.
		logger.finest("onStart");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		onStart(intent, startId);
		
		// Example: with only Chromecast enabled, keepRunning is true and the system recreates the
		// service after killing it; with all five disabled, it is not recreated.
		boolean keepRunning = settings.isAirPlayEnabled() 
		        || settings.isAirTunesEnabled() 
                || settings.isRendererEnabled()
                || settings.isChromecastEnabled()
                || settings.isOpenDialEnabled();
		
		return keepRunning ? START_STICKY : START_NOT_STICKY;

	}

}
