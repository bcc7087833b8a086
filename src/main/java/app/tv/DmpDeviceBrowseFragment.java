/*
 * Shows the DLNA devices listed by DlnaDeviceRegistry as a four-column grid of tiles, and opens
 * ContentBrowseActivity for a clicked device. For an offline device, a confirmation dialog can
 * start a wake-up cycle: a progress dialog is shown and wakeupPoller runs on the fragment's
 * handler, sending a wake request every 3 seconds until the device reports online or the attempt
 * limit passes. The click listener, the poller, the dismiss listener and onDestroy share
 * pendingDevice, wakeupDialog and wakeupAttempts. A non-null wakeupDialog marks a wake-up in
 * progress and blocks starting another.
 */
package app.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;

import com.velderex.receiver.R;
import com.velderex.receiver.app.ContentBrowseActivity;

import menu.MenuItem;
import presenter.MenuItemPresenter;

import logging.Logger;

import media.dlna.DlnaDevice;
import media.dlna.DlnaDeviceRegistry;

public class DmpDeviceBrowseFragment extends VerticalGridSupportFragment {

    private static final String TAG = "DMPDeviceBrowseFragment";

    /**
     * wakeupPoller increments the count before it checks, and gives up only once the count exceeds
     * this limit. So a device is checked up to 11 times, with 10 wake requests and 10 delays of
     * 3000 ms between checks, about 30 seconds in all.
     */
    private static final int MAX_WAKEUP_ATTEMPTS = 10;
    private static final int WAKEUP_POLL_DELAY_MS = 3000;

    /**
     * Handler() binds to the Looper of the thread that creates the fragment. Both loadDevices and
     * wakeupPoller run there, so one removeCallbacksAndMessages(null) call clears both.
     */
    private final Handler handler = new Handler();
    private ArrayObjectAdapter rowsAdapter;

    private DlnaDevice pendingDevice;
    private ProgressDialog wakeupDialog;
    private int wakeupAttempts;

    private final Runnable wakeupPoller = new Runnable() {
        @Override
        public void run() {
            try {
                // The fields are cleared below, so a local copy keeps the device available for the
                // intent or the failure dialog.
                final DlnaDevice targetDevice = pendingDevice;
                // The dismiss listener and onDestroy null these fields, so a cancelled wake-up
                // returns here without reposting, which ends the loop.
                if (wakeupDialog == null || targetDevice == null) return;

                wakeupAttempts++;

                // The online check comes before the limit check, so a device that answers on the
                // final eleventh check still opens.
                if (targetDevice.isOnline()) {
                    // Device woke up - navigate to its content
                    wakeupAttempts = 0;
                    // Dismissing the dialog also reaches the dismiss listener set in
                    // onItemClicked, which removes queued handler callbacks and clears the same
                    // fields.
                    wakeupDialog.dismiss();
                    wakeupDialog = null;
                    pendingDevice = null;

                    final Intent browseIntent = new Intent(getActivity(), ContentBrowseActivity.class);
                    // This mode and UUID pair is the same one the click listener sends for a
                    // device that is already online.
                    browseIntent.putExtra("BROWSE_MODE", 1);
                    browseIntent.putExtra("BROWSE_PATH", targetDevice.getUuid());
                    startActivity(browseIntent);
                    return;
                }

                if (wakeupAttempts > MAX_WAKEUP_ATTEMPTS) {
                    // Timed out - give up
                    wakeupAttempts = 0;
                    wakeupDialog.dismiss();
                    wakeupDialog = null;
                    pendingDevice = null;

                    new AlertDialog.Builder(getActivity())
                            .setTitle(targetDevice.getName())
                            .setMessage(R.string.dlna_dms_wakeup_failed_message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            })
                            .create()
                            .show();
                    return;
                }

                // Ask the device to wake up again and keep polling
                DlnaDeviceRegistry.wakeUp(targetDevice.getMacAddress());
                // Each run schedules at most one next run, so only one poll chain exists per
                // wake-up.
                handler.postDelayed(wakeupPoller, WAKEUP_POLL_DELAY_MS);
            } catch (Throwable t) {
                // An exception is only logged, and the rest of the run, including the repost, is
                // skipped.
                Logger.debug(TAG, "", t);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.dlna_setting_dmp_summary));

        setupRows();
        setupClickListener();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the delayed loadDevices call and any queued wakeupPoller, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (wakeupDialog != null) {
            wakeupDialog.dismiss();
            wakeupDialog = null;
        }
        pendingDevice = null;
    }

    private void setupRows() {
        final VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM);
        gridPresenter.setNumberOfColumns(4);
        setGridPresenter(gridPresenter);

        final MenuItemPresenter menuItemPresenter = new MenuItemPresenter(getActivity());
        rowsAdapter = new ArrayObjectAdapter(menuItemPresenter);
        setAdapter(rowsAdapter);

        // The entrance animation is held until loadDevices calls startEntranceTransition, after
        // the tiles have been added.
        prepareEntranceTransition();

        // Give the device registry a moment before listing its devices
        handler.postDelayed(this::loadDevices, 500);
    }

    private void setupClickListener() {
        setOnItemViewClickedListener(new DeviceClickListener());
    }

    private void loadDevices() {
        addDeviceRows();
        startEntranceTransition();
    }

    private void addDeviceRows() {
        // Devices are added only in this single delayed pass. The grid is not refreshed later
        // while the fragment stays open.
        for (DlnaDevice device : DlnaDeviceRegistry.getDevices()) {
            MenuItem item = new MenuItem(device);
            rowsAdapter.add(item);
        }
    }

    private final class DeviceClickListener implements androidx.leanback.widget.OnItemViewClickedListener {

        @Override
        public void onItemClicked(androidx.leanback.widget.Presenter.ViewHolder viewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder,
                                  Row row) {
            try {
                // The cast holds because addDeviceRows puts only MenuItem objects into
                // rowsAdapter.
                final MenuItem menuItem = (MenuItem) item;
                final DlnaDevice device = menuItem.getDevice();
                final Activity activity = getActivity();

                if (device.isOnline()) {
                    final Intent intent = new Intent(activity, ContentBrowseActivity.class);
                    intent.putExtra("BROWSE_MODE", 1);
                    intent.putExtra("BROWSE_PATH", device.getUuid());
                    startActivity(intent);
                } else {
                    // Device is asleep - prompt user to wake it
                    if (wakeupDialog != null) return;

                    new AlertDialog.Builder(activity)
                            .setTitle(device.getName())
                            .setMessage(R.string.dlna_dms_wakeup_confirm_message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // Resetting the count gives each new wake-up the full set of
                                // attempts.
                                wakeupAttempts = 0;
                                pendingDevice = device;

                                wakeupDialog = new ProgressDialog(activity);
                                wakeupDialog.setTitle(device.getName());
                                wakeupDialog.setMessage(getString(R.string.dlna_dms_wakeup_message));
                                wakeupDialog.setIndeterminate(true);
                                wakeupDialog.setCancelable(true);
                                // Both the Cancel button and Back (the dialog is cancelable) end
                                // in a dismiss, so both reach the dismiss listener below.
                                wakeupDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
                                        (d, w) -> d.dismiss());
                                // Removing all callbacks stops the poll chain. It also drops a
                                // loadDevices post that is still pending. Clearing pendingDevice
                                // makes any poll that is already queued return early.
                                wakeupDialog.setOnDismissListener(d -> {
                                    handler.removeCallbacksAndMessages(null);
                                    if (wakeupDialog != null) {
                                        wakeupDialog.dismiss();
                                        wakeupDialog = null;
                                    }
                                    pendingDevice = null;
                                });
                                wakeupDialog.show();

                                // Start polling right away
                                handler.post(wakeupPoller);
                            })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            })
                            .create()
                            .show();
                }

            } catch (Throwable t) {
                Logger.debug(TAG, "", t);
            }
        }
    }
}
