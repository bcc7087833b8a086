/*
 * Typed access to the app's settings, each getter reading one key of the default SharedPreferences
 * with its own default and each setter writing it back. Small helpers hide the storage form:
 * booleans go in as booleans, while ints are written and read as strings so they match what list
 * and text preferences store. Most writes use apply and return before the value reaches disk; the
 * generated device IDs and the MAC address use commit. Some values, like the protocol friendly
 * names and the record path, fall back to another setting or a computed path when their own key
 * was never written.
 */
package app.meltavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.UUID;

/**
 * The app-wide settings. Every value lives in the default SharedPreferences, under the key of the
 * preference widget that shows it and with the type that widget persists: Boolean for check
 * boxes, String for list and text values (parsed to int by the getters). A screen and this store
 * therefore always show the same value.
 */
public class VeldeRexAppConfig {
    /** Width and height of each mirror resolution index; index 9 is the custom size. */
    private static final int[][] RESOLUTIONS = {{1920, 1080}, {1280, 720}, {960, 540}, {854, 480},
            {2560, 1440}, {3840, 2160}, {1024, 768}, {1600, 900}, {1366, 768}};

    /**
     * In this class used only to compute the default record directory.
     */
    private final Context context;
    /**
     * One store shared with the preference screens; every getter reads it afresh, so no value is
     * cached here.
     */
    private final SharedPreferences prefs;

    public VeldeRexAppConfig(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each key must keep one stored type, since SharedPreferences throws ClassCastException when a
     * key holds a value of another type.
     */
    private boolean bool(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private void put(String key, boolean value) {
        // apply updates the in-memory store at once and writes to disk later, so a read right
        // after this already sees the new value.
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Reads ints stored as strings. Example: " 30 " gives 30, "abc" gives def, and a missing key
     * parses String.valueOf(def) back to def.
     */
    private int number(String key, int def) {
        try {
            return Integer.parseInt(prefs.getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void put(String key, int value) {
        // Stored as a string, not an int, so number() and a list preference both read the same
        // form.
        put(key, String.valueOf(value));
    }

    private String text(String key, String def) {
        return prefs.getString(key, def);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /** Made on first use and kept, so the device keeps its identity across runs. */
    private synchronized String keptId(String key) {
        String id = prefs.getString(key, null);
        // synchronized makes the read-then-create step atomic across threads using this instance,
        // so two first callers get the same ID; commit writes it to disk before it is handed out.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    // Services
    public boolean isAirPlayEnabled() { return bool("airplay_setting_enable", true); }
    /**
     * The service switches default to on, except broadcast tweaks, which default to off.
     */
    public void setAirPlayEnabled(boolean on) { put("airplay_setting_enable", on); }
    public boolean isAirTunesEnabled() { return bool("airtunes_setting_enable", true); }
    public void setAirTunesEnabled(boolean on) { put("airtunes_setting_enable", on); }
    public boolean isRendererEnabled() { return bool("dlna_renderer_enable", true); }
    public void setRendererEnabled(boolean on) { put("dlna_renderer_enable", on); }
    public boolean isChromecastEnabled() { return bool("dlna_chromecast_enable", true); }
    public void setChromecastEnabled(boolean on) { put("dlna_chromecast_enable", on); }
    public boolean isOpenDialEnabled() { return bool("dlna_open_dial_enable", true); }
    public void setOpenDialEnabled(boolean on) { put("dlna_open_dial_enable", on); }
    public boolean isDmpEnabled() { return bool("dlna_dmp_enable", true); }
    public void setDmpEnabled(boolean on) { put("dlna_dmp_enable", on); }
    public boolean isSmbClientEnabled() { return bool("dlna_smb_client_enable", true); }
    public void setSmbClientEnabled(boolean on) { put("dlna_smb_client_enable", on); }
    public boolean isBroadcastTweaks() { return bool("dlna_broadcast_tweaks", false); }
    public void setBroadcastTweaks(boolean on) { put("dlna_broadcast_tweaks", on); }

    // Names: the screens write all of them from dlna_device_name; each protocol name falls back
    // to the device name until it is set on its own.
    public String getDeviceName() { return text("dlna_device_name", Build.MODEL); }
    public void setDeviceName(String name) { put("dlna_device_name", name); }
    /** The AirPlay server name; AirPlay and AirTunes advertise getDeviceName(). */
    public void setServerFriendlyName(String name) { setDeviceName(name); }
    /**
     * Each protocol name follows getDeviceName, itself Build.MODEL by default, until its own key
     * is written; after that, renaming the device no longer changes it.
     */
    public String getRendererFriendlyName() { return text("dlna_renderer_name", getDeviceName()); }
    public void setRendererFriendlyName(String name) { put("dlna_renderer_name", name); }
    public String getChromecastFriendlyName() { return text("dlna_chromecast_name", getDeviceName()); }
    public void setChromecastFriendlyName(String name) { put("dlna_chromecast_name", name); }
    public String getOpenDialFriendlyName() { return text("dlna_open_dial_name", getDeviceName()); }
    public void setOpenDialFriendlyName(String name) { put("dlna_open_dial_name", name); }

    // AirPlay security: 0 none, 1 on-screen code, 2 password
    public int getSecMode() { return number("airplay_setting_sec_mode", 0); }
    public void setSecMode(int mode) { put("airplay_setting_sec_mode", mode); }
    public String getPassword() { return text("airplay_setting_password", ""); }
    public void setPassword(String password) { put("airplay_setting_password", password); }

    // Subtitles
    public boolean isSubtitleEnabled() { return bool("meltavo_subtitle", true); }
    public void setSubtitleEnabled(boolean on) { put("meltavo_subtitle", on); }
    /**
     * Default 20; whatever int is stored is returned without a range check.
     */
    public int getSubtitleSize() { return number("meltavo_subtitle_size", 20); }
    public void setSubtitleSize(int size) { put("meltavo_subtitle_size", size); }
    public boolean isSubtitleBg() { return bool("meltavo_subtitle_bg", false); }
    public void setSubtitleBg(boolean on) { put("meltavo_subtitle_bg", on); }
    /** Half-transparent black behind the subtitle text. */
    public int getSubtitleBgColor() { return 0x80000000; }
    /**
     * "auto" by default; any other stored text is returned as is.
     */
    public String getSubtitleCharset() { return text("meltavo_subtitle_charset", "auto"); }
    public void setSubtitleCharset(String charset) { put("meltavo_subtitle_charset", charset); }

    // Playback: 0 auto, 1 system, 2 software, 3 external ("package/activity" in the Cm value)
    public int getPlaybackPlayer() { return number("dlna_setting_playback_player", 0); }
    public void setPlaybackPlayer(int player) { put("dlna_setting_playback_player", player); }
    public String getExternalPlayerName() { return text("dlna_setting_playback_player_name", ""); }
    public void setExternalPlayerName(String name) { put("dlna_setting_playback_player_name", name); }
    public String getExternalPlayerCm() { return text("dlna_setting_playback_player_cm", ""); }
    public void setExternalPlayerCm(String component) { put("dlna_setting_playback_player_cm", component); }
    public boolean isPlaybackYoutubeHd() { return bool("dlna_setting_playback_youtube_hd", false); }
    public void setPlaybackYoutubeHd(boolean on) { put("dlna_setting_playback_youtube_hd", on); }
    /**
     * This and the next two getters have no setter in this class; their keys change only through
     * other writers of the store, such as a preference screen.
     */
    public boolean isYoutubeForceH264() { return bool("dlna_setting_youtube_force_h264", false); }
    public boolean isPlaybackTextureView() { return bool("dlna_setting_playback_textureview", false); }
    public boolean isJsPlayerFallback() { return bool("cast_js_player_fallback", false); }

    // AirTunes and screen
    public int getAudioLatency() { return number("airtunes_setting_audio_latency", 0); }
    public void setAudioLatency(int ms) { put("airtunes_setting_audio_latency", ms); }
    public boolean isAirTunesHideUi() { return bool("airtunes_hide_ui", false); }
    public void setAirTunesHideUi(boolean on) { put("airtunes_hide_ui", on); }
    public int getHorizontalOverscan() { return number("meltavo_horizontal_overscan_v3", 0); }
    public void setHorizontalOverscan(int px) { put("meltavo_horizontal_overscan_v3", px); }
    public int getVerticalOverscan() { return number("meltavo_vertical_overscan_v3", 0); }
    public void setVerticalOverscan(int px) { put("meltavo_vertical_overscan_v3", px); }

    // Mirroring
    public int getOrientation() { return number("airmirror_setting_orientation_v3", 0); }
    public void setOrientation(int which) { put("airmirror_setting_orientation_v3", which); }
    /**
     * An index into RESOLUTIONS; fillResolution maps it to a width and height.
     */
    public int getResolution() { return number("airmirror_setting_resolution_v3", 0); }
    public void setResolution(int which) { put("airmirror_setting_resolution_v3", which); }

    /**
     * Writes into the caller's array, which needs at least two slots; defaults are 1920 by 1080.
     * Only used for an index outside the preset table.
     */
    public void getCustomResolution(int[] size) {
        size[0] = number("airmirror_setting_custom_width", 1920);
        size[1] = number("airmirror_setting_custom_height", 1080);
    }

    public void setCustomResolution(int width, int height) {
        put("airmirror_setting_custom_width", width);
        put("airmirror_setting_custom_height", height);
    }

    /** Width and height of the selected resolution; the custom size for index 9. */
    public void fillResolution(int[] size) {
        int which = getResolution();
        // Any index the table lacks, negative or at least its length, takes the custom size.
        // Example: 2 gives 960 by 540, while 9 gives the stored custom size.
        if (which < 0 || which >= RESOLUTIONS.length) {
            getCustomResolution(size);
        } else {
            size[0] = RESOLUTIONS[which][0];
            size[1] = RESOLUTIONS[which][1];
        }
    }

    /**
     * Recording and its audio both default to off; the audio flag is stored apart and does not
     * switch recording on.
     */
    public boolean isRecord() { return bool("airmirror_setting_record", false); }
    public void setRecord(boolean on) { put("airmirror_setting_record", on); }
    public boolean isRecordAudio() { return bool("airmirror_setting_record_audio", false); }
    public void setRecordAudio(boolean on) { put("airmirror_setting_record_audio", on); }

    public String getRecordPath() {
        // getExternalFilesDir gives null when shared storage is unavailable, and the default then
        // falls back to a record folder under the internal files directory. The default is worked
        // out on every call and no directory is created here.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return text("airmirror_setting_record_path",
                (dir != null ? dir : new File(context.getFilesDir(), "record")).getPath());
    }

    public void setRecordPath(String path) { put("airmirror_setting_record_path", path); }
    public boolean isBlockNewConnection() { return bool("airplay_setting_block_new_connection", false); }
    public void setBlockNewConnection(boolean on) { put("airplay_setting_block_new_connection", on); }
    public boolean isUseMediacodec() { return bool("airmirror_setting_use_mediacodec", true); }
    public void setUseMediacodec(boolean on) { put("airmirror_setting_use_mediacodec", on); }
    public boolean isUseTextureView() { return bool("airmirror_setting_use_textureview", false); }
    public void setUseTextureView(boolean on) { put("airmirror_setting_use_textureview", on); }
    public boolean isSupportRotation() { return bool("airmirror_setting_support_rotation", true); }
    public void setSupportRotation(boolean on) { put("airmirror_setting_support_rotation", on); }
    public boolean isForce30fps() { return bool("airmirror_setting_force_30fps", false); }
    public void setForce30fps(boolean on) { put("airmirror_setting_force_30fps", on); }
    public boolean isProtocolSuffixEnabled() { return bool("enable_protocol_suffix", false); }
    public void setProtocolSuffixEnabled(boolean on) { put("enable_protocol_suffix", on); }
    public boolean isShowFps() { return bool("meltavo_show_fps", false); }
    public boolean isAirPlayOverscanned() { return bool("airplay_overscanned", false); }

    // App: UI style is also the start mode (0 auto, 1 TV, 2 phone)
    public int getUiStyle() { return number("meltavo_ui_style", 0); }
    public void setUiStyle(int style) { put("meltavo_ui_style", style); }
    public boolean isIgnoreAwp() { return bool("meltavo_ignore_awp", false); }
    public void setIgnoreAwp(boolean on) { put("meltavo_ignore_awp", on); }
    public boolean isAutoStart() { return bool("meltavo_auto_start", true); }
    public boolean isHideNotification() { return bool("meltavo_hide_notification", false); }
    public void setHideNotification(boolean on) { put("meltavo_hide_notification", on); }

    // Identity
    public String getRendererUdn() { return keptId("dlna_renderer_udn"); }
    public String getChromecastUdn() { return keptId("dlna_chromecast_udn"); }
    public String getOpenDialUdn() { return keptId("dlna_open_dial_udn"); }
    /**
     * Null until set, unlike the other text getters, so callers must handle a missing address.
     */
    public String getMacAddress() { return text("meltavo_mac_address", null); }
    /**
     * commit rather than apply, so the value is on disk when this returns.
     */
    public void setMacAddress(String hex) { prefs.edit().putString("meltavo_mac_address", hex).commit(); }
    public int getChromecastConfigVersion() { return number("cast_config_version", 0); }
    public void setChromecastConfigVersion(int version) { put("cast_config_version", version); }

    // Licence state, changed only by ReceiverThread's licence path
    public boolean isLicensed() { return bool("license_state", false); }
    /**
     * isLicensed and isAlwaysEnabled both derive from this one key, so they always give opposite
     * answers.
     */
    public void updateLicenseEx(boolean licensed) { put("license_state", licensed); }
    /** True while trial restrictions apply, that is while the licence state is not licensed. */
    public boolean isAlwaysEnabled() { return !isLicensed(); }
    /**
     * An int kept as a string like the other numeric values; 0 by default.
     */
    public int getOemLicense() { return number("oem_license", 0); }
    public void setOemLicense(int license) { put("oem_license", license); }
    public boolean isActivationCodeVerified() { return bool("activation_code_verified", false); }
    public void setActivationCodeVerified(boolean verified) { put("activation_code_verified", verified); }
}
