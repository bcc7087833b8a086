/*
 * Advertises the receiver's IPv4 address and port as Bluetooth LE manufacturer data.
 * startAdvertising checks for the LE feature, gets the shared adapter once, encodes the address
 * through AirPlayServer.encodeAdvertisement and starts a connectable advertisement.
 * stopAdvertising ends it with the same callback. A static flag shared by both calls turns a
 * repeated start or stop into a no-op, and failures are logged instead of thrown.
 */
package app.meltavo;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import airplay.AirPlayServer;
import logging.Logger;

import java.net.InetAddress;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleAdvertiser {
    /**
     * Obtained once from the system BluetoothManager and reused by later starts and stops; it
     * stays null if the manager is unavailable.
     */
    static private BluetoothAdapter adapter;
    /**
     * Set as soon as the start request is issued, before the callback reports success or failure,
     * and cleared only by stopAdvertising.
     */
    private static boolean advertising;

    final static private ParcelUuid EDDYSTONE_UUID = ParcelUuid.fromString("0000FE9F-0000-1000-8000-00805F9B34FB");
    /**
     * The same instance must be passed to stopAdvertising, since the platform identifies the
     * advertisement to stop by its callback.
     */
    private static AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger.error("BleAdvertiserUtils", "errorCode " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger.info("BleAdvertiserUtils", "Transmitter succeeded");
        }
    };

    private static AdvertiseCallback fallbackCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Logger.error("BleAdvertiserUtils", "errorCode " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Logger.info("BleAdvertiserUtils", "Transmitter succeeded");
        }
    };

    /**
     * Both branches ask the adapter for its advertiser; the multiple-advertisement check only adds
     * a warning. Returns null when the adapter throws or has no advertiser, for example while
     * Bluetooth is off.
     */
    private static BluetoothLeAdvertiser getAdvertiser(BluetoothAdapter bluetoothAdapter) {
        BluetoothLeAdvertiser bluetoothLeAdvertiser = null;
        try {
            if (bluetoothAdapter.isMultipleAdvertisementSupported()) {
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            } else {
                Logger.warn("BleAdvertiserUtils", "isMultipleAdvertisementSupported false");
                bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            }
        } catch (Exception e) {
            Logger.warn("BleAdvertiserUtils", "Cannot get bluetoothLeAdvertiser", e);
        }
        return bluetoothLeAdvertiser;
    }

    /**
     * Leaves adapter null if the system service is missing, so callers must check it afterwards;
     * once set, it is not fetched again.
     */
    private static void initAdapter(Context context) {
        if (adapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Logger.warn("BleAdvertiserUtils", "Cannot get BluetoothManager");
            } else {
                adapter = bluetoothManager.getAdapter();
            }
        }
    }

    /**
     * Returns silently when already advertising, when the device lacks LE, when no adapter or
     * advertiser is available, or when the address is null or not IPv4.
     */
    public static void startAdvertising(Context context, InetAddress address, int port) {
        try {
            if (advertising) {
                return;
            }

            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return;
            }

            initAdapter(context);

            if (adapter == null) {
                return;
            }

            if (address == null) {
                return;
            }

            // Only a 4-byte IPv4 address fits the payload; a 16-byte IPv6 address is skipped.
            byte[] ip = address.getAddress();
            if (ip == null || ip.length != 4) {
                return;
            }

            BluetoothLeAdvertiser advertiser = getAdvertiser(adapter);
            if (advertiser == null) {
                return;
            }

            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setConnectable(true)
                    .build();

            // encodeAdvertisement fills this 8-byte buffer from the port and address and returns
            // the manufacturer id under which the buffer is published.
            byte data[] = new byte[8];
            int manufacturerId = AirPlayServer.encodeAdvertisement(port, ip, data);

            AdvertiseData advData = new AdvertiseData.Builder()
                    .addManufacturerData(manufacturerId, data)
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .build();

            advertiser.startAdvertising(settings, advData, advertiseCallback);
            // Because the flag is set right after the request, a later asynchronous start failure
            // still leaves it true until stopAdvertising runs.
            advertising = true;
        }
        catch (Throwable e) {
            Logger.warn("BleAdvertiserUtils", "", e);
        }
    }

    /**
     * The context argument is not read; the adapter cached by an earlier start is used.
     */
    public static void stopAdvertising(Context context) {
        try {
            if (!advertising) {
                return;
            }

            if (adapter == null) {
                return;
            }

            BluetoothLeAdvertiser advertiser = getAdvertiser(adapter);
            if (advertiser == null) {
                // Bluetooth is off, which has ended the advertisement already.
                advertising = false;
                return;
            }

            // Stopping with advertiseCallback matches the instance passed when advertising began.
            advertiser.stopAdvertising(advertiseCallback);
            advertising = false;
        }
        catch (Throwable e) {
            Logger.warn("BleAdvertiserUtils", "", e);
        }
    }
}
