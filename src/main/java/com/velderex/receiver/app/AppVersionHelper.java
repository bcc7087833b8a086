/*
 * Reads this app's own package metadata once and turns it into a version string. getInstance
 * builds one helper on first call and keeps the Context it was given. getInfo asks PackageManager
 * about the app's own package and stores the result in cachedInfo, and format builds its text from
 * that stored AppInfo. A failed lookup leaves the cache null, so each later getInfo call runs the
 * query again.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class AppVersionHelper {
    private static AppVersionHelper instance;

    /**
     * Only the first call's context is used; later calls return that same instance and ignore
     * their argument.
     */
    public static AppVersionHelper getInstance(Context context) {
        if (null == instance) instance = new AppVersionHelper(context);
        return instance;
    }

    private Context context;
    private Resources resources;

    private AppVersionHelper(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    private AppInfo cachedInfo = null;

    public enum VersionFormat { NONE, SIMPLE, DEBUG }

    public AppInfo getInfo() {
        if (null != cachedInfo) return cachedInfo;

        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        String packageName = context.getPackageName();
        try {
            // AppInfo is created before the lookup, so a failed lookup throws it away in the catch
            // instead of caching a half-filled object.
            cachedInfo = new AppInfo();

            packageInfo = pm.getPackageInfo(packageName, 0);
            cachedInfo.versionCode = packageInfo.versionCode;
            cachedInfo.versionName = packageInfo.versionName;

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (null != appInfo) {
                // A label resource id of 0 means the manifest gives no label resource, so
                // PackageManager supplies the label instead.
                cachedInfo.name = (0 != appInfo.labelRes) ?
                        resources.getText(appInfo.labelRes) :
                        pm.getApplicationLabel(appInfo);
                // description stays null when the package declares no description resource.
                if (0 != appInfo.descriptionRes) {
                    cachedInfo.description = resources.getText(appInfo.descriptionRes);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            cachedInfo = null;
        }
        return cachedInfo;
    }

    /**
     * NONE and SIMPLE both take the else branch. Example: name Rx, versionName 1.2 and versionCode
     * 7 give "Rx v1.2 (7)" for DEBUG and "v1.2" otherwise. A missing name prints ? and a missing
     * versionName prints ?.?.
     */
    public String format(VersionFormat format) {
        String packageName = context.getPackageName();
        AppInfo info = getInfo();
        if (null == info) return String.format("%s (no info)", packageName);
        CharSequence name = (null == info.name) ? "?" : info.name;
        int versionCode = info.versionCode;
        CharSequence versionName = (null == info.versionName) ? "?.?" : info.versionName;

        if (format == VersionFormat.DEBUG) {
            return String.format("%s v%s (%d)", name, versionName, versionCode);
        } else {
            return String.format("v%s", versionName);
        }
    }

    public class AppInfo {
        public CharSequence name = null;
        /**
         * format only reads this after a successful lookup has set it, so -1 never reaches the
         * formatted string.
         */
        public int versionCode = -1;
        public CharSequence versionName = null;
        public CharSequence description = null;
    }
}
