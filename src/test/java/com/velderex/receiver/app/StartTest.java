package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.velderex.receiver.R;
import com.velderex.receiver.app.tv.MainTvActivity;

import menu.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start as the host does it: the launcher activity, the home screen it picks, and the receiver
 * service that the home screen starts. Run alone, it prints what the screen shows and which
 * protocol servers answer on this machine (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Every tile: the store enables DMP, SMB and DIAL by default, and this build's gates allow them. */
    private static final List<String> HOME_TILES = Arrays.asList("Start", "Media servers", "Network shares",
            "YouTube", "Settings", "Help");

    /**
     * The Robolectric application used by setUp and the helpers; its shadow records the activity
     * and service intents that the code under test starts.
     */
    private Application app;
    /**
     * Assigned only once runService has started the service, so tearDown knows whether there is
     * anything to destroy.
     */
    private ServiceController<MeltaVoService> service;

    @Before
    public void setUp() {
        // Set before any activity or service is built, so the start path can already read it.
        System.setProperty("upnp.bind", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the start path finds these permissions already held.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO");
    }

    @After
    public void tearDown() throws Exception {
        // destroy runs only when a test got as far as starting the service.
        if (service != null) service.destroy();
        // The stops run in turn on the receiver thread; closing mDNS takes some seconds.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && (answers(3500) || answers(3600)); ) {
            // The loop polls every 200 ms for at most 30 s. A port left open would make the next
            // test fail its check in runService that neither port answers yet.
            Thread.sleep(200);
        }
        System.clearProperty("upnp.bind");
    }

    @Test
    public void phoneStartShowsTilesAndStartsTheService() throws Exception {
        // start returns the activity that the splash screen chose; with default qualifiers it must
        // be MainActivity.
        Activity home = start(MainActivity.class);
        // Titles are read from the visible TextViews in view-tree order, so a reordered, missing
        // or hidden tile fails the equality.
        assertEquals(HOME_TILES, texts(home.findViewById(R.id.recycler_view)));
        runService();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartShowsTheLeanbackTiles() throws Exception {
        // With the television qualifier the splash screen must route to MainTvActivity instead.
        FragmentActivity home = (FragmentActivity) start(MainTvActivity.class);
        BrowseSupportFragment browse =
                (BrowseSupportFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The first row of the browse adapter holds the tiles; each element is a MenuItem whose
        // title is compared, in order, with the phone list.
        ObjectAdapter tiles = ((ListRow) browse.getAdapter().get(0)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) titles.add(((MenuItem) tiles.get(i)).getTitle());
        System.out.println("TV tiles: " + titles);
        assertEquals(HOME_TILES, titles);
        runService();
    }

    /**
     * Builds SplashActivity, reads the one activity intent it started and asserts its target
     * class, then builds that target with the same intent so its extras arrive. Idling the main
     * looper lets posted work such as fragment transactions finish before the screen texts are
     * printed.
     */
    private Activity start(Class<? extends Activity> expected) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen " + expected.getSimpleName() + ": " + texts(home.getWindow().getDecorView()));
        return home;
    }

    /**
     * Takes the service intent queued during start and checks that it targets MeltaVoService. It
     * also checks that nothing already answers on either port, then creates the service and starts
     * it with startId 1.
     */
    private void runService() throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MeltaVoService.class.getName(), service.getComponent().getClassName());
        assertEquals(false, answers(3500) || answers(3600));
        this.service = Robolectric.buildService(MeltaVoService.class, service).create().startCommand(0, 1);
        List<String> up = new ArrayList<>();
        // Each pass idles the main looper so the service's main-thread work can run, and it
        // rebuilds the list from scratch. The loop ends when both ports answer or 30 s pass; in
        // the second case the size check below fails after the partial list is printed.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && up.size() < 2; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            up.clear();
            if (answers(3500)) up.add("DLNA renderer (3500)");
            if (answers(3600)) up.add("DIAL (3600)");
        }
        System.out.println("Servers up on 127.0.0.1: " + up);
        assertEquals(2, up.size());
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Collects the non-empty texts of visible TextViews depth-first, a parent before its children
     * and children in index order. Only each view's own visibility is checked, so a visible
     * TextView inside a hidden parent is still collected.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
