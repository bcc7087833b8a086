/*
 * Runs a background looper thread that starts and stops the receiver services on request:
 * mirroring and audio through AirPlayServer, a DLNA renderer and browser, a Cast receiver, DIAL,
 * SMB browsing and an AllJoyn audio sink. The public request methods only post message codes to a
 * lazily built Handler. The callback then runs each start or stop in turn on this thread, guarded
 * by per-service running flags and device-capability checks. A start pushes stored settings into
 * the server, reads back the ports it was granted and advertises records through ZeroconfService,
 * and a stop withdraws those records and commits. A network change re-advertises the running
 * services and refreshes the others.
 */
package app.meltavo;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.velderex.receiver.R;
import com.velderex.receiver.app.AirPlayReceiverInvokeHandler;
import com.velderex.receiver.app.VeldeRexAppImpl;

import smb.DeviceRegistry;
import logging.Logger;
import util.NetworkUtils;
import security.ModuleInitializer;
import media.dlna.DlnaDeviceRegistry;
import media.dlna.MediaRendererService;
import airplay.AirPlayServer;
import alljoyn.AllJoynAudioSink;
import cast.CastReceiverControl;
import codec.HexUtils;
import dial.DialServer;
import storage.StorageUtils;
import zeroconf.ZeroconfService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * A HandlerThread, so start() must be called before any request method, because getHandler builds
 * its Handler on this thread's looper.
 */
public class MeltaVoThread extends HandlerThread {

    /**
     * Cast from the application context, so construction throws ClassCastException if the
     * application is another type.
     */
    private VeldeRexAppImpl app;
    /**
     * Each running flag is set only after its start branch has run and cleared in its stop branch,
     * which makes a repeated start or stop message do nothing.
     */
    private boolean airplayRunning;
    private boolean airtunesRunning;
    private boolean allJoynRunning;
    private boolean castRunning;
    private boolean dmpRunning;
    private boolean smbRunning;
    private boolean dialRunning;
    /**
     * Second value filled in by AirPlayServer.getPorts; it is advertised in the _airplay._tcp
     * record and passed to the BLE advert.
     */
    private int airplayPort;
    /**
     * The port that startAirtunes returns, which can differ from the 6000 requested; it is
     * advertised in the audio-only RAOP record.
     */
    private int airtunesPort;
    /**
     * Filled from CastReceiverControl.getPorts in that order; only castSecurePort is advertised,
     * and castPort is read through getCastPort.
     */
    private int castPort, castSecurePort;
    /**
     * Set at construction and replaced by onNetworkChanged; it can be null, and then
     * startAirplayProxy skips the proxy.
     */
    private InetAddress address;
    private VeldeRexAppConfig settings;

	/**
	 * The application's receiver thread; prepareStreaming asks it to update before every service
	 * start.
	 */
	private ReceiverThread session;
	private WifiManager wifiManager;
    /**
     * macAddress is the uppercase colon form, macHex the same 12 hex digits without colons, and
     * secondaryMac is macHex with its last byte raised by one, used for the audio-only RAOP
     * instance name.
     */
    private String macAddress, macHex, secondaryMac;
    /**
     * Once true, resolveMacAddress returns at once; it stays false when only the hard-coded
     * fallback was used, so the next start tries again.
     */
    private boolean macResolved;
    private boolean rendererRunning;
    /**
     * First value from AirPlayServer.getPorts; startAirplayProxy runs the proxy only when this
     * equals 7000.
     */
    private int raopPort;

	/**
	 * Each construction replaces the static callback objects on the four servers, so the last
	 * instance built is the one they call.
	 */
	public MeltaVoThread(Context ctx) {
        super("MeltaVoProcess");

        app = (VeldeRexAppImpl) ctx.getApplicationContext();
        settings = app.getSettings();

        session = app.getReceiverThread();

        MediaRendererService.callbacks = new PlaybackEventRouter();
        AirPlayServer.invokeHandler = new AirPlayReceiverInvokeHandler(ctx);
        CastReceiverControl.receiver = new CastReceiverHandler(ctx);
        DialServer.invokeHandler = new DialInvokeHandler(ctx);

        // Taken once here; later changes arrive only through onNetworkChanged.
        address = NetworkUtils.getLocalAddress();
	}    

    /**
     * Codes come in pairs, start at a multiple of 100 or at 140 and stop at start plus one, plus
     * 701 for resource release and 702 for network change. Returning false for an unknown code
     * lets the Handler fall back to its own handleMessage.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 100: // airplay
                // An unsupported device only logs, so the flag stays false and the matching stop
                // message does nothing.
                if (!OemDeviceConfig.isAirPlaySupported()) {
                    Logger.warn("MeltaVoProcess", "AirPlay Not Support");
                } else if (!airplayRunning) {
                    // resolveMacAddress must run before applyAirplaySettings, because
                    // applyMacSetting there converts macHex into bytes.
                    prepareStreaming();
                    resolveMacAddress();
                    applyAirplaySettings();

                    // This name is only logged; registerAirplayService and registerRaopService
                    // rebuild it with the same suffix rule.
                    String deviceName = settings.getDeviceName();
                    if (settings.isProtocolSuffixEnabled()) {
                        deviceName += "[AirPlay]";
                    }
                    Logger.info("MeltaVoProcess", "start airplay! deviceName=" + deviceName);
                    // Both ports are only requested; the server reports the ones it bound through
                    // getPorts.
                    AirPlayServer.startAirplay(app, 7000, 7000);

                    // ports[0] is the RAOP port and ports[1] the AirPlay port; both must be read
                    // before the records are registered, which use them.
                    int[] ports = new int[2];
                    AirPlayServer.getPorts(ports);
                    raopPort = ports[0];
                    airplayPort = ports[1];
                    airplayRunning = true;

                    // prepare comes before the registrations, and startAirplayProxy comes after
                    // them, once airplayPort and raopPort hold the granted values.
                    ZeroconfService.prepare(app);
                    registerRaopService();
                    registerAirplayService();
                    startAirplayProxy();
                }
                return true;

            case 101: // airplay 停止
                if (airplayRunning) {
                    Logger.info("MeltaVoProcess", "stop airplay!");
                    // The server stops first; both records are withdrawn and committed in one
                    // commit, and then the proxy and BLE advert stop.
                    AirPlayServer.stop();
                    unregisterRaopService();
                    unregisterAirplayService();
                    ZeroconfService.commit();

                    stopAirplayProxy();

                    airplayRunning = false;
                }
                return true;

            case 140: // airtunes
                // Audio-only receiving is gated on isStoreDevice, not on AirPlay support, so it
                // can run on devices where code 100 only logs.
                if (!OemDeviceConfig.isStoreDevice()) {
                    Logger.warn("MeltaVoProcess", "AirTunes Not Support");
                } else if (!airtunesRunning) {
                    prepareStreaming();
                    resolveMacAddress();
                    applyAirplaySettings();

                    Logger.info("MeltaVoProcess", "start airtunes! deviceName=" + settings.getDeviceName());
                    // The granted port comes back directly here instead of through getPorts.
                    airtunesPort = AirPlayServer.startAirtunes(app, 6000);

                    airtunesRunning = true;

                    ZeroconfService.prepare(app);
                    // This record carries secondaryMac and a separate key, so it can sit beside
                    // the _raop._tcp record from code 100.
                    registerRaopAudioService();
                }
                return true;

            case 141: // airtunes
                if (airtunesRunning) {
                    Logger.info("MeltaVoProcess", "stop airtunes!");
                    AirPlayServer.stopAirtunes();
                    unregisterRaopAudioService();
                    ZeroconfService.commit();

                    airtunesRunning = false;
                }
                return true;

            // This path needs no MAC address and no Zeroconf record; only the session update
            // precedes the start.
            case 200: // alljoyn audio sink
                if (!OemDeviceConfig.isStoreDevice()) {
                    Logger.warn("MeltaVoProcess", "AllJoyn Not Support");
                } else if (!allJoynRunning) {
                    prepareStreaming();

                    Logger.info("MeltaVoProcess", "start alljoyn audio sink!");
                    AllJoynAudioSink.start();
                    allJoynRunning = true;
                }
                return true;

            case 201: // alljoyn audio sink
                if (allJoynRunning) {
                    Logger.info("MeltaVoProcess", "stop alljoyn audio sink!");
                    AllJoynAudioSink.stop();
                    allJoynRunning = false;
                }
                return true;

            case 300: // renderer
                if (!OemDeviceConfig.isDlnaRendererSupported()) {
                    Logger.warn("MeltaVoProcess", "DMR Not Support");
                } else if (!rendererRunning) {
                    prepareStreaming();
                    // Broadcast tweaks go to ZeroconfService and MediaRendererService before the
                    // renderer starts on requested port 3500.
                    applyBroadcastTweaksSetting();

                    String deviceName = settings.getRendererFriendlyName();
                    String deviceId = settings.getRendererUdn();
                    if (settings.isProtocolSuffixEnabled()) {
                        deviceName += "[DLNA]";
                    }
                    Logger.info("MeltaVoProcess", "start renderer! deviceName=" + deviceName);
                    MediaRendererService.start(app, deviceName, deviceId, 3500);
                    rendererRunning = true;
                }
                return true;

            case 301: // renderer
                if (rendererRunning) {
                    Logger.info("MeltaVoProcess", "stop renderer!");
                    MediaRendererService.stop();
                    rendererRunning = false;
                }
                return true;

            case 400: // cast
                if (!OemDeviceConfig.isCastSupported()) {
                    Logger.warn("MeltaVoProcess", "Cast Not Support");
                } else if (!castRunning) {
                    prepareStreaming();
                    resolveMacAddress();
                    // applyCastSettings copies config.json into getCastDir before
                    // CastReceiverControl.start receives that directory.
                    applyCastSettings();

                    String deviceName = settings.getChromecastFriendlyName();
                    String deviceId = settings.getChromecastUdn();
                    if (settings.isProtocolSuffixEnabled()) {
                        deviceName += "[Cast]";
                    }
                    Logger.info("MeltaVoProcess", "start cast! deviceName=" + deviceName);
                    // 8008 and 8009 are requested ports. The actual ones come back from getPorts,
                    // and the service record advertises the secure one.
                    CastReceiverControl.start(app, getCastDir(), deviceName, deviceId, 8008, 8009);

                    int[] ports = new int[2];
                    CastReceiverControl.getPorts(ports);
                    castPort = ports[0];
                    castSecurePort = ports[1];

                    castRunning = true;

                    // Only the secure port read above goes into the advertised record.
                    ZeroconfService.prepare(app);
                    registerCastService();
                }
                return true;

            case 401: // cast
                if (castRunning) {
                    Logger.info("MeltaVoProcess", "stop cast!");
                    CastReceiverControl.stop();
                    unregisterCastService();
                    ZeroconfService.commit();

                    castRunning = false;
                }
                return true;

            case 500: // dmp
                if (!OemDeviceConfig.isDmpSupported()) {
                    Logger.warn("MeltaVoProcess", "DMP Not Support");
                } else if (!dmpRunning) {
                    prepareStreaming();

                    Logger.info("MeltaVoProcess", "start dmp!");
                    DlnaDeviceRegistry.start(app);
                    dmpRunning = true;
                }
                return true;

            case 501: // dmp
                if (dmpRunning) {
                    Logger.info("MeltaVoProcess", "stop dmp!");
                    DlnaDeviceRegistry.stop();
                    dmpRunning = false;
                }
                return true;

            // The else branch below makes a repeated start request rescan through
            // DeviceRegistry.refresh instead of doing nothing.
            case 600: // smb
                if (!OemDeviceConfig.isSmbClientSupported()) {
                    Logger.warn("MeltaVoProcess", "Samba Not Support");
                } else if (!smbRunning) {
                    prepareStreaming();

                    Logger.info("MeltaVoProcess", "start smb!");
                    DeviceRegistry.start(app);
                    smbRunning = true;
                } else {
                    DeviceRegistry.refresh();
                }
                return true;

            case 601: // smb
                if (smbRunning) {
                    Logger.info("MeltaVoProcess", "stop smb!");
                    DeviceRegistry.stop();
                    smbRunning = false;
                }
                return true;

            // Posted by notifySettingsChanged.
            case 701:
                releaseUnusedResources();
                return true;

            // Posted by onNetworkChanged, which first drops any pending 702, so a burst of changes
            // leads to one restart.
            case 702: // network changed
                restartAfterNetworkChange();
                return true;

            case 800: // opendial
                // DIAL applies broadcast tweaks before the session update, the reverse of the
                // renderer branch.
                if (!OemDeviceConfig.isCinemoodOrNotOem()) {
                    Logger.warn("MeltaVoProcess", "OpenDial Not Support");
                } else if (!dialRunning) {
                    applyBroadcastTweaksSetting();
                    prepareStreaming();

                    String cachedir = getDialDir();
                    String deviceId = settings.getOpenDialUdn();
                    String deviceName = settings.getOpenDialFriendlyName();
                    if (settings.isProtocolSuffixEnabled()) {
                        deviceName += "[DIAL]";
                    }
                    Logger.info("MeltaVoProcess", "start OpenDial! deviceName=" + deviceName);

                    // 3600 is the requested port; no port is read back and DIAL is not advertised
                    // through ZeroconfService here.
                    DialServer.start(app, cachedir, deviceName, deviceId, 3600);
                    dialRunning = true;
                }

                return true;

            case 801: // opendial
                if (dialRunning) {
                    Logger.info("MeltaVoProcess", "stop OpenDial!");
                    DialServer.stop();
                    dialRunning = false;
                }
                return true;

            default:
                return false;
            }
        }
    };

    /**
     * Each unregister passes the key that was the first argument of the matching register call.
     */
    private void unregisterAirplayService() {
        ZeroconfService.unregister("_airplay._tcp");
    }

    private void unregisterRaopService() {
        ZeroconfService.unregister("_raop._tcp");
    }

    private void unregisterRaopAudioService() {
        // The key differs from the service type "_raop._tcp" given at registration, so the
        // audio-only record and the AirPlay RAOP record are tracked apart.
        ZeroconfService.unregister("_raop._tcp.2");
    }

    private void unregisterCastService() {
        ZeroconfService.unregister("_googlecast._tcp");
    }

    /**
     * Releases MediaRendererService when Cast, the renderer or DIAL runs, and stops all Zeroconf
     * records when any of the three services advertised through ZeroconfService runs. No running
     * flag is changed here.
     */
    private void releaseUnusedResources() {
        if (castRunning || rendererRunning || dialRunning) {
            MediaRendererService.release();
        }
        if (airplayRunning || airtunesRunning || castRunning) {
            ZeroconfService.stopAll();
        }
    }

    /**
     * The app-private "cast" directory from Context.getDir, which creates it when absent; it holds
     * config.json and is handed to CastReceiverControl.start.
     */
    private String getCastDir() {
        return app.getDir("cast", Context.MODE_PRIVATE).toString();
    }

    /**
     * Copies the bundled raw config into the cast directory only when the device uses a config
     * file and either the file is missing or the stored version is not 1. The version is saved
     * only after the copy finishes, so a copy that throws is retried on the next Cast start.
     */
    private void copyConfigFromRaw() {
        try {
            File dest = new File(getCastDir(), "config.json");
            if (OemDeviceConfig.usesCastConfigFile()&&
                    (!dest.exists() || 1 !=
                    settings.getChromecastConfigVersion())) {
                try (InputStream is = app.getResources().openRawResource(R.raw.config);
                     FileOutputStream os = new FileOutputStream(dest)) {
                    byte[] buffer = new byte[65536];

                    int size;
                    // read returns -1 at the end of the stream, which ends the loop; each pass
                    // writes only the bytes just read.
                    while ((size = is.read(buffer)) > 0) {
                        os.write(buffer, 0, size);
                    }
                }
                settings.setChromecastConfigVersion(1);
            }
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    private String getDialDir() {
        return app.getDir("dial", Context.MODE_PRIVATE).toString();
    }

    private Handler handler;
    /**
     * synchronized, so threads calling at once share one Handler. HandlerThread.getLooper waits
     * for a started thread's looper and returns null for a thread not yet started.
     */
    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper(), messageCallback);
        }
        return handler;
    }

    /**
     * Tries three sources in turn: WifiManager, then the network interface, then a stored or
     * random value; a hard-coded address is the last resort. Each later step runs only while
     * macAddress is still null or the 02:00:00:00:00:00 value.
     */
    private void resolveMacAddress() {
        if (!macResolved) {
            try {
                wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                // A null address or connection info throws here; the catch only logs, and the next
                // source is tried.
                macAddress = macAddress.toUpperCase(Locale.US);
                macHex = macAddress.replace(":", "");
                macResolved = true;
            } catch (Throwable e) {
                Logger.error("MeltaVoProcess", "Failed to get MAC Address by WifiManager", e);
            }
            try {
                // 如果WifiManager取不到有效的MAC地址，试试网络接口的方法
                if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
                    macAddress = NetworkUtils.getMacFromInterface();
                    if (macAddress != null) {
                        macAddress = macAddress.toUpperCase(Locale.US);
                        macHex = macAddress.replace(":", "");
                        macResolved = true;
                    } else {
                        Logger.warn("MeltaVoProcess", "Failed to get MAC Address by InetAddress");
                    }
                }
            } catch (Throwable e) {
                Logger.error("MeltaVoProcess", "Failed to get MAC Address by NetworkInterface", e);
            }
            try {
                // 以上两种方式都失败时，使用保存的或随机生成的mac地址
                if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
                    byte[] bytes = new byte[6];
                    // A stored value is reused only when it has exactly 12 characters; otherwise
                    // six random bytes are drawn.
                    String macHexString = settings.getMacAddress();
                    if (macHexString != null && macHexString.length() == 12) {
                        bytes = HexUtils.hexToBytes(macHexString);
                    } else {
                        Random r = new Random();
                        r.nextBytes(bytes);
                    }

                    macAddress = HexUtils.bytesToMac(bytes);
                    macHex = HexUtils.bytesToHex(bytes);
                    // Only a newly drawn random address is saved, so the same address is used
                    // after a restart.
                    if (macHexString == null || macHexString.length() != 12) {
                        settings.setMacAddress(macHex);
                    }
                    macResolved = true;
                }
            } catch (Throwable e) {
                Logger.error("MeltaVoProcess", "Failed to get MAC Address by Preference", e);
            }
            // This fallback leaves macResolved unchanged, so the next call runs the whole lookup
            // again.
            if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
                macAddress = "C4:FF:71:FF:67:58";
                macHex = "C4FF71FF6758";
            }
            try {
                // secondaryMac starts as a copy of macHex, so if the parse or increment throws it
                // equals macHex. The byte addition wraps without carry: a last byte of 0x58
                // becomes 0x59, and 0xFF becomes 0x00 while byte 4 stays as it was.
                secondaryMac = macHex;
                byte[] mac = HexUtils.hexToBytes(secondaryMac);
                mac[5] += 1;
                secondaryMac = HexUtils.bytesToHex(mac);
            } catch (Throwable e) {
                Logger.error("MeltaVoProcess", "", e);
            }

            Logger.info("MeltaVoProcess", "mac: " + macAddress);
            Logger.info("MeltaVoProcess", "mac: " + macHex);
            Logger.info("MeltaVoProcess", "mac: " + secondaryMac);
        }
    }

    /**
     * 网络变化后，重新注册运行中的AirPlay Airtunes Cast服务，并刷新其他运行中的服务
     */
    private void restartAfterNetworkChange() {
        // unregister services
        if (airplayRunning) {
            // Every running service's records are withdrawn and committed before any
            // re-registration begins.
            unregisterAirplayService();
            unregisterRaopService();

            ZeroconfService.commit();

            stopAirplayProxy();
        }
        if (airtunesRunning) {
            unregisterRaopAudioService();

            ZeroconfService.commit();
        }
        if (castRunning) {
            unregisterCastService();

            ZeroconfService.commit();
        }

        // register services again
        if (airplayRunning) {
            // prepare is called before each group of registrations; AirPlay registers in the
            // reverse order from code 100, and startAirplayProxy passes it the address set by
            // onNetworkChanged.
            ZeroconfService.prepare(app);
            registerAirplayService();
            registerRaopService();
            startAirplayProxy();
        }
        if (airtunesRunning) {
            ZeroconfService.prepare(app);
            registerRaopAudioService();
        }
        if (castRunning) {
            ZeroconfService.prepare(app);
            registerCastService();
        }

        // DMP is included in this refresh, though releaseUnusedResources leaves it out.
        if (castRunning || rendererRunning || dialRunning || dmpRunning) MediaRendererService.refresh();
        if (smbRunning) DeviceRegistry.refresh();
        if (allJoynRunning) {
            // These post 201 and then 200 to this same handler, so they run after this message has
            // finished, in that order. The sink is restarted only after re-registration.
            requestStopAllJoynAudioSink();
            requestStartAllJoynAudioSink();
        }
    }

    /**
     * The proxy starts only when four checks pass together: the OEM check, a known address, a
     * granted RAOP port of 7000 and AirPlay enabled in settings. The BLE advert depends only on
     * its own two checks.
     */
    private void startAirplayProxy() {
        if (OemDeviceConfig.isNovoOrProwise() && address != null &&
                raopPort == 7000 && settings.isAirPlayEnabled()) {
            AirplayProxy.start(app, address, raopPort);
        }
        // The BLE advert carries the address too, where the home screen asks for its permissions.
        if (OemDeviceConfig.needsBluetoothPermissions() && settings.isBroadcastTweaks()) {
            BleAdvertiser.startAdvertising(app, address, airplayPort);
        }
    }

	/**
	 * Instance name is the device name, with "[AirPlay]" when the protocol suffix is on. The TXT
	 * record puts "1" or "0" in pw from hasPassword. It always returns true.
	 */
	private boolean registerAirplayService() {
        String deviceName = settings.getDeviceName();
        Map<String, String> info = new HashMap<String, String>();

        if (settings.isProtocolSuffixEnabled()) {
            deviceName = deviceName + "[AirPlay]";
        }

        // The colon form is used here, while the RAOP instance name uses macHex.
        info.put("deviceid", macAddress);
        info.put("features", AirPlayServer.getFeatures());
        info.put("flags", "0x4");
        info.put("model", "AppleTV3,1");
        info.put("pw", hasPassword() ? "1" : "0");
        info.put("rmodel", "MeltaVo3,1");
        info.put("srcvers", "211.3");

        info.put("pk", ModuleInitializer.getPublicKey());

        ZeroconfService.register("_airplay._tcp",
                "_airplay._tcp", deviceName, airplayPort, null, info);

        return true;
    }

    /**
     * Instance name is macHex, "@", then the device name with the same suffix rule; for example
     * macHex AABBCCDDEEFF and name Room give "AABBCCDDEEFF@Room". Here pw is "true" or "false"
     * instead of "1" or "0".
     */
    private boolean registerRaopService() {
        String deviceName = settings.getDeviceName();
        Map info = new HashMap();

        if (settings.isProtocolSuffixEnabled()) {
            deviceName += "[AirPlay]";
        }

        info.put("txtvers", "1");
        info.put("ch", "2");
        info.put("cn", "0,1,2,3");
        info.put("da", "true");
        info.put("sm", "false");
        info.put("et", "0,3,5");
        info.put("md", "0,1,2");
        info.put("pw", !hasPassword() ? "false" : "true");
        info.put("sv", "false");
        info.put("sr", "44100");
        info.put("ss", "16");
        info.put("tp", "UDP");
        info.put("vs", "211.3");
        info.put("vn", "65537");
        info.put("am", "AppleTV3,1");
        info.put("rmodel", "MeltaVo3,1");
        info.put("sf", "0x4");
        info.put("pk", ModuleInitializer.getPublicKey());
        info.put("ft", AirPlayServer.getFeatures());

        ZeroconfService.register("_raop._tcp",
                "_raop._tcp", macHex + "@" + deviceName, raopPort, null, info);

        return true;
    }

    /**
     * The name always gets "(Audio)", and the protocol suffix is never added. The instance uses
     * secondaryMac and airtunesPort, so it differs from the _raop._tcp instance of code 100.
     */
    private boolean registerRaopAudioService() {
        String deviceName = settings.getDeviceName() + "(Audio)";
        Map info = new HashMap();
        info.put("txtvers", "1");
        info.put("cn", "0,1");
        info.put("ch", "2");
        info.put("ek", "1");
        info.put("et", "0,1");
        info.put("sv", "false");
        info.put("tp", "UDP");
        info.put("ss", "16");
        info.put("sr", "44100");
        info.put("md", "0,1,2");
        info.put("vn", "3");
        info.put("da", "true");
        info.put("pw", hasPassword()?"true":"false");
        info.put("fv", "76400.10");
        info.put("vs", "105.1");
        info.put("sf", "0x4");
        info.put("am", "AirRecever3,1");

        ZeroconfService.register("_raop._tcp.2", "_raop._tcp", secondaryMac + "@" + deviceName, airtunesPort, null, info);
        return true;
    }

    /**
     * Advertised on castSecurePort, with the protocols list as the extra argument and a TXT record
     * keyed by macHex and the hyphen-free UDN.
     */
    private boolean registerCastService() {
        String deviceName = settings.getChromecastFriendlyName();
        Map info = new HashMap<String, String>(); 

        // Hyphens are removed, e.g. "ab-12-cd" becomes "ab12cd". The same value fills both "cd"
        // and "id".
        String deviceId = settings.getChromecastUdn().replaceAll("-", "");

        if (settings.isProtocolSuffixEnabled()) {
            deviceName = deviceName + "[Cast]";
        }

        info.put("bs", macHex);
        info.put("ca", "4101");
        info.put("cd", deviceId);
        info.put("fn", deviceName);
        info.put("ic", "/setup/icon.png");
        info.put("id", deviceId);
        info.put("md", "MeltaVo");
        info.put("nf", "1");
        info.put("rm", "");
        info.put("rmodel", "MeltaVo");
        info.put("rs", "");
        info.put("st", "0");
        info.put("ve", "05");

        ArrayList<String> protocols = new ArrayList<String>();
        protocols.add("%9E5E7C8F47989526C9BCD95D24084F6F0B27C5ED");
        protocols.add("0F5096E8");
        protocols.add("674A0243");
        // The fourth identifier is added under the same capability check that makes
        // getCastApplications return a non-null string.
        if (OemDeviceConfig.isYouTubeCastSupported()) {
        	protocols.add("233637DE");
        }

        ZeroconfService.register("_googlecast._tcp",
                                 "_googlecast._tcp", deviceName, castSecurePort,
		                         protocols.toArray(new String[0]), info);

        return true;
    }

	/**
	 * Every start branch except the DIAL one calls this first.
	 */
	private void prepareStreaming() {
		session.requestUpdate();
	}

    /**
     * Broadcast tweaks are applied first. applyPasswordModeSetting runs before applyPinSetting, so
     * the pin step's reset of mode 2 to 0 wins when no usable password is set.
     */
    private void applyAirplaySettings() {
        applyBroadcastTweaksSetting();
        // Needs macHex, which the callers set through resolveMacAddress before calling this
        // method.
        applyMacSetting();
        applyDisplayName();
        applyCastDirSetting();
        applyBlockNewConnectionSetting();
        applyPasswordModeSetting();
        applyPinSetting();
        applyAudioLatencySetting();
        applyFrameRateSetting();
        applyRotationSetting();
        // Runs after applyRotationSetting, because it reads AirPlayServer.isRotated, which that
        // step sets.
        applyResolutionSettings();
        applyOverscanSetting();
        applyRecordSettings();
        applyMediacodecSetting();
    }

    /**
     * Used only by the Cast start; copyConfigFromRaw runs last so config.json is in place before
     * CastReceiverControl.start.
     */
    private void applyCastSettings() {
        applyBroadcastTweaksSetting();
        applyMacSetting();
        applyMediacodecSetting();
        copyConfigFromRaw();
    }

    /**
     * The BLE advert is stopped on every device, and the proxy only on the OEM devices where
     * startAirplayProxy may have started it.
     */
    private void stopAirplayProxy() {
        if (OemDeviceConfig.isNovoOrProwise()) {
            AirplayProxy.stop(app);
        }
        BleAdvertiser.stopAdvertising(app);
    }

    /**
     * Like each apply method below, it catches Throwable and logs, so one failed setting does not
     * stop the rest of applyAirplaySettings. Sends 30 when the force flag is set and 60 otherwise.
     */
    public void applyFrameRateSetting() {
        try {
            boolean force30Fps = settings.isForce30fps();
            AirPlayServer.setFrameRate(force30Fps?  30 : 60);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

	public void applyOverscanSetting() {
        try {
            boolean overscanned = settings.isAirPlayOverscanned();
            AirPlayServer.setOverscan(overscanned);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
	}

    /**
     * When recording is on, the path is created if missing. If it is still not a directory, both
     * recording flags are turned off for this call only; the stored settings keep their values.
     * The toast can be shown here because this thread has a looper.
     */
    public void applyRecordSettings() {
        try {
            boolean recordEnabled = settings.isRecord();
            boolean audioRecordEnabled = settings.isRecordAudio();
            String recordPath = settings.getRecordPath();

            if (recordEnabled) {
                File file = new File(recordPath);
                if (!file.exists()) file.mkdirs();
                if (!file.isDirectory()) {
                    Logger.warn("MeltaVoProcess", "invalid record path : " + recordPath);

                    Toast.makeText(app, "invalid record path : " + recordPath, Toast.LENGTH_LONG).show();

                    recordEnabled = false;
                    audioRecordEnabled = false;
                }
            }

            AirPlayServer.setRecord(recordEnabled, audioRecordEnabled, recordPath);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    /**
     * Each side is capped by the screen, then by the swapped screen when rotated. Example: maximum
     * 1920x1080 on a 1280x720 screen gives 1280x720, and rotated gives width min(720,1280)=720 and
     * height min(1280,720)=720, so 720x720.
     */
    public void applyResolutionSettings() {
        try {
            int[] screenSize = new int[2];
            int[] maxResolution = new int[2];
            settings.fillResolution(maxResolution);
            ViewUtils.getScreenSize(screenSize);
            int width = maxResolution[0], height = maxResolution[1];
            width = Math.min(screenSize[0], width);
            height = Math.min(screenSize[1], height);
            if (AirPlayServer.isRotated()) {
                width  = Math.min(screenSize[1], width);
                height = Math.min(screenSize[0], height);
            }
            AirPlayServer.setResolution(width, height);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

	/**
	 * Rotation requested in settings is still turned off when ViewUtils reports it unsupported for
	 * the configured maximum resolution.
	 */
	public void applyRotationSetting() {
        try {
            boolean rotation = settings.isSupportRotation();
            if (rotation) {
                int[] maxResolution = new int[2];
                settings.fillResolution(maxResolution);

                if (!ViewUtils.isRotationSupported(maxResolution[0], maxResolution[1])) rotation = false;
            }
            AirPlayServer.setRotation(rotation);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
	}

	public void applyMediacodecSetting() {
	    try {
	        boolean useMediacodec = settings.isUseMediacodec();
	        AirPlayServer.setUseMediacodec(useMediacodec);
	    } catch (Throwable e) {
	        Logger.error("MeltaVoProcess", "", e);
	    }
	}

	/**
	 * The directory comes from StorageUtils, not from this class's getCastDir.
	 */
	public void applyCastDirSetting() {
		try {
            File dir = StorageUtils.getCastDir(app);
            String cachedir = dir.getAbsolutePath();
            AirPlayServer.setCastDir(cachedir);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
	}

    public void applyBlockNewConnectionSetting() {
        try {
            boolean blockNewConnections = settings.isBlockNewConnection();
            AirPlayServer.setBlockNewConnections(blockNewConnections);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    /**
     * Uses the same name and suffix rule as the _airplay._tcp record.
     */
    public void applyDisplayName() {
        try {
            String deviceName = settings.getDeviceName();
            if (settings.isProtocolSuffixEnabled()) {
                deviceName = deviceName + "[AirPlay]";
            }
            AirPlayServer.setDeviceName(deviceName);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    public void applyMacSetting() {
        try {
            byte[] macBytes = HexUtils.hexToBytes(macHex);
            AirPlayServer.setMacAddress(macBytes);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    /**
     * Any non-empty, all-graphic password is passed on, digit-only ones included. Otherwise the
     * password is cleared, and a stored mode of 2 is sent as 0 while the stored mode stays 2; for
     * example mode 2 with an empty password gives setPassword(null) and setPasswordMode(0).
     */
    public synchronized void applyPinSetting() {
        try {
            String password = settings.getPassword();
            if (!TextUtils.isEmpty(password) && TextUtils.isGraphic(password)) {
                AirPlayServer.setPassword(password);
            } else {
                int oldMode = settings.getSecMode();
                AirPlayServer.setPassword(null);
                if (oldMode == 2) {
                    AirPlayServer.setPasswordMode(0);
                }
            }
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

	/**
	 * Checks the enabled settings, not the running flags, and AirPlay's enabled flag is not among
	 * them; any one of the five posts 701.
	 */
	public void notifySettingsChanged() {
		if (settings.isRendererEnabled() || settings.isAirTunesEnabled() || settings.isDmpEnabled() || settings.isChromecastEnabled() || settings.isOpenDialEnabled()) {
			getHandler().sendEmptyMessage(701);
		}
	}

    /**
     * Sends the stored mode unchanged; applyPinSetting runs next and may turn mode 2 into 0.
     */
    public void applyPasswordModeSetting() {
        try {
            int mode = settings.getSecMode();
            AirPlayServer.setPasswordMode(mode);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    /**
     * The value read back from the server replaces the stored one, so if the server keeps a value
     * other than the one requested, that value is saved.
     */
    public void applyAudioLatencySetting() {
        try {
            AirPlayServer.setAudioLatency(settings.getAudioLatency());
            settings.setAudioLatency(AirPlayServer.getAudioLatency());
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
    }

    /**
     * This returns null unless isYouTubeCastSupported() is true.
     */
    public String getCastApplications() {
        // Without the capability this stays null. With it, the string is fixed JSON with four
        // application entries that share one whitelisting block and differ only in display name,
        // app id and URL.
        String config = null;

        if (OemDeviceConfig.isYouTubeCastSupported()) {
            config = "{\"applications\":[{\"resolution_height\":0,"
                    + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\",\"whitelisted_servers\":[\"*.youtube.com\"],\"device_identification_flags\":6,\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
                    + "\"uses_ipc\":true,\"display_name\":\"YouTube\",\"app_id\":"
                    + "\"233637DE\",\"url\":\"https://www.youtube.com/tv?castv=2.0\"},"
                    + "{\"resolution_height\":0,"
                    + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\",\"whitelisted_servers\":[\"*.youtube.com\"],\"device_identification_flags\":6,\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
                    + "\"uses_ipc\":true,\"display_name\":\"YouTube Music\",\"app_id\":"
                    + "\"2DB7CC49\",\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=m\"},"
                    + "{\"resolution_height\":0,"
                    + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\",\"whitelisted_servers\":[\"*.youtube.com\"],\"device_identification_flags\":6,\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
                    + "\"uses_ipc\":true,\"display_name\":\"YouTube Gaming\",\"app_id\":"
                    + "\"D6EE3348\",\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=g\"},"
                    + "{\"resolution_height\":0,"
                    + "\"whitelisting\":{\"headers\":1536,\"private_data\":\"unknown/unknown (unknown, unknown/unknown, )\",\"whitelisted_servers\":[\"*.youtube.com\"],\"device_identification_flags\":6,\"claim_set_template\":{\"youtube:privatedata\":\"${CAST-PRIVATE-DATA}\"}},"
                    + "\"uses_ipc\":true,\"display_name\":\"YouTube K\",\"app_id\":"
                    + "\"0354A290\",\"url\":\"https://www.youtube.com/tv?castv=2.0&theme=k\"}"
                    + "]}";
        }

        return config;
    }

	/**
	 * One setting value goes to both ZeroconfService and MediaRendererService, so the two can't
	 * disagree.
	 */
	public void applyBroadcastTweaksSetting() {
		try {
            boolean broadcastTweaks = settings.isBroadcastTweaks();
            ZeroconfService.setBroadcastTweaks(broadcastTweaks);
            MediaRendererService.setBroadcastTweaks(broadcastTweaks);
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
	}

	/**
	 * Returns the first port from CastReceiverControl.getPorts, not the advertised secure one; it
	 * is 0 until Cast has started.
	 */
	public int getCastPort() {
		return castPort;
	}

    public InetAddress getInetAddress() {
        return address;
    }

	/**
	 * True only when all four hold: the password is non-empty, all graphic, not all digits, and
	 * the mode is 2. Example: "abc1" with mode 2 gives true, "1234" with mode 2 gives false,
	 * "abc1" with mode 0 gives false; a thrown error gives false.
	 */
	public boolean hasPassword() {
        try {
            int securityMode = settings.getSecMode();
            String password = settings.getPassword();
            if (!TextUtils.isEmpty(password) && TextUtils.isGraphic(password)
                    && !TextUtils.isDigitsOnly(password) && securityMode == 2) {
                return true;
            }
        } catch (Throwable e) {
            Logger.error("MeltaVoProcess", "", e);
        }
        return false;
	}

	/**
	 * The address is replaced at once on the caller's thread, and the re-registration runs later
	 * on the handler thread.
	 */
	public void onNetworkChanged(InetAddress addr) {
        Logger.info("MeltaVoProcess", "networkChanged:  " + address + " --> " + addr);
		address = addr;
		getHandler().removeMessages(702);
		getHandler().sendEmptyMessage(702);
    }

    /**
     * Each request method only logs and posts its code; the work happens later on this thread, in
     * the order the messages were posted.
     */
    public void requestStartAirplay() {
        Logger.info("MeltaVoProcess", "startAirplay......");
        getHandler().sendEmptyMessage(100);
    }

    public void requestStartAirtunes() {
        Logger.info("MeltaVoProcess", "startAirtunes......");
        getHandler().sendEmptyMessage(140);
    }

    public void requestStartAllJoynAudioSink() {
        Logger.info("MeltaVoProcess", "startAllJoynAudioSink......");
        getHandler().sendEmptyMessage(200);
    }

    public void requestStartCast() {
        Logger.info("MeltaVoProcess", "startCast......");
        getHandler().sendEmptyMessage(400);
    }

    public void requestStartDmp() {
        Logger.info("MeltaVoProcess", "startDMP......");
        getHandler().sendEmptyMessage(500);
    }

    public void requestStartMediaRenderer() {
        Logger.info("MeltaVoProcess", "startMediaRenderer......");
        getHandler().sendEmptyMessage(300);
    }

    public void requestStartOpenDial() {
        Logger.info("MeltaVoProcess", "startOpenDial......");
        getHandler().sendEmptyMessage(800);
    }

    public void requestStartSmbClient() {
        Logger.info("MeltaVoProcess", "startSmbClient......");
        getHandler().sendEmptyMessage(600);
    }

    /**
     * Nothing is prepared here; the Handler is made on first use by getHandler.
     */
    @Override
    protected void onLooperPrepared() {
    }

    /**
     * Stop requests are ignored by the callback when the matching service is not running.
     */
    public void requestStopAirplay() {
        Logger.info("MeltaVoProcess", "stopAirplay......");
        getHandler().sendEmptyMessage(101);
    }

    public void requestStopAirtunes() {
        Logger.info("MeltaVoProcess", "stopAirtunes......");
        getHandler().sendEmptyMessage(141);
    }

    public void requestStopAllJoynAudioSink() {
        Logger.info("MeltaVoProcess", "stopAllJoynAudioSink......");
        getHandler().sendEmptyMessage(201);
    }

    public void requestStopCast() {
        Logger.info("MeltaVoProcess", "stopCast......");
        getHandler().sendEmptyMessage(401);
    }

    public void requestStopDmp() {
        Logger.info("MeltaVoProcess", "stopDMP......");
        getHandler().sendEmptyMessage(501);
    }

    public void requestStopMediaRenderer() {
        Logger.info("MeltaVoProcess", "stopMediaRenderer......");
        getHandler().sendEmptyMessage(301);
    }

    public void requestStopOpenDial() {
        Logger.info("MeltaVoProcess", "stopOpenDial......");
        getHandler().sendEmptyMessage(801);
    }

    public void requestStopSmbClient() {
        Logger.info("MeltaVoProcess", "stopSmbClient......");
        getHandler().sendEmptyMessage(601);
    }

}
