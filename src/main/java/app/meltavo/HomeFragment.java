/*
 * Shows the home screen, titled with the configured device name. Settings come from the
 * application singleton in onCreate, which runs before onCreateView reads them, so the title shows
 * the name as it was when the view was created.
 */
package app.meltavo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velderex.receiver.R;
import com.velderex.receiver.app.CustomTitleView;
import com.velderex.receiver.app.VeldeRexAppImpl;

public class HomeFragment extends Fragment {
    private CustomTitleView titleView;
    private VeldeRexAppConfig settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = VeldeRexAppImpl.getInstance().getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, parent, false);
        this.titleView = view.findViewById(R.id.browse_title_group);
        this.titleView.setTitle(this.settings.getDeviceName());
        return view;
    }
}
