// Stand-in for the OEM AirPlay proxy, which cannot be had. Its gate,
// OemDeviceConfig.isNovoOrProwise(), is false on this build; it proxies nothing.
package app.meltavo;

import android.content.Context;

import java.net.InetAddress;

public class AirplayProxy {

    public static void start(Context context, InetAddress address, int raopPort) {
    }

    public static void stop(Context context) {
    }
}
