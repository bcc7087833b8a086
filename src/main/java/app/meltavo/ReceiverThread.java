/*
 * Runs licence and activation checks on a background HandlerThread. requestUpdate posts message
 * 0x64 to a worker handler created on first use. On that thread the OEM build is validated, then
 * the freshly checked or stored OEM licence decides whether applyLaunchMode runs, and finally an
 * activation code is verified once and remembered in settings. Two static device flags fix the
 * launch mode: one grants the licence locally, the other starts platform activation and opens the
 * activation screen if the device is not yet activated. The thread must be started before
 * requestUpdate, since the handler is built on its looper.
 */
package app.meltavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.velderex.receiver.app.ActivationActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;

import connection.ConnectionCallback;
import platform.Platform;

public class ReceiverThread extends HandlerThread {

    /**
     * Both flags are read once from the device configuration when the class loads.
     */
    private static final boolean localMode = OemDeviceConfig.isAmazonAppStore();
    private static final boolean activationRequired = OemDeviceConfig.isDroidActivator();

    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0x64) { // requestUpdate: the licence state is checked again
                // The OEM check runs first; if it fails, the process exits before the activation
                // code is checked.
                verifyOemVersion();
                checkActivationCode();
            }
            return true;
        }
    };

    private final VeldeRexAppImpl app;
    private final VeldeRexAppConfig settings;
    private final ConnectionListener connectionListener;

    /**
     * Created by getWorkerHandler on first use, bound to this thread's looper.
     */
    private Handler workerHandler;

    /**
     * Set when platform activation starts or when a connection reports success; returned by
     * isRunning.
     */
    private boolean activated = false;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public ReceiverThread(Context context) {
        super("");

        app = (VeldeRexAppImpl) context.getApplicationContext();
        settings = app.getSettings();
        connectionListener = new ConnectionListener();

        // Runs in the constructor, so every later Platform call on the worker thread finds the
        // platform initialised.
        Platform.init(app, "http://www.app-vendor.example", "MeltaVo", OemDeviceConfig.getOemCode());
        Platform.setDebug(false);
    }

    // Intentionally empty.
    private void noopStart() {
    }

    // Intentionally empty.
    private void noopStop() {
    }

    /**
     * Called only when the effective OEM licence is -1. In local mode the licence is granted
     * directly. Otherwise, if activation is required, activation starts and the activation screen
     * opens when the platform is not yet activated. With neither flag set, nothing happens.
     */
    private void applyLaunchMode() {
        if (localMode) {
            settings.updateLicenseEx(true);
        }
        else if (activationRequired) {
            Platform.startActivation();
            activated = true;
            if (!Platform.isActivated()) {
                launchActivation();
            }
        }
    }

    /**
     * After a successful check the flag is stored, so later updates skip the platform call; a
     * failed check is tried again on the next update.
     */
    private void checkActivationCode() {
        if (!settings.isActivationCodeVerified()) {
            boolean valid = Platform.verifyActivationCode(100, OemDeviceConfig.getOemIdentifier());
            if (valid) {
                settings.setActivationCodeVerified(true);
            }
        }
    }

    /**
     * Returns early only when the app is licensed and activation is not required. Otherwise it
     * starts the activation activity, and any error from the launch is discarded.
     */
    private void launchActivation() {
        if (settings.isLicensed())
            if (!activationRequired)
                return;

        try {
            Intent intent = new Intent("com.velderex.receiver.ACTIVATION");
            intent.setClass(app, ActivationActivity.class);
            // NEW_TASK is required because the activity is started from the application context,
            // not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
        catch (Throwable e) {}
    }

    /**
     * An invalid OEM build turns every receiver off through resetState and then ends the process.
     */
    private void verifyOemVersion() {
        boolean valid = OemDeviceConfig.isOemVersionValid();

        if (!valid) {
            Log.e("x", "!!!MeltaVo OEM Version For " + OemDeviceConfig.getOemIdentifier() + " Invalid!!!");
            resetState();
            System.exit(-1);

            return;
        }

        // When the check returns 0, the stored licence is used; any other value is saved and used.
        // For example, a stored -1 with a check returning 0 still leads to applyLaunchMode.
        int license = Platform.checkOemLicense(OemDeviceConfig.getOemIdentifier());
        if (license == 0)
            license = settings.getOemLicense();
        else
            settings.setOemLicense(license);

        if (license == -1)
            applyLaunchMode();
    }

    /**
     * Synchronized so that concurrent callers of requestUpdate create only one handler.
     */
    private synchronized Handler getWorkerHandler() {
        if (workerHandler == null)
            workerHandler = new Handler(getLooper(), messageCallback);

        return workerHandler;
    }

    public void attachActivity(Activity activity) {
    }

    public boolean isRunning() {
        return activated;
    }

    /**
     * When activation is required, the platform decides; otherwise the licence flag in settings
     * does.
     */
    public boolean isActivated() {
        return activationRequired ? Platform.isActivated() : settings.isLicensed();
    }

    /**
     * Returns at once; the checks run later on this thread.
     */
    public void requestUpdate() {
        Handler handler = getWorkerHandler();
        handler.sendEmptyMessage(0x64);
    }

    /**
     * Stops the receiver service and turns off all five receiver features in settings.
     */
    public void resetState() {
        app.stopReceiverService();

        settings.setAirPlayEnabled(false);
        settings.setChromecastEnabled(false);
        settings.setRendererEnabled(false);
        settings.setAirTunesEnabled(false);
        settings.setOpenDialEnabled(false);
    }

    public boolean isLocalMode() {
        return activationRequired;
    }

    /**
     * A successful connection marks the receiver as running and grants the licence; disconnects
     * and errors change nothing.
     */
    private class ConnectionListener implements ConnectionCallback {
        @Override
        public void onConnected(int connectionType) {
            activated = true;
            settings.updateLicenseEx(true);
        }

        @Override
        public void onDisconnected(int connectionType) {

        }

        @Override
        public void onError(int connectionType) {

        }
    }
}
