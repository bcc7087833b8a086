/*
 * Shows a dialog that lists the activities able to open an http video/mp4 URI and reports the
 * user's choice through a Listener. show builds an AlertDialog around a PlayerAdapter. The adapter
 * runs the PackageManager query once in its constructor and draws each match as an icon-and-label
 * row. Choosing a row passes that row's ResolveInfo to onPlayerSelected, while the cancel button
 * and a dialog cancel both call onDismiss.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velderex.receiver.R;

import java.util.List;

public class PlayerChooserDialog {
    public interface Listener {
        void onPlayerSelected(ResolveInfo resolverInfo);
        void onDismiss();
    }

    public static void show(Context context, final Listener listener) {
        // Uses the fourth entry of the playback-player string array as the title; an array with
        // fewer than four entries throws ArrayIndexOutOfBoundsException here.
        String txtTitle = context.getResources().getStringArray(R.array.dlna_setting_playback_player_array)[3];

        final PlayerAdapter adapter = new PlayerAdapter(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(txtTitle)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Covers cancels by the back key or a touch outside the dialog, which do not
                    // go through the negative button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onDismiss();
                    }
                })
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row position, and getItem maps it straight to the same
                        // index in the query result.
                        ResolveInfo selected = (ResolveInfo)adapter.getItem(which);
                        listener.onPlayerSelected(selected);
                    }
                });

        builder.create().show();
    }

    private static class PlayerAdapter extends BaseAdapter {

        private Context context;
        private PackageManager packageManager;
        private List<ResolveInfo> apps;

        /**
         * The list is fixed when the dialog is built, so an app installed while the dialog is open
         * does not appear. With no matches the list is empty and only the title and cancel button
         * show.
         */
        PlayerAdapter(Context context) {
            this.context = context;
            this.packageManager = context.getPackageManager();

            Intent videoIntent = new Intent();
            videoIntent.setAction(Intent.ACTION_VIEW);
            // The MIME type and http scheme together decide which activities match the query.
            videoIntent.setDataAndType(Uri.parse("http://127.0.0.1/t.mp4"), "video/mp4");
            this.apps = packageManager.queryIntentActivities(videoIntent, 0);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one. Inflating with a null parent ignores
            // the row layout's root layout parameters.
            if (convertView == null) {
                convertView = LayoutInflater
                        .from(context)
                        .inflate(R.layout.style_dlna_device_row, null);
            }

            ImageView iconView = convertView.findViewById(R.id.icon);
            TextView textView = convertView.findViewById(R.id.text1);

            ResolveInfo info = (ResolveInfo)getItem(position);
            // The label and icon are loaded on every getView call and are not cached.
            String title = info.loadLabel(packageManager).toString();
            Drawable icon = info.loadIcon(packageManager);

            textView.setText(title);
            iconView.setImageDrawable(icon);

            return convertView;
        }
    }
}
