/*
 * Builds the settings screen from R.xml.dlna_setting and keeps each preference in step with
 * VeldeRexAppConfig and the MeltaVoThread that runs the receiver services. onCreate removes
 * toggles whose feature OemDeviceConfig reports as unsupported, loads the stored values into the
 * rest and routes their edits to onPreferenceChange. That method saves each new value and asks the
 * controller to start, stop or restart the affected services. Link-style entries open other
 * activities, and the exit entry shows a dialog that can relaunch the app in a new process.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import com.velderex.receiver.R;

import app.meltavo.MeltaVoThread;
import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.OemDeviceConfig;
import logging.Logger;

public class SettingActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {
    private MeltaVoThread receiverController;
    private VeldeRexAppConfig settings;
    private AlertDialog exitDialog;
    private final Handler handler = new Handler();

    /**
     * Used by showExitDialog and onDestroy, so at most one exit dialog is open at a time and none
     * stays shown after the activity is destroyed.
     */
    private void dismissExitDialog() {
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    private boolean launchWiFiDirect(Preference preference) {
        // A failed start is only logged; returning true marks the click as handled either way.
        try {
            Intent intent = new Intent(this, WiFiDirectMainActivity.class);
            startActivity(intent);
        } catch (Throwable e) {
            Logger.debug("SettingActivity", "", e);
        }
        return true;
    }

    private boolean onExitPreferenceClick(Preference preference) {
        showExitDialog();
        return true;
    }

    private boolean openAdvancedSettings(Preference preference) {
        Intent intent = new Intent(this, AdvancedSettingActivity.class);
        startActivity(intent);
        return true;
    }

    private boolean openHelp(Preference preference) {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
        return true;
    }

    private void onRestartConfirmed(DialogInterface dialog, int which) {
        restartApp();
    }

    private void onExitCancelled(DialogInterface dialog, int which) {
        // Only the dialog still held in exitDialog clears the field, so an older dialog cannot
        // null out a newer one.
        if (exitDialog == dialog) {
            dialog.dismiss();
            exitDialog = null;
        }
    }

    /**
     * Finishes this screen, queues the app's launcher intent, then ends the process with
     * System.exit(0), so the relaunched activity runs in a new process where the Application
     * object is created again.
     */
    private void restartApp() {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
        finish();
        startActivity(launchIntent);
        System.exit(0);
    }

    /**
     * Restarts each service whose setting is enabled: all stops are requested first, then all
     * starts in the same order, and a disabled service is neither stopped nor started.
     * onPreferenceChange reaches this only after a broadcast-tweaks or device-name change, so
     * running services are restarted after those values change.
     */
    private void applyServiceStates() {
        if (settings.isRendererEnabled()) {
            receiverController.requestStopMediaRenderer();
        }
        if (settings.isAirPlayEnabled()) {
            receiverController.requestStopAirplay();
        }
        if (settings.isAirTunesEnabled()) {
            receiverController.requestStopAirtunes();
        }
        if (settings.isChromecastEnabled()) {
            receiverController.requestStopCast();
        }
        if (settings.isOpenDialEnabled()) {
            receiverController.requestStopOpenDial();
        }

        if (settings.isRendererEnabled()) {
            receiverController.requestStartMediaRenderer();
        }
        if (settings.isAirPlayEnabled()) {
            receiverController.requestStartAirplay();
        }
        if (settings.isAirTunesEnabled()) {
            receiverController.requestStartAirtunes();
        }
        if (settings.isChromecastEnabled()) {
            receiverController.requestStartCast();
        }
        if (settings.isOpenDialEnabled()) {
            receiverController.requestStartOpenDial();
        }
    }

    private void showExitDialog() {
        dismissExitDialog();

        exitDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dlna_setting_exit_title)
                .setMessage(R.string.dlna_setting_exit_summary)
                .setCancelable(true)
                .setPositiveButton(R.string.dlna_setting_restart, (dialog, which) ->
                        onRestartConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        onExitCancelled(dialog, which))
                .create();

        exitDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asking the application for the controller creates and starts its thread on the first
        // call.
        receiverController = ((AppComponent) getApplication()).getMeltaVoThread();
        settings = ((AppComponent) getApplication()).getSettings();

        // Every lookup below is null-checked, so a key absent from the XML is simply skipped.
        addPreferencesFromResource(R.xml.dlna_setting);

        // Toggles for features the device lacks are removed from this category so they never
        // appear.
        PreferenceCategory category = (PreferenceCategory) findPreference("dlna_setting_generic");

        Preference broadcastTweaks = findPreference("dlna_broadcast_tweaks");
        if (broadcastTweaks != null) {
            broadcastTweaks.setOnPreferenceChangeListener(this);
            ((CheckBoxPreference) broadcastTweaks).setChecked(settings
                    .isBroadcastTweaks());
        }

        // Each toggle follows one pattern: when the feature is unsupported the preference is
        // removed, otherwise this activity becomes its change listener and the checkbox is set
        // from the stored setting.
        Preference rendererPreference = findPreference("dlna_renderer_enable");
        if (rendererPreference != null) {
            if (!OemDeviceConfig.isDlnaRendererSupported()) {
                category.removePreference(rendererPreference);
            } else {
                rendererPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) rendererPreference)
                        .setChecked(settings.isRendererEnabled());
            }
        }

        Preference airPlayPreference = findPreference("airplay_setting_enable");
        if (airPlayPreference != null) {
            if (!OemDeviceConfig.isAirPlaySupported()) {
                category.removePreference(airPlayPreference);
            } else {
                airPlayPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) airPlayPreference)
                        .setChecked(settings.isAirPlayEnabled());
            }
        }

        Preference airTunesPreference = findPreference("airtunes_setting_enable");
        if (airTunesPreference != null) {
            // AirTunes is shown only when isStoreDevice is true, unlike the other toggles, which
            // each test their own feature check.
            if (!OemDeviceConfig.isStoreDevice()) {
                category.removePreference(airTunesPreference);
            } else {
                airTunesPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) airTunesPreference)
                        .setChecked(settings.isAirTunesEnabled());
            }
        }

        Preference chromecastPreference = findPreference("dlna_chromecast_enable");
        if (chromecastPreference != null) {
            if (!OemDeviceConfig.isCastSupported()) {
                category.removePreference(chromecastPreference);
            } else {
                chromecastPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) chromecastPreference)
                        .setChecked(settings.isChromecastEnabled());
            }
        }

        Preference openDialPreference = findPreference("dlna_open_dial_enable");
        if (openDialPreference != null) {
            if (!OemDeviceConfig.isCinemoodOrNotOem()) {
                category.removePreference(openDialPreference);
            } else {
                openDialPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) openDialPreference)
                        .setChecked(settings.isOpenDialEnabled());
            }
        }

        Preference dmpPreference = findPreference("dlna_dmp_enable");
        if (dmpPreference != null) {
            if (!OemDeviceConfig.isDmpSupported()) {
                category.removePreference(dmpPreference);
            } else {
                dmpPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) dmpPreference)
                        .setChecked(settings.isDmpEnabled());
            }
        }

        Preference smbPreference = findPreference("dlna_smb_client_enable");
        if (smbPreference != null) {
            if (!OemDeviceConfig.isSmbClientSupported()) {
                category.removePreference(smbPreference);
            } else {
                smbPreference.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) smbPreference)
                        .setChecked(settings.isSmbClientEnabled());
            }
        }

        Preference miracastPreference = findPreference("dlna_setting_miracast");
        if (miracastPreference != null) {
            // Miracast is offered only below Android 8.0 (API 26) and only on Google Play builds;
            // it opens the Wi-Fi Direct screen rather than changing a value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && OemDeviceConfig.isGooglePlayBuild()) {
                miracastPreference
                        .setOnPreferenceClickListener((preference) -> launchWiFiDirect(preference));
            } else {
                category.removePreference(miracastPreference);
            }
        }

        Preference deviceNamePreference = findPreference("dlna_device_name");
        if (deviceNamePreference != null) {
            deviceNamePreference.setOnPreferenceChangeListener(this);
            ((EditTextPreference) deviceNamePreference).setText(settings
                    .getRendererFriendlyName());
            deviceNamePreference.setSummary(settings
                    .getRendererFriendlyName());
        }

        Preference airPlaySecModePreference = findPreference("airplay_setting_sec_mode");
        if (airPlaySecModePreference != null) {
            airPlaySecModePreference.setOnPreferenceChangeListener(this);
            // Runs the sec-mode branch of onPreferenceChange with the stored mode to set the list
            // summary and the password field's enabled state; old and new mode are equal here, so
            // no service is restarted. If the stored mode is 1, that branch also clears the stored
            // password.
            onPreferenceChange(airPlaySecModePreference, settings.getSecMode() + "");
        }

        Preference airPlayPasswordPreference = findPreference("airplay_setting_password");
        if (airPlayPasswordPreference != null) {
            airPlayPasswordPreference.setOnPreferenceChangeListener(this);
            // The summary never shows the password itself, only a fixed mask when one is set.
            airPlayPasswordPreference.setSummary(TextUtils.isEmpty(settings.getPassword()) ? "" : "*********");
        }

        Preference exitPreference = findPreference("dlna_setting_exit");
        if (exitPreference != null) {
            exitPreference.setOnPreferenceClickListener((preference) -> onExitPreferenceClick(preference));
        }

        Preference advancedSettingsPreference = findPreference("dlna_advanced_setting");
        if (advancedSettingsPreference != null) {
            advancedSettingsPreference
                    .setOnPreferenceClickListener((preference) -> openAdvancedSettings(preference));
        }

        Preference helpPreference = findPreference("dlna_help");
        if (helpPreference != null) {
            helpPreference
                    .setOnPreferenceClickListener((preference) -> openHelp(preference));
        }

        BaseActivity.applyInsetsPadding(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        dismissExitDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            final String key = preference.getKey();
            if (key.equals("dlna_broadcast_tweaks")) {
                // newValue is a Boolean for checkbox keys and a String for text and list keys; a
                // different type throws ClassCastException, which is caught and logged.
                final boolean broadcastTweaks = (Boolean) newValue;
                settings.setBroadcastTweaks(broadcastTweaks);
            } else if (key.equals("dlna_device_name")) {
                // The one entered name is copied into the friendly name of every service.
                settings.setRendererFriendlyName((String) newValue);
                settings.setServerFriendlyName((String) newValue);
                settings.setDeviceName((String) newValue);
                settings.setChromecastFriendlyName((String) newValue);
                settings.setOpenDialFriendlyName((String) newValue);
                preference.setSummary((String) newValue);
            } else if (key.equals("dlna_renderer_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setRendererEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartMediaRenderer();
                } else {
                    receiverController.requestStopMediaRenderer();
                }
                return true;
            } else if (key.equals("dlna_chromecast_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setChromecastEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartCast();
                } else {
                    receiverController.requestStopCast();
                }
                return true;
            } else if (key.equals("airplay_setting_sec_mode")) {
                ListPreference listPreference = (ListPreference) preference;
                final int oldSecMode = settings.getSecMode();
                // List values are numeric strings, and the mode doubles as an index into
                // airplay_sec_mode_array, so mode 2 shows the array's third entry; text that is
                // not a number, or an index past the array's end, throws and is logged.
                final int newSecMode = Integer.parseInt((String) newValue);

                CharSequence summary = getResources().getStringArray(R.array.airplay_sec_mode_array)[newSecMode];

                Preference airPlayPasswordPreference = findPreference("airplay_setting_password");
                listPreference.setSummary(summary);
                settings.setSecMode(newSecMode);

                // Mode 1 discards any stored password and clears its summary.
                if (newSecMode == 1) {
                    settings.setPassword("");
                    if (airPlayPasswordPreference != null) {
                        airPlayPasswordPreference.setSummary("");
                    }
                }
                if (airPlayPasswordPreference != null) {
                    // the password can only be edited in mode 2
                    airPlayPasswordPreference.setEnabled(newSecMode == 2);
                }

                // AirPlay and AirTunes are restarted only when the mode actually changed and only
                // if enabled, which is why the call from onCreate restarts nothing.
                if (oldSecMode != newSecMode) {
                    if (settings.isAirPlayEnabled()) {
                        receiverController.requestStopAirplay();
                        receiverController.requestStartAirplay();
                    }
                    if (settings.isAirTunesEnabled()) {
                        receiverController.requestStopAirtunes();
                        receiverController.requestStartAirtunes();
                    }
                }
                return true;
            } else if (key.equals("airplay_setting_password")) {
                final String password = (String) newValue;
                // The password is saved first; then each enabled AirPlay or AirTunes service is
                // stopped and started again, while disabled ones stay stopped.
                settings.setPassword(password);
                if (TextUtils.isEmpty(password)) {
                    preference.setSummary("");
                } else {
                    preference.setSummary("*********");
                }
                if (settings.isAirPlayEnabled()) {
                    receiverController.requestStopAirplay();
                    receiverController.requestStartAirplay();
                }
                if (settings.isAirTunesEnabled()) {
                    receiverController.requestStopAirtunes();
                    receiverController.requestStartAirtunes();
                }
                return true;
            } else if (key.equals("airplay_setting_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setAirPlayEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartAirplay();
                } else {
                    receiverController.requestStopAirplay();
                }
                return true;
            } else if (key.equals("airtunes_setting_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setAirTunesEnabled(enabled);
                if (!enabled) {
                    receiverController.requestStopAirtunes();
                } else {
                    receiverController.requestStartAirtunes();
                }
                return true;
            } else if (key.equals("dlna_open_dial_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setOpenDialEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartOpenDial();
                } else {
                    receiverController.requestStopOpenDial();
                }
                return true;
            } else if (key.equals("dlna_dmp_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setDmpEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartDmp();
                } else {
                    receiverController.requestStopDmp();
                }
                return true;
            } else if (key.equals("dlna_smb_client_enable")) {
                final boolean enabled = (Boolean) newValue;
                settings.setSmbClientEnabled(enabled);
                if (enabled) {
                    receiverController.requestStartSmbClient();
                } else {
                    receiverController.requestStopSmbClient();
                }
                return true;
            } else {
                // Keys without a branch of their own are accepted with no further action.
                return true;
            }
            // Reached only from the broadcast-tweaks and device-name branches.
            applyServiceStates();
        } catch (Throwable e) {
            Logger.debug("SettingActivity", "", e);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
