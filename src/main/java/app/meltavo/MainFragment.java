/*
 * Shows the home menu as a grid of coloured cards: three columns in landscape, two in portrait.
 * onCreate fetches the shared settings and onCreateView builds the title and the empty grid. Each
 * onResume rebuilds the item list, so features toggled elsewhere appear or vanish. onMenuItemClick
 * routes a tapped card by its id, either replacing the fragment container with a back-stack entry
 * or starting another activity.
 */
package app.meltavo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.velderex.receiver.R;
import com.velderex.receiver.app.CustomTitleView;
import com.velderex.receiver.app.DMPDeviceBrowseActivity;
import com.velderex.receiver.app.SMBDeviceBrowseActivity;
import com.velderex.receiver.app.SettingActivity;
import com.velderex.receiver.app.VeldeRexAppImpl;
import com.velderex.receiver.app.YouTubeDialActivity;

import java.util.ArrayList;
import java.util.List;

import dial.DialServer;
import logging.Logger;
import menu.MenuItem;

public class MainFragment extends Fragment {

    /**
     * Sets the column count of the first grid; onConfigurationChanged applies the same
     * three-or-two rule to later orientation changes.
     */
    private int spanCount() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            return 3;
        else
            return 2;
    }

    /**
     * Item ids stored in each MenuItem and compared in onMenuItemClick; they only need to be
     * distinct.
     */
    private static final int MENU_PLAY = 1;
    private static final int MENU_DMP_CLIENT = 2;
    private static final int MENU_SMB_CLIENT = 3;
    private static final int MENU_YOUTUBE = 4;
    private static final int MENU_PREFERENCE = 5;
    private static final int MENU_HELP = 6;

    private CustomTitleView titleView;
    private RecyclerView recyclerView;
    private MenuAdapter adapter;
    private GridLayoutManager layoutManager;
    private VeldeRexAppConfig settings;

    /**
     * Start, Preferences and Help are always listed. The DMP, SMB and YouTube cards appear only
     * when the device configuration supports the feature and the user setting enables it. With all
     * three enabled the list holds six items, in the order of the id constants.
     */
    private void loadMenuItems() {
        List<MenuItem> menuItems = new ArrayList<>();

        MenuItem m = new MenuItem();
        {
            m.setId(MENU_PLAY);
            m.setTitle(getString(R.string.start));
            m.setIconResId(R.drawable.ic_start);
            m.setColor("#c51162");

            menuItems.add(m);
        }

        // settings is assigned in onCreate, which runs before onResume calls this method.
        if (OemDeviceConfig.isDmpSupported() && settings.isDmpEnabled()) {
            m = new MenuItem();
            m.setId(MENU_DMP_CLIENT);
            m.setTitle(getString(R.string.dlna_setting_dmp_summary));
            m.setIconResId(R.drawable.ic_dmp_client);
            m.setColor("#9c27b0");

            menuItems.add(m);
        }

        if (OemDeviceConfig.isSmbClientSupported() && settings.isSmbClientEnabled()) {
            m = new MenuItem();
            m.setId(MENU_SMB_CLIENT);
            m.setTitle(getString(R.string.dlna_setting_smb_summary));
            m.setIconResId(R.drawable.ic_samba_client);
            m.setColor("#cf4900");

            menuItems.add(m);
        }

        if (OemDeviceConfig.isCinemoodOrNotOem() && settings.isOpenDialEnabled()) {
            m = new MenuItem();
            m.setId(MENU_YOUTUBE);
            m.setTitle(getString(R.string.dlna_setting_dial_youtube_title));
            m.setIconResId(R.drawable.ic_youtube);
            m.setColor("#dd004e");

            menuItems.add(m);
        }

        m = new MenuItem();
        m.setId(MENU_PREFERENCE);
        m.setTitle(getString(R.string.preferences));
        m.setIconResId(R.drawable.ic_setting);
        m.setColor("#3f51b5");
        menuItems.add(m);

        m = new MenuItem();
        m.setId(MENU_HELP);
        m.setTitle(getString(R.string.dlna_setting_help_title));
        m.setIconResId(R.drawable.ic_help);
        m.setColor("#02639b");
        menuItems.add(m);

        // submitList diffs the new list against the shown one, so rebuilding on every resume only
        // changes cards that differ.
        adapter.submitList(menuItems);
    }

    /**
     * An inner class, so card clicks can reach the fragment's onMenuItemClick.
     */
    private class MenuAdapter extends ListAdapter<MenuItem, MenuViewHolder> {
        private final Context context;

        public MenuAdapter(Context context) {
            super(new DiffUtil.ItemCallback<MenuItem>() {
                @Override
                public boolean areContentsTheSame(MenuItem lhs, MenuItem rhs) {
                    // Contents always compare equal, so a card judged to be the same item is kept
                    // without being rebound.
                    return true;
                }

                @Override
                public boolean areItemsTheSame(MenuItem lhs, MenuItem rhs) {
                    // Items match only when both the title resource id and the title text agree.
                    if (lhs.getTitleId() != rhs.getTitleId())
                        return false;

                    return lhs.getTitle().equals(rhs.getTitle());
                }
            });

            this.context = context;
        }

        private void onItemClicked(MenuItem item, View view) {
            onMenuItemClick(item);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            MenuItem item = getItem(position);

            holder.icon.setImageResource(item.getIconResId());
            holder.title.setText(item.getDisplayTitle(context));
            holder.title.setBackgroundColor(item.getColor());

            // The listener captures the item bound now, so a recycled card routes clicks to
            // whatever it currently shows.
            holder.card.setOnClickListener(view -> onItemClicked(item, view));
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so layout attributes on the card layout's root element are
            // not applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, null);
            return new MenuViewHolder(view);
        }
    }

    private static class MenuViewHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final ImageView icon;
        private final TextView title;

        public MenuViewHolder(View itemView) {
            super(itemView);

            card = itemView;
            icon = itemView.findViewById(R.id.iconView);
            title = itemView.findViewById(R.id.titleView);
        }
    }

    /**
     * An id that matches no branch does nothing.
     */
    public void onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getId() == MENU_PLAY) {
            HomeFragment homeFragment = new HomeFragment();

            // Adding to the back stack lets Back return to this menu; the fragment's toString
            // serves as the entry name.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, homeFragment)
                    .addToBackStack(homeFragment.toString())
                    .commit();
        }
        else if (menuItem.getId() == MENU_DMP_CLIENT) {
            Intent intent = new Intent(getActivity(), DMPDeviceBrowseActivity.class);
            startActivity(intent);
        }
        else if (menuItem.getId() == MENU_SMB_CLIENT) {
            Intent intent = new Intent(getActivity(), SMBDeviceBrowseActivity.class);
            startActivity(intent);
        }
        else if (menuItem.getId() == MENU_YOUTUBE) {
            // If preparing or starting the activity fails, the error is logged and the tap is
            // ignored.
            try {
                // getAppLaunchData fills the two slots with the launch payload and the
                // additional-data URL; a slot left null is not passed as an extra.
                String[] data = new String[2];
                DialServer.getAppLaunchData("YouTube", data);

                Intent intent = new Intent(getActivity(), YouTubeDialActivity.class);
                if (data[0] != null)
                    intent.putExtra("YOUTUBE_DIAL_PAYLOAD", data[0]);
                if (data[1] != null)
                    intent.putExtra("YOUTUBE_DIAL_ADDITIONAL_DATA_URL", data[1]);

                startActivity(intent);
            }
            catch (Throwable e) {
                Logger.error("MainFragment", "", e);
            }
        }
        else if (menuItem.getId() == MENU_PREFERENCE) {
            Intent intent = new Intent(getActivity(), SettingActivity.class);
            startActivity(intent);
        }
        else if (menuItem.getId() == MENU_HELP) {
            AboutFragment aboutFragment = new AboutFragment();

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, aboutFragment)
                    .addToBackStack(aboutFragment.toString())
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and menu are refreshed on each resume, picking up settings changed while another
        // screen was shown.
        titleView.setTitle(settings.getDeviceName());
        loadMenuItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings come from the application singleton; onCreateView and onResume both need this
        // to have run first.
        this.settings = VeldeRexAppImpl.getInstance().getSettings();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Adjusts the existing layout manager in place. This callback only runs when the activity
        // handles configuration changes itself instead of being recreated.
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutManager.setSpanCount(3);
        else
            layoutManager.setSpanCount(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);

        titleView = view.findViewById(R.id.browse_title_group);
        titleView.setTitle(settings.getDeviceName());

        recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter starts empty; loadMenuItems fills it from onResume.
        adapter = new MenuAdapter(requireContext());
        layoutManager = new GridLayoutManager(requireContext(), spanCount());

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        return view;
    }
}
