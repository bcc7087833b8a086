/*
 * Builds the settings screens that switch on and configure the app's network and playback
 * services. A leanback host opens one SettingsPreferenceFragment per screen; every screen inflates
 * R.xml.tv_dlna_setting and is told apart by its "root" argument. The top-level screen binds the
 * general service toggles and removes those that OemDeviceConfig reports as unsupported. Nested
 * screens bind the subtitle, playback, mirroring, recording and display options. Values are read
 * from the shared VeldeRexAppConfig, and onPreferenceChange writes edits back and asks the shared
 * MeltaVoThread to start, stop or reapply the matching service.
 */
package com.velderex.receiver.app.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import app.meltavo.MeltaVoThread;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;

import com.velderex.receiver.R;
import com.velderex.receiver.app.AppVersionHelper;
import com.velderex.receiver.app.PlayerChooserDialog;
import com.velderex.receiver.app.VeldeRexAppImpl;

import logging.Logger;

import java.nio.charset.Charset;
import java.util.SortedMap;

/**
 * Hosts the settings tree. The initial screen and every nested PreferenceScreen each open as a new
 * SettingsPreferenceFragment built by newScreenFragment, so navigation always goes from one
 * fragment to the next.
 */
public class SettingsFragment extends LeanbackSettingsFragmentCompat {
    

    /**
     * The argument keys "preferenceResource" and "root" must match the ones read in
     * onCreatePreferences(). A null key selects the top-level screen.
     */
    private PreferenceFragmentCompat newScreenFragment(int xmlId, String key) {
        PreferenceFragmentCompat preferenceFragmentCompat = new SettingsPreferenceFragment();
        Bundle args = new Bundle();
        args.putInt("preferenceResource", xmlId);
        args.putString("root", key);
        // The arguments must be attached before the fragment starts, because onCreatePreferences
        // reads them through getArguments().
        preferenceFragmentCompat.setArguments(args);
        return preferenceFragmentCompat;
    }

    // Shows the root settings screen.
    @Override
    public void onPreferenceStartInitialScreen() {
        // A null key makes onCreatePreferences take its top-level branch, which adds the whole XML
        // and binds only the general toggles.
        startPreferenceFragment(newScreenFragment(R.xml.tv_dlna_setting, null));
    }

    /**
     * Returning false means this host does not handle fragment-type preferences itself; the tree
     * moves only through the PreferenceScreen keys handled below.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        return false;
    }

    // Opens a nested preference screen by its key.
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        // Nested screens reuse the same XML and are selected by the screen's key, which
        // onCreatePreferences() routes to bindPreferences.
        startPreferenceFragment(newScreenFragment(R.xml.tv_dlna_setting, pref.getKey()));
        // Returning true tells the framework that this host opened the nested screen.
        return true;
    }

    /**
     * One screen of the settings tree. It reads and writes the app-wide settings and service
     * objects from VeldeRexAppImpl and reacts to changes in onPreferenceChange(Preference, Object).
     */
    public static class SettingsPreferenceFragment extends LeanbackPreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

        /**
         * Shared by every screen instance and built at most once per process. Entry i of
         * charsetNames is the label shown for value i of charsetValues.
         */
        private static String[] charsetNames = null;
        private static String[] charsetValues = null;

        /**
         * Both fields come from the app singleton when the fragment is constructed, so every
         * screen reads and writes the same settings object and drives the same service thread.
         */
        private final MeltaVoThread receiverService = VeldeRexAppImpl.getInstance().getMeltaVoThread();
        private final VeldeRexAppConfig receiverSettings = VeldeRexAppImpl.getInstance().getSettings();

        /**
         * Fills the charset arrays from the runtime's charset list, with an extra first slot. When
         * that gives nothing usable, the subtitles_encoding resource arrays are used instead.
         */
        private void loadCharsetEntries() {
            final Resources res = getResources();

            try{
                // Skipped once the arrays are built, so later calls from other screens reuse them.
                if(charsetNames==null){
                    SortedMap<String, Charset> charsetSortedMap = Charset.availableCharsets();

                    // One extra slot for auto: with 40 available charsets both arrays get 41
                    // entries. Slot 0 holds the localized auto label and the value auto; slots 1
                    // to 40 hold display names and canonical names in the sorted map's order.
                    charsetNames = new String[charsetSortedMap.size()+1];
                    charsetValues = new String[charsetSortedMap.size()+1];

                    charsetNames[0] = res.getString(R.string.auto);
                    charsetValues[0] = "auto";

                    int i = 1;
                    for(Charset cs : charsetSortedMap.values()){
                        charsetNames[i] = cs.displayName();
                        charsetValues[i] = cs.name();
                        i++;
                    }
                }

                // A map with no charsets leaves only the auto slot, so the arrays are dropped and
                // the resource fallback below applies.
                if(charsetNames.length==1){
                    charsetNames = null;
                    charsetValues = null;
                }
            }
            catch(Throwable x){
                Logger.debug("PrefFragment", "", x);
            }

            // Also reached when building threw before charsetNames was assigned.
            if(charsetNames == null){
                charsetNames = res.getStringArray(R.array.subtitles_encoding_list);
                charsetValues = res.getStringArray(R.array.subtitles_encoding_values);
            }
        }

        // Stops and then restarts every enabled service.
        private void applyServiceState() {
            // All stop requests are queued before any start request. A service whose enabled flag
            // is false is neither stopped nor started, so only services whose flag is set are
            // refreshed, for example after the device name changes.
            if(receiverSettings.isRendererEnabled()){
                receiverService.requestStopMediaRenderer();
            }

            if(receiverSettings.isAirPlayEnabled()){
                receiverService.requestStopAirplay();
            }

            if(receiverSettings.isAirTunesEnabled()){
                receiverService.requestStopAirtunes();
            }

            if(receiverSettings.isChromecastEnabled()){
                receiverService.requestStopCast();
            }

            if(receiverSettings.isOpenDialEnabled()){
                receiverService.requestStopOpenDial();
            }

            if(receiverSettings.isRendererEnabled()) {
                receiverService.requestStartMediaRenderer();
            }

            if(receiverSettings.isAirPlayEnabled()) {
                receiverService.requestStartAirplay();
            }

            if(receiverSettings.isAirTunesEnabled()) {
                receiverService.requestStartAirtunes();
            }

            if(receiverSettings.isChromecastEnabled()) {
                receiverService.requestStartCast();
            }

            if(receiverSettings.isOpenDialEnabled()) {
                receiverService.requestStartOpenDial();
            }
        }

        /**
         * Binds the prefs of a nested screen. Every screen shares one XML, so each key is looked
         * up and skipped when findPreference returns null, and one method serves all nested
         * screens. Prefs whose summary depends on the value are set up by calling
         * onPreferenceChange with the stored value; plain checkboxes only get setChecked.
         */
        private void bindPreferences() {
            Preference pref;

            pref = findPreference("meltavo_subtitle");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference) pref).setChecked(receiverSettings.isSubtitleEnabled());
                // Replays the stored flag through onPreferenceChange() so the summary shows the on
                // or off string.
                onPreferenceChange(pref, receiverSettings.isSubtitleEnabled());
            }
            pref = findPreference("meltavo_subtitle_size");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                // The stored int is turned into a string because the handler matches it against
                // the string entries of subtitles_size_values. A size not among them leaves the
                // summary unset.
                onPreferenceChange(pref, String.valueOf(receiverSettings.getSubtitleSize()));
            }
            pref = findPreference("meltavo_subtitle_bg");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isSubtitleBg());
            }
            pref = findPreference("meltavo_subtitle_charset");
            if(pref != null) {
                ListPreference listPreference = (ListPreference)pref;
                // A repeat call here reuses the static arrays built in onCreatePreferences().
                loadCharsetEntries();
                listPreference.setEntries(charsetNames);
                listPreference.setEntryValues(charsetValues);
                pref.setOnPreferenceChangeListener(this);
                // Replays the stored charset through onPreferenceChange(), which needs the arrays
                // filled just above in order to find the summary text.
                onPreferenceChange(pref, receiverSettings.getSubtitleCharset());
            }

            pref = findPreference("dlna_broadcast_tweaks");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isBroadcastTweaks());
            }

            pref = findPreference("airtunes_setting_audio_latency");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                // Replaying through onPreferenceChange() also calls applyAudioLatencySetting each
                // time this screen is bound.
                onPreferenceChange(pref, String.valueOf(receiverSettings.getAudioLatency()));
            }

            pref = findPreference("meltavo_horizontal_overscan_v3");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                onPreferenceChange(pref, String.valueOf(receiverSettings.getHorizontalOverscan()));
            }
            pref = findPreference("meltavo_vertical_overscan_v3");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                onPreferenceChange(pref, String.valueOf(receiverSettings.getVerticalOverscan()));
            }

            pref = findPreference("dlna_setting_playback_player");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                // Selects the stored player index and builds the summary, adding the external
                // player name for index 3.
                updatePlayerPref((ListPreference)pref);
            }
            pref = findPreference("dlna_setting_playback_youtube_hd");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isPlaybackYoutubeHd());
            }

            pref = findPreference("airmirror_setting_orientation_v3");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                onPreferenceChange(pref, String.valueOf(receiverSettings.getOrientation()));
            }

            pref = findPreference("airmirror_setting_record_path");
            if(pref != null) {
                ((EditTextPreference)pref).setText(receiverSettings.getRecordPath());
                // The summary shows the stored path itself, matching what the record path branch
                // of onPreferenceChange sets after an edit.
                pref.setSummary(receiverSettings.getRecordPath());
                pref.setOnPreferenceChangeListener(this);
                // Enabled only while recording is on. The replay of the record flag below sets the
                // same state again.
                pref.setEnabled(receiverSettings.isRecord());
            }

            pref = findPreference("airmirror_setting_record_audio");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                pref.setEnabled(receiverSettings.isRecord());
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isRecordAudio());
            }

            pref = findPreference("airmirror_setting_record");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                // Replaying the record flag through onPreferenceChange() also calls
                // applyRecordSettings and gives the record audio and record path prefs the same
                // enabled flag, every time this screen is bound.
                onPreferenceChange(pref, receiverSettings.isRecord());
            }

            pref = findPreference("airplay_setting_block_new_connection");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isBlockNewConnection());
            }

            pref = findPreference("airmirror_setting_use_mediacodec");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isUseMediacodec());
            }

            pref = findPreference("airmirror_setting_use_textureview");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isUseTextureView());
            }

            pref = findPreference("airmirror_setting_support_rotation");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isSupportRotation());
            }

            pref = findPreference("airmirror_setting_force_30fps");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isForce30fps());
            }

            pref = findPreference("airmirror_setting_resolution_v3");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                // Also enables or disables the rotation pref when it is on this screen; otherwise
                // only the summary is set.
                updateResolutionPref((ListPreference)pref);
            }

            pref = findPreference("meltavo_ui_style");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                updateUiStylePref((ListPreference)pref);
            }

            pref = findPreference("enable_protocol_suffix");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((CheckBoxPreference)pref).setChecked(receiverSettings.isProtocolSuffixEnabled());
            }

            pref = findPreference("dlna_setting_version");
            if(pref != null) {
                // Display-only: the version pref gets a summary but no change listener.
                pref.setSummary(AppVersionHelper.getInstance(getActivity()).format(AppVersionHelper.VersionFormat.DEBUG));
            }
        }

        /**
         * Sets the resolution summary from the stored index and toggles the rotation pref.
         * fillResolution writes into wh, which is then read as width at wh[0] and height at wh[1].
         */
        private void updateResolutionPref(ListPreference pref) {
            try {
                int resolutionIndex = receiverSettings.getResolution();

                int[] wh = new int[2];
                receiverSettings.fillResolution(wh);

                Preference rotationPref = findPreference("airmirror_setting_support_rotation");
                if(rotationPref!=null){
                    // The rotation pref is enabled per ViewUtils.isRotationSupported for the
                    // selected size, the one applyRotationSetting checks.
                    rotationPref.setEnabled(ViewUtils.isRotationSupported(wh[0], wh[1]));
                }

                if(pref!=null) {
                    // An index past the end of airmirror_resolution_array throws here. The
                    // rotation pref above has already been updated, and the catch below only logs.
                    String v = getResources().getStringArray(R.array.airmirror_resolution_array)[resolutionIndex];
                    // Only index 9 appends the size. With wh holding 1280 and 720, the summary
                    // becomes the index-9 entry followed by (1280x720); other indices show the
                    // array entry alone.
                    if (resolutionIndex == 9) {
                        v = v + "(" + Integer.toString(wh[0]) + "x" + Integer.toString(wh[1]) + ")";
                    }
                    pref.setSummary(v);
                }
            }
            catch(Throwable x){
                Logger.debug("PrefFragment", "", x);
            }
        }

        /**
         * Binds the top-level screen. Each service toggle is either removed from the
         * dlna_setting_generic category, when OemDeviceConfig reports it unsupported, or given
         * this listener and checked from the stored flag. A removed toggle keeps its stored flag,
         * which applyServiceState still reads.
         */
        private void bindGeneralPrefs() {
            Preference pref = null;
            PreferenceCategory prefCategory = null;

            final VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();
            // removePreference on this category removes only its direct children, so the toggles
            // below are taken out of this group alone.
            prefCategory = (PreferenceCategory)findPreference("dlna_setting_generic");

            // dlna renderer
            pref = findPreference("dlna_renderer_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isDlnaRendererSupported()){
                    // Features that OemDeviceConfig reports as unsupported are removed from the
                    // category instead of being bound.
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isRendererEnabled());
                }
            }

            // Airplay renderer
            pref = findPreference("airplay_setting_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isAirPlaySupported()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isAirPlayEnabled());
                }
            }

            // airtunes renderer
            pref = findPreference("airtunes_setting_enable");
            if(pref != null) {
                // This toggle stays only when OemDeviceConfig.isStoreDevice() returns true.
                if(!OemDeviceConfig.isStoreDevice()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isAirTunesEnabled());
                }
            }

            // chromecast renderer
            pref = findPreference("dlna_chromecast_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isCastSupported()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isChromecastEnabled());
                }
            }

            // open dial
            pref = findPreference("dlna_open_dial_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isCinemoodOrNotOem()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isOpenDialEnabled());
                }
            }

            // dlna dmp
            pref = findPreference("dlna_dmp_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isDmpSupported()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isDmpEnabled());
                }
            }

            // smb client
            pref = findPreference("dlna_smb_client_enable");
            if(pref != null) {
                if(!OemDeviceConfig.isSmbClientSupported()){
                    prefCategory.removePreference(pref);
                }
                else {
                    pref.setOnPreferenceChangeListener(this);
                    ((CheckBoxPreference) pref).setChecked(settings.isSmbClientEnabled());
                }
            }

            // device name
            pref = findPreference("dlna_device_name");
            if(pref != null) {
                pref.setOnPreferenceChangeListener(this);
                ((EditTextPreference) pref).setText(settings.getDeviceName());
                // Text and summary both show the stored name. An edit goes through
                // onPreferenceChange, which copies the name to every friendly name and refreshes
                // the services.
                pref.setSummary(settings.getDeviceName());
            }

            // airplay secure mode
            pref = findPreference("airplay_setting_sec_mode");
            if(pref != null){
                pref.setOnPreferenceChangeListener(this);
                // Replaying the stored mode sets the summary and the password pref's enabled
                // state. Old and new index are equal here, so no service restarts; with stored
                // mode 1 the password is cleared again.
                onPreferenceChange(pref, String.valueOf(settings.getSecMode()));
            }

            // airplay password
             pref = findPreference("airplay_setting_password");
             if(pref != null){
                 pref.setOnPreferenceChangeListener(this);
                 // The password text is never shown: a non-empty one is masked and an empty one
                 // leaves the summary blank.
                 pref.setSummary(TextUtils.isEmpty(settings.getPassword()) ? "" : "*********");
             }
        }

        /**
         * Runs once per screen fragment and picks the part of the XML to show from the arguments
         * set by newScreenFragment. getArguments() is dereferenced directly, so the fragment has
         * to come from that method.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // A null root means the top-level screen opened from onPreferenceStartInitialScreen().
            // Any other value is a nested screen key passed from onPreferenceStartScreen().
            final String root = getArguments().getString("root", null);
            final int xmlId = getArguments().getInt("preferenceResource");

            // Loaded before either branch, so charsetValues is non-null by the time
            // onPreferenceChange() handles a charset change.
            loadCharsetEntries();

            if (root == null) {
                // Top-level screen: the whole XML is added, and only the general prefs are bound.
                addPreferencesFromResource(xmlId);
                bindGeneralPrefs();
            } else {
                // setPreferencesFromResource roots the hierarchy at the PreferenceScreen whose key
                // is root, so findPreference in bindPreferences sees only that screen's prefs.
                setPreferencesFromResource(xmlId, root);
                bindPreferences();
            }
        }

        /**
         * Shows the stored player choice. For index 3 the summary adds the stored external name,
         * for example the index-3 entry followed by (Player). An empty name leaves the entry
         * alone.
         */
        private void updatePlayerPref(ListPreference pref){
            try {
                int iIndex = receiverSettings.getPlaybackPlayer();
                final Resources res = getResources();
                // The array lookup runs before setValueIndex, so an out-of-range index is logged
                // and changes neither the selection nor the summary.
                String v = res.getStringArray(R.array.dlna_setting_playback_player_array)[iIndex];

                pref.setValueIndex(iIndex);

                if (iIndex == 3) {
                    String playerName = receiverSettings.getExternalPlayerName();
                    if (!TextUtils.isEmpty(playerName)) {
                        v = v + "(" + playerName + ")";
                    }
                }

                pref.setSummary(v);
            }
            catch(Throwable x){
                Logger.debug("PrefFragment", "", x);
            }
        }

        /**
         * Selects the stored UI style index in the list and shows its entry as the summary.
         */
        private void updateUiStylePref(ListPreference pref){
            try {
                final Resources res = getResources();
                int position = receiverSettings.getUiStyle();
                // As with the player, an out-of-range style index throws before setValueIndex and
                // is only logged.
                String style = res.getStringArray(R.array.meltavo_ui_style_array)[position];
                pref.setValueIndex(position);
                pref.setSummary(style);
            }
            catch(Throwable x){
                Logger.debug("PrefFragment", "", x);
            }
        }

        /**
         * Handles both user edits and the replays from the bind methods by matching the key
         * against a chain of equals checks. A branch stores the value in receiverSettings, updates
         * the summary where one is shown, and asks receiverService to start, stop or reapply what
         * depends on it. newValue is cast to Boolean for checkbox keys and to String for list and
         * text keys.
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            try {
                String key = pref.getKey();

                // The new name is copied to the device name and to every friendly name.
                // applyServiceState then stops and starts each enabled service.
                if (key.equals("dlna_device_name")) {
                    receiverSettings.setDeviceName((String) newValue);
                    receiverSettings.setRendererFriendlyName((String) newValue);
                    receiverSettings.setServerFriendlyName((String) newValue);
                    receiverSettings.setChromecastFriendlyName((String) newValue);
                    receiverSettings.setOpenDialFriendlyName((String) newValue);
                    pref.setSummary((String) newValue);
                    applyServiceState();
                } else if (key.equals("dlna_renderer_enable")) {
                    // Toggle branches store the flag first. The request direction follows the new
                    // value only, with no comparison against the old one.
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setRendererEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartMediaRenderer();
                    } else {
                        receiverService.requestStopMediaRenderer();
                    }
                } else if (key.equals("dlna_chromecast_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setChromecastEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartCast();
                    } else {
                        receiverService.requestStopCast();
                    }
                } else if (key.equals("airplay_setting_sec_mode")) {
                    final ListPreference listPref = (ListPreference) pref;
                    int iOldIndex = receiverSettings.getSecMode();
                    // The list value is the index as a string, so "2" selects entry 2 of
                    // airplay_sec_mode_array. A value outside the array throws before the summary
                    // or the setting changes.
                    int iNewIndex = Integer.parseInt((String) newValue);
                    final Resources res = getResources();
                    String v = res.getStringArray(R.array.airplay_sec_mode_array)[iNewIndex];
                    Preference prefPwd = findPreference("airplay_setting_password");
                    listPref.setSummary(v);
                    receiverSettings.setSecMode(iNewIndex);

                    // Mode 1 wipes the stored password. Mode 2 is the only mode for which the
                    // password pref gets setEnabled(true).
                    if (iNewIndex == 1) {
                        receiverSettings.setPassword("");
                        if (prefPwd != null) {
                            prefPwd.setSummary("");
                        }
                    }

                    if (prefPwd != null) {
                        prefPwd.setEnabled(iNewIndex == 2);
                    }

                    // Services restart only when the mode actually changed and the service is
                    // enabled, so replays from bind code cause no restart.
                    if (iOldIndex != iNewIndex && receiverSettings.isAirPlayEnabled()) {
                        receiverService.requestStopAirplay();
                        receiverService.requestStartAirplay();
                    }

                    if (iOldIndex != iNewIndex && receiverSettings.isAirTunesEnabled()) {
                        receiverService.requestStopAirtunes();
                        receiverService.requestStartAirtunes();
                    }
                } else if (key.equals("airplay_setting_password")) {
                    // Unlike the mode branch, any password edit restarts the enabled services,
                    // even when the text is unchanged.
                    String newPwd = (String) newValue;
                    receiverSettings.setPassword(newPwd);
                    if (TextUtils.isEmpty(newPwd)) {
                        pref.setSummary("");
                    } else {
                        pref.setSummary("*********");
                    }

                    if (receiverSettings.isAirPlayEnabled()) {
                        receiverService.requestStopAirplay();
                        receiverService.requestStartAirplay();
                    }

                    if (receiverSettings.isAirTunesEnabled()) {
                        receiverService.requestStopAirtunes();
                        receiverService.requestStartAirtunes();
                    }
                } else if (key.equals("airplay_setting_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setAirPlayEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartAirplay();
                    } else {
                        receiverService.requestStopAirplay();
                    }
                } else if (key.equals("airtunes_setting_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setAirTunesEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartAirtunes();
                    } else {
                        receiverService.requestStopAirtunes();
                    }
                } else if (key.equals("dlna_open_dial_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setOpenDialEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartOpenDial();
                    } else {
                        receiverService.requestStopOpenDial();
                    }
                } else if (key.equals("dlna_dmp_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setDmpEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartDmp();
                    } else {
                        receiverService.requestStopDmp();
                    }
                } else if (key.equals("dlna_smb_client_enable")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setSmbClientEnabled(bEnable);
                    if (bEnable) {
                        receiverService.requestStartSmbClient();
                    } else {
                        receiverService.requestStopSmbClient();
                    }
                } else if (key.equals("meltavo_subtitle")) {
                    // Only the stored flag and the on or off summary change; no service call
                    // follows.
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setSubtitleEnabled(bEnable);
                    if(bEnable){
                        pref.setSummary(R.string.subtitles_on);
                    }
                    else{
                        pref.setSummary(R.string.subtitles_off);
                    }
                } else if (key.equals("meltavo_subtitle_size")) {
                    final ListPreference listPref = (ListPreference) pref;

                    final Resources res = getResources();
                    String[] sizeEntries = res.getStringArray(R.array.subtitles_size_entries);
                    String[] sizeValues =res.getStringArray(R.array.subtitles_size_values);

                    // The size is stored before the lookup, so a value missing from
                    // subtitles_size_values is saved with no summary change. A non-numeric value
                    // throws here and is only logged.
                    receiverSettings.setSubtitleSize(Integer.parseInt((String)newValue));

                    int i = 0;
                    int length = sizeValues.length;
                    for(i=0;i<length;i++){
                        if(sizeValues[i].equals(newValue)){
                            listPref.setValue(sizeValues[i]);
                            listPref.setSummary(sizeEntries[i]);
                            break;
                        }
                    }
                } else if (key.equals("meltavo_subtitle_bg")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setSubtitleBg(bEnable);
                } else if (key.equals("meltavo_subtitle_charset")) {
                    // A linear search pairs the value with its label; for the value auto it stops
                    // at slot 0 and shows the auto label.
                    final ListPreference listPref = (ListPreference) pref;

                    receiverSettings.setSubtitleCharset((String)newValue);

                    int i = 0;
                    int length = charsetValues.length;
                    for(i=0;i<length;i++){
                        if(charsetValues[i].equals(newValue)){
                            listPref.setValue(charsetValues[i]);
                            listPref.setSummary(charsetNames[i]);
                            break;
                        }
                    }
                } else if (key.equals("dlna_broadcast_tweaks")) {
                    // After the tweak flag changes, applyServiceState refreshes every enabled
                    // service.
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setBroadcastTweaks(bEnable);
                    applyServiceState();
                } else if (key.equals("dlna_setting_playback_player")) {
                    ListPreference listPreference = (ListPreference) pref;
                    final int iOldIndex = receiverSettings.getPlaybackPlayer();
                    final int iNewIndex = Integer.parseInt((String) newValue);
                    // Index 3 is the only choice that opens the player chooser. Nothing is stored
                    // until one of its callbacks runs, while this method returns true at once.
                    if (iNewIndex == 3) {
                        PlayerChooserDialog.show(getActivity(), new PlayerChooserDialog.Listener() {
                            @Override
                            public void onPlayerSelected(ResolveInfo resolveInfo) {
                                // The label and the component string are stored alongside the
                                // index; the component string is packageName and the activity
                                // class name joined by a slash.
                                String name = resolveInfo.loadLabel(getActivity().getPackageManager()).toString();
                                String cm = resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name;

                                receiverSettings.setPlaybackPlayer(iNewIndex);
                                receiverSettings.setExternalPlayerName(name);
                                receiverSettings.setExternalPlayerCm(cm);

                                updatePlayerPref(listPreference);
                            }

                            @Override
                            public void onDismiss() {
                                // On dismiss, the old index is restored in both the settings and
                                // the list, and the external player fields are cleared.
                                receiverSettings.setPlaybackPlayer(iOldIndex);
                                receiverSettings.setExternalPlayerCm("");
                                receiverSettings.setExternalPlayerName("");
                                listPreference.setValueIndex(iOldIndex);
                                updatePlayerPref(listPreference);
                            }
                        });
                    } else {
                        // Any other index clears the external player fields, so updatePlayerPref
                        // shows the plain entry.
                        receiverSettings.setPlaybackPlayer(iNewIndex);
                        receiverSettings.setExternalPlayerCm("");
                        receiverSettings.setExternalPlayerName("");
                        updatePlayerPref(listPreference);
                    }
                } else if (key.equals("dlna_setting_playback_youtube_hd")) {
                    boolean bEnable = (Boolean) newValue;
                    receiverSettings.setPlaybackYoutubeHd(bEnable);
                } else if (key.equals("airmirror_setting_resolution_v3")) {
                    final ListPreference listPreference = (ListPreference) pref;
                    final int iOldIndex = receiverSettings.getResolution();
                    final int iNewIndex = Integer.parseInt((String) newValue);
                    // Index 9 asks for a custom width and height in a dialog. This method returns
                    // true before the dialog answers, so the list already holds index 9; the
                    // revert paths put it back with setValueIndex(iOldIndex).
                    if (iNewIndex == 9) {
                        final Activity activity = getActivity();
                        final LayoutInflater inflater = activity.getLayoutInflater();
                        final View view = inflater.inflate(R.layout.resolution, null, true);
                        final int[] wh = new int[2];
                        final EditText widthField = view.findViewById(R.id.editTextWidth);
                        final EditText heightField = view.findViewById(R.id.editTextHeight);

                        AlertDialog dlg = new AlertDialog.Builder(activity)
                                .setView(view)
                                .setTitle(R.string.dlna_setting_airmirror_resolution)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both stay 0 when either field does not parse, and the
                                        // range check below then rejects them.
                                        int w = 0;
                                        int h = 0;

                                        try {
                                            w = Integer.parseInt(widthField.getText().toString());
                                            h = Integer.parseInt(heightField.getText().toString());
                                        } catch (Throwable x) {
                                        }

                                        // Each side must be from 128 to 8192 inclusive. For
                                        // example, 1280x720 is accepted, while 100x720 or 9000x720
                                        // reverts to the previous index.
                                        if (w < 128 || w > 8192 || h < 128 || h > 8192) {
                                            receiverSettings.setResolution(iOldIndex);
                                            listPreference.setValueIndex(iOldIndex);
                                        } else {
                                            receiverSettings.setResolution(iNewIndex);
                                            receiverSettings.setCustomResolution(w, h);
                                            // Rotation is applied before resolution, the same
                                            // order used by the fixed-size path and the rotation
                                            // toggle.
                                            receiverService.applyRotationSetting();
                                            receiverService.applyResolutionSettings();
                                        }

                                        // Refreshes the summary and the rotation pref for
                                        // whichever index was kept.
                                        updateResolutionPref(listPreference);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        receiverSettings.setResolution(iOldIndex);
                                        listPreference.setValueIndex(iOldIndex);
                                        updateResolutionPref(listPreference);
                                    }
                                })
                                .setCancelable(false)
                                .create();

                        // The fields are prefilled with the stored custom size. Because of
                        // setCancelable(false), the OK and cancel buttons are the only ways to
                        // close the dialog.
                        receiverSettings.getCustomResolution(wh);

                        widthField.setText(Integer.toString(wh[0]));
                        heightField.setText(Integer.toString(wh[1]));

                        dlg.show();
                    } else {
                        // Fixed sizes are stored and applied at once, with no dialog.
                        receiverSettings.setResolution(iNewIndex);
                        receiverService.applyRotationSetting();
                        receiverService.applyResolutionSettings();
                        updateResolutionPref(listPreference);
                    }
                } else if (key.equals("airmirror_setting_orientation_v3")) {
                    final ListPreference listPreference = (ListPreference) pref;
                    // Only the summary and the stored orientation change; no service call follows.
                    int iNewIndex = Integer.parseInt((String) newValue);
                    final Resources res = getResources();
                    String v = res.getStringArray(R.array.airmirror_orientation_array)[iNewIndex];
                    listPreference.setSummary(v);
                    receiverSettings.setOrientation(iNewIndex);
                } else if (key.equals("airtunes_setting_audio_latency")) {
                    int latency = receiverSettings.getAudioLatency();
                    try {
                        // A non-numeric value is refused and keeps the current latency. The summary
                        // is read back from the stored setting, for example "250 (ms)".
                        latency = Integer.parseInt((String) newValue);
                    } catch (Throwable x) {
                        return false;
                    }

                    receiverSettings.setAudioLatency(latency);
                    receiverService.applyAudioLatencySetting();
                    pref.setSummary(receiverSettings.getAudioLatency() + " (ms)");
                }
                else if (key.equals("airmirror_setting_record")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setRecord(bEnable);
                    // The record audio and record path branches also call applyRecordSettings
                    // after storing their own value.
                    receiverService.applyRecordSettings();
                    pref = findPreference("airmirror_setting_record_audio");
                    // The record audio and record path prefs get the same enabled state as the
                    // record toggle.
                    pref.setEnabled(bEnable);
                    pref = findPreference("airmirror_setting_record_path");
                    pref.setEnabled(bEnable);
                }
                else if (key.equals("airmirror_setting_record_audio")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setRecordAudio(bEnable);
                    receiverService.applyRecordSettings();
                }
                else if (key.equals("airmirror_setting_record_path")){
                    receiverSettings.setRecordPath((String)newValue);
                    // The summary shows the path text exactly as entered.
                    pref.setSummary((String)newValue);
                    receiverService.applyRecordSettings();
                }
                else if (key.equals("airplay_setting_block_new_connection")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setBlockNewConnection(bEnable);
                    receiverService.applyBlockNewConnectionSetting();
                }
                else if (key.equals("airmirror_setting_use_mediacodec")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setUseMediacodec(bEnable);
                    receiverService.applyMediacodecSetting();
                }
                else if (key.equals("airmirror_setting_use_textureview") ){
                    boolean bEnable = (Boolean)newValue;
                    // Only stored; no service call follows for this flag.
                    receiverSettings.setUseTextureView(bEnable);
                }
                else if (key.equals("airmirror_setting_support_rotation")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setSupportRotation(bEnable);

                    // Reapplies rotation and then resolution, as the resolution branch does.
                    receiverService.applyRotationSetting();
                    receiverService.applyResolutionSettings();
                }
                else if (key.equals("airmirror_setting_force_30fps")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setForce30fps(bEnable);

                    receiverService.applyFrameRateSetting();
                }
                else if (key.equals("meltavo_ui_style")){
                    final ListPreference listPreference = (ListPreference) pref;
                    int iNewIndex = Integer.parseInt((String) newValue);
                    final Resources res = getResources();
                    String style = res.getStringArray(R.array.meltavo_ui_style_array)[iNewIndex];
                    listPreference.setSummary(style);
                    // Only the summary and the stored style change; no service restarts for a
                    // style change.
                    receiverSettings.setUiStyle(iNewIndex);
                }
                else if (key.equals("enable_protocol_suffix")){
                    boolean bEnable = (Boolean)newValue;
                    receiverSettings.setProtocolSuffixEnabled(bEnable);
                    // Toggling the suffix restarts every enabled service through
                    // applyServiceState.
                    applyServiceState();
                }
            }
            catch(Throwable x)
            {
                // Any exception in a branch, such as a bad cast or an unparsable number, is logged
                // and swallowed. The pref still accepts the new value because of the return below.
                Logger.debug("PrefFragment", "", x);
            }
            // Returns true for every key but a latency that does not parse, including unknown keys
            // and keys whose handling threw. Failures are only logged.
            return true;
        }
    }
}
