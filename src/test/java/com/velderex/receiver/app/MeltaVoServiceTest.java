/*
 * Runs MeltaVoService under Robolectric with AirTunes, Chromecast and DIAL off unless a test turns
 * them on, and checks what it sets up and tears down. Work the service hands to the receiver
 * thread is awaited with drain, which posts a marker to that thread's looper. Whether the renderer
 * is up is judged by connecting to port 3500, and mDNS records are read straight from
 * ZeroconfService's static map. Tests change state only through broadcasts, the binder or the
 * settings object, then drain before asserting.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.meltavo.MeltaVoThread;
import app.meltavo.VeldeRexAppConfig;
import util.BindAddress;
import zeroconf.ZeroconfService;

/** The receiver service with AirPlay and the renderer on, its broadcasts and its binder, on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MeltaVoServiceTest {
    private VeldeRexAppImpl app;
    private VeldeRexAppConfig settings;
    private ServiceController<MeltaVoService> service;

    @Before
    public void setUp() {
        // Every server binds to loopback, so the checks below reach them on 127.0.0.1.
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
        // Off unless a test switches one on; Room is the name the records are checked against.
        settings.setAirTunesEnabled(false);
        settings.setChromecastEnabled(false);
        settings.setOpenDialEnabled(false);
        settings.setDeviceName("Room");
    }

    @After
    public void tearDown() throws Exception {
        // Only a service still held is destroyed; a test that destroyed it itself sets the field
        // to null first.
        if (service != null) {
            service.destroy();
            // Lets the shutdown work finish on the receiver thread before the next test.
            drain();
        }
        System.clearProperty(BindAddress.PROPERTY);
    }

    @Test
    public void enabledProtocolsComeUpWithTheServiceAndGoDownWithIt() throws Exception {
        MeltaVoService running = start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertNotNull(shadowOf(running).getLastForegroundNotification());
        // Two Wi-Fi locks are held while running, none after destroy.
        assertEquals(2, shadowOf(wifi).getActiveLockCount());
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity));
        assertEquals("Room", record("_airplay._tcp").getName());
        assertEquals(7000, record("_airplay._tcp").getPort());
        assertEquals(InetAddress.getByName("127.0.0.1"), record("_airplay._tcp").getInetAddresses()[0]);
        assertTrue(record("_raop._tcp").getName().endsWith("@Room"));
        // The renderer's HTTP port must answer once start has returned.
        assertTrue(answers(3500));

        service.destroy();
        drain();
        service = null;
        assertTrue(shadowOf(running).isForegroundStopped());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity));
        assertNull(record("_airplay._tcp"));
        assertNull(record("_raop._tcp"));
        // The port can take a moment to close after destroy, so up to 5 s of retries pass before
        // the final check.
        for (int i = 0; i < 50 && answers(3500); i++) {
            Thread.sleep(100);
        }
        assertFalse(answers(3500));
    }

    @Test
    public void commandBroadcastsRenameEveryProtocolAndStopAirPlay() throws Exception {
        // Chromecast is on so a _googlecast._tcp record exists to be renamed.
        settings.setChromecastEnabled(true);
        start();
        // A single set_device_name command renames the AirPlay, RAOP and Cast records and the
        // renderer's description.
        command(new Intent().putExtra("cmd", "set_device_name").putExtra("name", "Hall"));
        assertEquals("Hall", record("_airplay._tcp").getName());
        assertTrue(record("_raop._tcp").getName().endsWith("@Hall"));
        assertEquals("Hall", record("_googlecast._tcp").getName());
        assertTrue(rendererDescription().contains("<friendlyName>Hall</friendlyName>"));

        // stop_airplay also writes the setting; only the AirPlay record goes, and the Cast record
        // stays.
        command(new Intent().putExtra("cmd", "stop_airplay"));
        assertFalse(settings.isAirPlayEnabled());
        assertNull(record("_airplay._tcp"));
        assertNotNull(record("_googlecast._tcp"));
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStart() {
        // AirTunes alone is enough to keep the service.
        settings.setAirPlayEnabled(false);
        settings.setRendererEnabled(false);
        settings.setAirTunesEnabled(true);
        // The broadcast is delivered on the main looper, hence the idle.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so the null below means the second
        // broadcast started nothing.
        assertEquals(MeltaVoService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Auto-start is off only after this commit; before it, the default led to a start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("meltavo_auto_start", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNewAddressReRegistersTheRecords() throws Exception {
        System.clearProperty(BindAddress.PROPERTY);
        MeltaVoThread thread = app.getMeltaVoThread(); // it takes this machine's address, or none
        // Set after the thread exists, so only the coming network change can move it to 127.0.0.1.
        System.setProperty(BindAddress.PROPERTY, "127.0.0.1");
        start();
        ServiceInfo before = record("_airplay._tcp");

        networkChanged();
        assertEquals(InetAddress.getByName("127.0.0.1"), thread.getInetAddress());
        // A new ServiceInfo object replaces the old one, keeping the same name.
        assertNotSame(before, record("_airplay._tcp"));
        assertEquals("Room", record("_airplay._tcp").getName());
    }

    @Test
    public void dialMovesToTheNewAddress() throws Exception {
        settings.setOpenDialEnabled(true);
        start();
        System.setProperty(BindAddress.PROPERTY, "127.0.0.2");
        networkChanged();
        // The description on the new address must point to an apps URL on that address too.
        URLConnection description = new URL("http://127.0.0.2:3600/dd.xml").openConnection();
        assertEquals("http://127.0.0.2:3600/apps/", description.getHeaderField("Application-URL"));
    }

    @Test
    public void binderSetDeviceNameReachesTheStoreAndTheRunningServers() throws Exception {
        IBinder binder = start().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The interface token goes first, as an AIDL stub reads it before the arguments.
        data.writeInterfaceToken("com.velderex.receiver.app.MeltaVoAPI");
        data.writeString("Den");
        assertTrue(binder.transact(MeltaVoApi.Stub.TRANSACTION_setDeviceName, data, reply, 0));
        // Throws here if the service wrote an exception into the reply.
        reply.readException();
        // The new name reaches the records through the receiver thread, so that thread is drained
        // first.
        drain();
        assertEquals("Den", settings.getDeviceName());
        assertEquals("Den", record("_airplay._tcp").getName());
    }

    private MeltaVoService start() throws Exception {
        // Only create is run; no start command is sent.
        service = Robolectric.buildService(MeltaVoService.class).create();
        drain();
        // Then waits up to 5 s for the renderer port.
        for (int i = 0; i < 50 && !answers(3500); i++) {
            Thread.sleep(100);
        }
        return service.get();
    }

    private void command(Intent intent) throws Exception {
        // The command receiver listens for this action; the extras carry cmd and its arguments.
        app.sendBroadcast(intent.setAction("com.velderex.receiver.action.COMMAND"));
        // Idling delivers the broadcast on the main looper; drain then waits for what the receiver
        // posted to the receiver thread.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    /** The system's broadcast for a Wi-Fi network that came up, and the restart it leads to. */
    private void networkChanged() throws Exception {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A connected Wi-Fi network, available, subtype 0.
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    /** Waits until the receiver thread has done every request posted so far. */
    private void drain() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        // The looper runs posted messages in order, so when this marker runs every message queued
        // before it has run; messages delayed past now are not awaited.
        new Handler(app.getMeltaVoThread().getLooper()).post(done::countDown);
        // Fails the test after 30 s instead of hanging if the thread is stuck.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    private String rendererDescription() throws Exception {
        for (int i = 0; i < 50 && !answers(3500); i++) {
            Thread.sleep(100);
        }
        // The renderer's description sits under its UDN taken from the settings.
        URL url = new URL("http://127.0.0.1:3500/dev/" + settings.getRendererUdn() + "/desc");
        try (InputStream in = url.openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The mDNS record ZeroconfService keeps under key (it announces them on 127.0.0.1, see ZeroconfServiceTest). */
    @SuppressWarnings("unchecked")
    private static ServiceInfo record(String key) throws Exception {
        // Read by reflection; the map is static, so get takes null, and a missing key gives null,
        // which the tests use to check a record is gone.
        Field records = ZeroconfService.class.getDeclaredField("records");
        records.setAccessible(true);
        // Holds the ZeroconfService class monitor while reading, the same lock its static
        // synchronized methods take.
        synchronized (ZeroconfService.class) {
            return ((Map<String, ServiceInfo>) records.get(null)).get(key);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
