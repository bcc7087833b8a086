/*
 * Adds remote-key handling, double-back-to-exit and a delayed, config-gated shutdown to every
 * activity that extends it. onCreate pulses a wake lock. onBackPressed uses lastBackPressTime to
 * require two presses within 4000 ms. scheduleTrialCheck posts a check on the shared handler, and
 * onDestroy clears that handler. When OemDeviceConfig reports an OEM device, directional keys
 * change the music volume and send the new level to an external overlay service. Subclasses change
 * behaviour through the protected hooks.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.R;

import app.meltavo.VeldeRexAppConfig;
import app.meltavo.OemDeviceConfig;
import app.meltavo.WakeLockUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseActivity extends FragmentActivity {

    /**
     * Created with the activity on the UI thread, so posted checks run there, where Toast and
     * finish may be called.
     */
    private Handler handler = new Handler();

    /**
     * direction is an AudioManager adjustment constant, and FLAG_SHOW_UI shows the system volume
     * panel. Any failure, such as a missing overlay service, is caught and dropped, so a key press
     * cannot crash the activity.
     */
    private void adjustVolume(int direction) {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    direction,
                    AudioManager.FLAG_SHOW_UI
            );

            if (OemDeviceConfig.isOemDevice()) {
                ComponentName componentName = new ComponentName(
                        "com.cinemood.notification",
                        "com.cinemood.notification.NotificationOverlayService");

                int index = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // The volume is read after the adjustment, so the overlay gets the new level.
                // Example: index 7 of max 15 sends about 0.467.
                double level = (double)index / max;

                // Send the volume level to the device's overlay service
                Intent volumeOverlay = new Intent();
                volumeOverlay.setComponent(componentName);
                volumeOverlay.setAction("ACTION_SHOW_VOLUME_OVERLAY");
                volumeOverlay.putExtra("PARAM_VOLUME_LEVEL", level);
                // The component is set explicitly, so only that package's service is started.
                startService(volumeOverlay);
            }
        } catch (Throwable t) { }
    }

    /**
     * Pads the window's decor view by the configured overscan, horizontal on the left and right
     * and vertical on the top and bottom. Example: values 24 and 16 give padding (24, 16, 24, 16).
     * When both are 0 the view keeps its existing padding. Errors are caught and dropped.
     */
    static void applyInsets(Activity activity) {
        try {
            VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();

            int hp = settings.getHorizontalOverscan();
            int vp = settings.getVerticalOverscan();
            View v = activity.getWindow().getDecorView();
            if (0 != hp || 0 != vp) {
                v.setPadding(hp, vp, hp, vp);
            }
        } catch (Throwable t) { }

    }

    /**
     * Runs the same steps as applyInsets.
     */
    static void applyInsetsPadding(Activity activity) {
        try {
            VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();

            int hp = settings.getHorizontalOverscan();
            int vp = settings.getVerticalOverscan();
            View v = activity.getWindow().getDecorView();
            if (0 != hp || 0 != vp) {
                v.setPadding(hp, vp, hp, vp);
            }
        } catch (Throwable t) { }
    }

    /**
     * Runs from the handler after the delay and reads isAlwaysEnabled again, so the activity
     * closes only if the flag is still set at that moment. onLicenseExpired runs before finish.
     */
    private void checkLicenseTrial(VeldeRexAppConfig config) {
        if (config.isAlwaysEnabled()) {
            // Display message about trial expired
            Toast.makeText(this, R.string.license_trial_title, Toast.LENGTH_LONG).show();

            // Notify trial expired
            onLicenseExpired();

            // Exit immediately
            finish();
        }
    }

    // Double-back to exit functionality
    private long lastBackPressTime;

    /**
     * Subclasses return false to send a single back press straight to the default handling.
     */
    protected boolean isDoubleBackToExit() {
        return true;
    }

    /**
     * Called just before the activity leaves, either through a confirmed back press or through the
     * OEM center key.
     */
    protected void onExitConfirmed() {
    }

    protected void showExitToast() {
        Toast.makeText(
                this,
                R.string.dlna_setting_double_click_exit_play_toast,
                Toast.LENGTH_LONG
        ).show();
    }

    protected void onLicenseExpired() {
    }

    /**
     * Does nothing when the flag is off at call time. Otherwise one check runs 5 * 60 * 1000 =
     * 300000 ms later, and each further call queues another one.
     */
    protected void scheduleTrialCheck() {
        VeldeRexAppConfig config = VeldeRexAppImpl.getInstance().getSettings();
        if (config.isAlwaysEnabled()) {
            handler.postDelayed(() -> checkLicenseTrial(config), 5 * 60 * 1000);
        }
    }

    @Override
    public void onBackPressed() {
        if (isDoubleBackToExit()) {
            long currentTime = System.currentTimeMillis();
            // lastBackPressTime starts at 0, so the first press always shows the toast. Example:
            // presses at 10000 and 12500 ms are 2500 apart, so the second one exits; a second
            // press at 15000 would be 5000 apart and would show the toast again.
            if (currentTime - lastBackPressTime > 4000) {
                showExitToast();
            } else {
                onExitConfirmed();
                super.onBackPressed();
            }
            // Updated on every press, so a late press restarts the 4000 ms window from that press.
            lastBackPressTime = currentTime;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WakeLockUtils.pulseWakeLock(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending check, so it cannot toast or finish an activity that has been
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Extra remote keys on the OEM device
        if (OemDeviceConfig.isOemDevice()) {
            // Only these three keys get extra handling; other keys pass straight to super.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    onExitConfirmed();
                    finish();
                    break;

                case KeyEvent.KEYCODE_DPAD_UP:
                    adjustVolume(AudioManager.ADJUST_RAISE);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    adjustVolume(AudioManager.ADJUST_LOWER);
                    break;
            }
        }

        // super runs for every key, including the ones handled above, so this method does not
        // itself mark those events as consumed.
        return super.onKeyDown(keyCode, event);
    }
}
