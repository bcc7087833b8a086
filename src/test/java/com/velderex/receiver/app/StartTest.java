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

import com.velderex.receiver.R;
import com.velderex.receiver.app.tv.MainTvActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private Application app;

    @Before
    public void setUp() {
        System.setProperty("upnp.bind", "127.0.0.1");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO");
    }

    @After
    public void tearDown() {
        System.clearProperty("upnp.bind");
    }

    @Test
    public void phoneStartShowsTilesAndStartsTheService() throws Exception {
        Activity home = start(MainActivity.class);
        assertEquals(Arrays.asList("Start", app.getString(R.string.dlna_setting_dmp_summary),
                app.getString(R.string.dlna_setting_smb_summary),
                app.getString(R.string.dlna_setting_dial_youtube_title), app.getString(R.string.preferences),
                app.getString(R.string.dlna_setting_help_title)), texts(home.findViewById(R.id.recycler_view)));
        runService();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvStartOpensTheLeanbackHome() throws Exception {
        start(MainTvActivity.class);
        runService();
    }

    private Activity start(Class<? extends Activity> expected) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen " + expected.getSimpleName() + ": " + texts(home.getWindow().getDecorView()));
        return home;
    }

    private void runService() throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MeltaVoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(MeltaVoService.class, service).create().startCommand(0, 1);
        List<String> up = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && up.size() < 2; ) {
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
