/*
 * Briefly wakes the screen by creating a bright-screen wake lock that forces a wakeup, then
 * acquiring and releasing it at once; with ON_AFTER_RELEASE the screen stays on a little longer
 * after the release. Any failure is only logged.
 */
package app.meltavo;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public final class WakeLockUtils {

    public static void pulseWakeLock(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE, ":MeltaVo");
                    
            Log.d("DeviceUtilities", wakeLock.toString());
            
            // acquiring and releasing at once only wakes the screen
            wakeLock.acquire();
            wakeLock.release();
        } catch (Throwable e) {
            Log.e("DeviceUtilities", "", e);
        }
    }
}
