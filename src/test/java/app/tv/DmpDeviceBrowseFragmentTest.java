/*
 * On a television configuration, checks that DmpDeviceBrowseFragment placed in MainTvActivity
 * shows a server remembered in the "dlna_devices" preferences with the offline icon, and that
 * clicking its tile asks whether to wake it. The registry is started before the activity is built
 * and is stopped after the test, when the bind property is also cleared.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.velderex.receiver.R;
import com.velderex.receiver.app.tv.MainTvActivity;

import java.time.Duration;

import media.dlna.DlnaDeviceRegistry;
import menu.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class DmpDeviceBrowseFragmentTest {

    @After
    public void tearDown() {
        DlnaDeviceRegistry.stop();
        System.clearProperty("upnp.bind");
    }

    @Test
    public void gridShowsRememberedServerAndOffersToWakeIt() {
        // Set before the registry starts, so UPnP binds to loopback only.
        System.setProperty("upnp.bind", "127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        // The stored entry holds a name, a MAC address and a third field on separate lines; no
        // server answers for it, so it is listed as offline.
        app.getSharedPreferences("dlna_devices", 0).edit().putString("tv-nas", "Attic\n00:11:22:33:44:55\nnull").commit();
        DlnaDeviceRegistry.start(app);
        FragmentActivity home = Robolectric.buildActivity(MainTvActivity.class).setup().get();
        DmpDeviceBrowseFragment grid = new DmpDeviceBrowseFragment();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, grid).commitNow();
        // Idling one simulated second lets the fragment fill its adapter from the registry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        MenuItem tile = null;
        // Keeps the last adapter item titled Attic.
        for (int i = 0; i < grid.getAdapter().size(); i++) {
            MenuItem item = (MenuItem) grid.getAdapter().get(i);
            tile = "Attic".equals(item.getTitle()) ? item : tile;
        }
        assertEquals(R.drawable.ic_source_offline, tile.getIconResId());
        // Clicking an offline server opens a confirmation dialog instead of browsing it.
        grid.getOnItemViewClickedListener().onItemClicked(null, tile, null, null);
        assertEquals(app.getString(R.string.dlna_dms_wakeup_confirm_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
