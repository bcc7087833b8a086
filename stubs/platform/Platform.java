// Stand-in for the vendor's licensing and activation service, which cannot be had. It grants
// nothing: it never activates, never verifies a code, gives no OEM licence and goes on no network.
package platform;

import android.content.Context;

public class Platform {

    public static void init(Context context, String url, String app, int oemCode) {
    }

    public static void setDebug(boolean debug) {
    }

    public static void startActivation() {
    }

    public static boolean isActivated() {
        return false;
    }

    public static boolean verifyActivationCode(int type, String oemId) {
        return false;
    }

    /** 0: no licence from the service, so the stored one stands. */
    public static int checkOemLicense(String oemId) {
        return 0;
    }
}
