/*
 * Runs an update check off the main thread and acts on the result back on it. show first asks the
 * config whether a check is due, then fetches the channel text, parses it into an UpdateInfo and
 * stores the check time. onPostExecute compares the remote version code with the installed one and
 * either opens an offer dialog or, when tips are on, shows a short toast. Any failure in fetching
 * or parsing ends as a null result rather than an exception.
 */
package app.chooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velderex.receiver.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import logging.Logger;
import resources.ResourceKeys;

/**
 * Checks the update channel in the background and offers a newer version when there is one.
 */
public class ChooserDialog {

    private final Context context;

    public ChooserDialog(Context context) {
        // Holds the application context, so the preference and package lookups made from the
        // background task do not depend on the calling Activity.
        this.context = context.getApplicationContext();
    }

    public void show(final Activity activity, final UpdateConfig cfg) {
        if (!cfg.shouldCheck()) return;
        new AsyncTask<Void, Void, UpdateInfo>() {
            @Override
            protected UpdateInfo doInBackground(Void... params) {
                try {
                    UpdateInfo info = new UpdateInfoParser().parse(fetch(cfg.getChannel()));
                    // The check time is stored only after parse succeeded; a failed fetch or parse
                    // throws past this line, so the record keeps the last good check.
                    context.getSharedPreferences(context.getString(ResourceKeys.preferencesName), Context.MODE_PRIVATE)
                            .edit().putLong(context.getString(ResourceKeys.checkRecordKey), System.currentTimeMillis())
                            .apply();
                    return info;
                } catch (Exception e) {
                    Logger.warn("ChooserDialog", "update check failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UpdateInfo info) {
                // The task can outlive the screen that started it; a finishing Activity gets
                // neither a dialog nor a toast.
                if (activity.isFinishing()) return;
                if (info != null && isNewer(info)) {
                    offer(activity, info);
                } else if (cfg.isShowTips()) {
                    Toast.makeText(activity, info == null ? R.string.update_failed : R.string.update_latest,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // The stream is read to its end into memory and decoded as UTF-8; try-with-resources
        // closes it before finally drops the connection.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private boolean isNewer(UpdateInfo info) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // Example: installed versionCode 42 and channel value " 43" trims to 43, so the offer
            // is shown; a null or non-numeric value throws and counts as not newer.
            return Long.parseLong(info.getVersionCode().trim()) > installed;
        } catch (Exception e) {
            return false;
        }
    }

    private static void offer(final Activity activity, final UpdateInfo info) {
        String tips = null;
        Map<String, String> allTips = info.getUpdateTips();
        if (allTips != null && !allTips.isEmpty()) {
            // Tips are keyed by language code such as "de"; with no match the first value in the
            // map's iteration order is used, and with no tips at all the dialog has no message.
            tips = allTips.get(Locale.getDefault().getLanguage());
            if (tips == null) tips = allTips.values().iterator().next();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(info.getAppName() + " " + info.getVersionName())
                .setMessage(tips)
                .setCancelable(!info.isForceUpdate())
                .setPositiveButton(R.string.update, (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getApkUrl()))));
        if (!info.isForceUpdate()) builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
