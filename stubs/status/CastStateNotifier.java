// Stand-in for the OEM system's "cast/mirroring active" notice, which cannot be had. Its callers
// run only behind OEM gates that are off on this build; it tells no one.
package status;

public class CastStateNotifier {

    public static void notifyCastState(boolean active) {
    }

    public static void notifyMirroring(boolean active) {
    }
}
