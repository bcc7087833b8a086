/*
 * Plain mutable holder that a parser fills through the setters; every field stays null or false
 * until set, and nothing here checks or copies values.
 */
package app.chooser;

import java.util.Map;

/** One update channel answer. */
public class UpdateInfo {
    private String appName;
    private String appDescription;
    private String packageName;
    /**
     * Kept as text; ChooserDialog trims it and parses it as a long when comparing with the
     * installed version.
     */
    private String versionCode;
    private String versionName;
    private String apkUrl;
    /**
     * When true, the offer dialog cannot be cancelled and has no cancel button.
     */
    private boolean forceUpdate;
    private boolean autoUpdate;
    /**
     * Keyed by language code as returned by Locale.getLanguage; the setter stores the map
     * reference it is given.
     */
    private Map<String, String> updateTips;

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAppDescription() { return appDescription; }
    public void setAppDescription(String appDescription) { this.appDescription = appDescription; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public String getApkUrl() { return apkUrl; }
    public void setApkUrl(String apkUrl) { this.apkUrl = apkUrl; }
    public boolean isForceUpdate() { return forceUpdate; }
    public void setForceUpdate(boolean forceUpdate) { this.forceUpdate = forceUpdate; }
    public boolean isAutoUpdate() { return autoUpdate; }
    public void setAutoUpdate(boolean autoUpdate) { this.autoUpdate = autoUpdate; }
    public Map<String, String> getUpdateTips() { return updateTips; }
    public void setUpdateTips(Map<String, String> updateTips) { this.updateTips = updateTips; }
}
