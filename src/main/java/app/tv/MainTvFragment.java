/*
 * Builds the TV home screen as one row of menu tiles in a BrowseSupportFragment with headers
 * hidden, and routes tile clicks by tile id. onActivityCreated reads the app settings into
 * appConfig and builds the adapters once. onResume rereads the title and rebuilds the tile list
 * each time, so settings changed elsewhere show up on return. The ids assigned in loadMenuItems
 * are the same numbers MainItemClickListener branches on, so the two must change together.
 */
package app.tv;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.velderex.receiver.R;
import com.velderex.receiver.app.SMBDeviceBrowseActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.app.YouTubeDialActivity;
import com.velderex.receiver.app.tv.SettingsActivity;

import app.meltavo.AboutFragment;
import app.meltavo.HomeFragment;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import menu.MenuItem;
import menu.MenuItemDiffCallback;
import presenter.MenuItemPresenter;

import dial.DialServer;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainTvFragment extends BrowseSupportFragment {

    /**
     * Assigned in onActivityCreated and read in onResume and loadMenuItems. It depends on
     * onActivityCreated running before the first onResume.
     */
    private VeldeRexAppConfig appConfig;
    /**
     * Holds the tiles of the only ListRow. loadMenuItems replaces its contents on each resume.
     */
    private ArrayObjectAdapter tileAdapter;

    @Override
    public void onResume() {
        super.onResume();
        // Rereading the name here picks up a device name changed in settings.
        setTitle(appConfig.getDeviceName());
        loadMenuItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        appConfig = VeldeRexAppImpl.getInstance().getSettings();

        setupBrowseUi();
        setupRowAdapter();
        setupListeners();
    }

    private void setupBrowseUi() {
        setTitle(appConfig.getDeviceName());
        // Headers stay hidden, and the back transition is disabled so Back never brings up a
        // header panel.
        setHeadersState(HEADERS_HIDDEN);
        setHeadersTransitionOnBackEnabled(false);
    }

    private void setupRowAdapter() {
        final MenuItemPresenter presenter = new MenuItemPresenter(getActivity());
        tileAdapter = new ArrayObjectAdapter(presenter);
        // A single ListRow wraps tileAdapter, so loadMenuItems can update the tiles in place.
        final ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        rowsAdapter.add(new ListRow(tileAdapter));
        setAdapter(rowsAdapter);
    }

    private void setupListeners() {
        setOnItemViewClickedListener(new MainItemClickListener());
        setOnItemViewSelectedListener(new NoOpItemListener());
    }

    /**
     * The order is fixed: Start, then up to three optional tiles, then Settings and Help. Each
     * optional tile needs both device support and its enabled setting. For example, if only the
     * SMB client passes both checks, the ids are 1, 3, 5 and 6.
     */
    private void loadMenuItems() {
        final List<MenuItem> items = new ArrayList<>();

        MenuItem menu = new MenuItem();
        menu.setId(1);
        menu.setTitle(getString(R.string.start));
        menu.setIconResId(R.drawable.ic_start);
        menu.setColor("#c51162"); // Pink
        items.add(menu);

        if (OemDeviceConfig.isDmpSupported() && appConfig.isDmpEnabled()) {
            menu = new MenuItem();
            menu.setId(2);
            menu.setTitle(getString(R.string.dlna_setting_dmp_summary));
            menu.setIconResId(R.drawable.ic_dmp_client);
            menu.setColor("#9c27b0"); // Purple
            items.add(menu);
        }
        if (OemDeviceConfig.isSmbClientSupported() && appConfig.isSmbClientEnabled()) {
            menu = new MenuItem();
            menu.setId(3);
            menu.setTitle(getString(R.string.dlna_setting_smb_summary));
            menu.setIconResId(R.drawable.ic_samba_client);
            menu.setColor("#cf4900"); // Deep Orange
            items.add(menu);
        }
        if (OemDeviceConfig.isCinemoodOrNotOem() && appConfig.isOpenDialEnabled()) {
            menu = new MenuItem();
            menu.setId(4);
            menu.setTitle(getString(R.string.dlna_setting_dial_youtube_title));
            menu.setIconResId(R.drawable.ic_youtube);
            menu.setColor("#dd004e"); // Red
            items.add(menu);
        }

        menu = new MenuItem();
        menu.setId(5);
        menu.setTitle(getString(R.string.preferences));
        menu.setIconResId(R.drawable.ic_setting);
        menu.setColor("#3f51b5"); // Indigo
        items.add(menu);

        menu = new MenuItem();
        menu.setId(6);
        menu.setTitle(getString(R.string.dlna_setting_help_title));
        menu.setIconResId(R.drawable.ic_help);
        menu.setColor("#02639b"); // Blue
        items.add(menu);

        // MenuItemDiffCallback compares the old and new lists, so tiles update in place rather
        // than the whole row being rebuilt on every resume.
        tileAdapter.setItems(items, new MenuItemDiffCallback());
    }

    /**
     * Registered only to fill the selection listener slot. Selections have no effect.
     */
    private final class NoOpItemListener implements OnItemViewSelectedListener {

        @Override
        public void onItemSelected(Presenter.ViewHolder viewHolder, Object o, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // do nothing
        }
    }

    private final class MainItemClickListener implements OnItemViewClickedListener {

        @Override
        public void onItemClicked(Presenter.ViewHolder viewHolder,
                                  Object item,
                                  RowPresenter.ViewHolder rowViewHolder,
                                  Row row) {
            // Assumes the row holds only MenuItem objects.
            final MenuItem menuItem = (MenuItem) item;

            // Only ids 1, 2 and 6 set a fragment. The other branches start an activity or stop,
            // and return before the transaction.
            Fragment nextFragment = null;
            if (menuItem.getId() == 5) { // Settings
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                return;
            } else if (menuItem.getId() == 1) { // Start
                nextFragment = new HomeFragment();
            } else if (menuItem.getId() == 2) { // Dlna Media Player
                nextFragment = new DmpDeviceBrowseFragment();
            } else if (menuItem.getId() == 3) { // SMB Browser
                Intent intent = new Intent(getActivity(), SMBDeviceBrowseActivity.class);
                startActivity(intent);
                return;
            } else if (menuItem.getId() == 4) { // Dial YouTube
                // Any failure while gathering launch data or starting the activity is logged, and
                // no activity opens.
                try {
                    // Two slots filled by getAppLaunchData; a slot left null just omits its extra.
                    final String[] dialData = new String[2];
                    DialServer.getAppLaunchData("YouTube", dialData);

                    Intent intent = new Intent(getActivity(), YouTubeDialActivity.class);
                    if (dialData[0] != null) {
                        // add payload argument
                        intent.putExtra("YOUTUBE_DIAL_PAYLOAD", dialData[0]);
                    }
                    if (dialData[1] != null) {
                        // add additional data url argument
                        intent.putExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL", dialData[1]);
                    }

                    startActivity(intent);
                } catch (Throwable t) {
                    Logger.debug("MainTvFragment", "", t);
                }
                return;
            } else if (menuItem.getId() == 6) { // Help
                nextFragment = new AboutFragment();
            } else {
                // Unknown ids are ignored.
                return;
            }

            // Replacing the container and adding the change to the back stack lets Back return to
            // this menu. The back stack entry is named with the fragment's toString.
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, nextFragment)
                    .addToBackStack(nextFragment.toString())
                    .commit();
        }
    }
}
