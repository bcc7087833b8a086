/*
 * Exercises SettingActivity and AdvancedSettingActivity the way a user does: clicking preferences,
 * typing into their dialogs and tapping buttons. After each interaction it reads back what
 * VeldeRexAppConfig stored and what the affected server now shows. pick, type and settle run the
 * dialogs on Robolectric's main looper, while await polls a condition for services that do their
 * work on the receiver's own thread. Tests that start AirPlay stop it themselves; tearDown stops
 * the renderer and clears the loopback bind property.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.velderex.receiver.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import airplay.AirPlayServer;
import fi.iki.elonen.NanoHTTPD;
import app.meltavo.VeldeRexAppConfig;
import media.dlna.MediaRendererService;

/** The phone settings and advanced screens, through their preference widgets and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private VeldeRexAppImpl app;
    /**
     * Read back after each interaction to see what the screens stored.
     */
    private VeldeRexAppConfig settings;

    @Before
    public void setUp() {
        System.setProperty("upnp.bind", "127.0.0.1");
        app = (VeldeRexAppImpl) RuntimeEnvironment.getApplication();
        settings = app.getSettings();
    }

    @After
    public void tearDown() {
        MediaRendererService.stop();
        System.clearProperty("upnp.bind");
    }

    @Test
    public void airPlayToggleStopsAndStartsTheServer() throws Exception {
        app.getMeltaVoThread().requestStartAirplay();
        // airPlayPort reads 7000 while the server runs and 0 once it has stopped.
        await(() -> airPlayPort() == 7000);
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);
        Preference airPlay = screen.findPreference("airplay_setting_enable");

        // The first click turns AirPlay off and the second turns it back on. Each state is checked
        // both in the settings and on the live port.
        airPlay.performClick(screen.getPreferenceScreen());
        assertFalse(settings.isAirPlayEnabled());
        await(() -> airPlayPort() == 0);
        airPlay.performClick(screen.getPreferenceScreen());
        assertTrue(((CheckBoxPreference) airPlay).isChecked() && settings.isAirPlayEnabled());
        await(() -> airPlayPort() == 7000);
        // tearDown stops only the renderer, so AirPlay is stopped here.
        app.getMeltaVoThread().requestStopAirplay();
    }

    @Test
    public void renamingSetsEveryNameAndRestartsTheRenderer() throws Exception {
        settings.setAirPlayEnabled(false);
        settings.setAirTunesEnabled(false);
        settings.setChromecastEnabled(false);
        settings.setOpenDialEnabled(false);
        // Restarts the renderer so its description is built afresh, then waits for the current
        // device name to appear in it.
        MediaRendererService.stop();
        app.getMeltaVoThread().requestStartMediaRenderer();
        String description = "http://127.0.0.1:3500/dev/" + settings.getRendererUdn() + "/desc";
        await(() -> fetch(description).contains("<friendlyName>" + settings.getDeviceName() + "<"));
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);

        EditTextPreference name = type(screen, "dlna_device_name", "Den");
        // A single typed name is written to the checkbox text and to all four stored names.
        assertEquals(Arrays.asList("Den", "Den", "Den", "Den", "Den"), Arrays.asList(name.getText(),
                settings.getDeviceName(), settings.getRendererFriendlyName(),
                settings.getChromecastFriendlyName(), settings.getOpenDialFriendlyName()));
        // Seeing the new friendlyName in the served description shows the renderer restarted with
        // it.
        await(() -> fetch(description).contains("<friendlyName>Den<"));
    }

    @Test
    public void securityModeOneClearsThePasswordAndDisablesItsRow() {
        settings.setAirPlayEnabled(false);
        settings.setAirTunesEnabled(false);
        // With mode 2 and a stored password, the password row starts out enabled.
        settings.setSecMode(2);
        settings.setPassword("secret");
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);
        Preference password = screen.findPreference("airplay_setting_password");
        assertTrue(password.isEnabled());

        // Choosing index 1 stores mode 1, empties the password and disables its row.
        pick(screen, "airplay_setting_sec_mode", 1);
        assertEquals(1, settings.getSecMode());
        assertEquals("", settings.getPassword());
        assertFalse(password.isEnabled());
    }

    @Test
    public void outOfRangeCustomResolutionKeepsThePreviousChoice() {
        // Resolution 1 is the choice shown as "1280x720"; the test checks it survives a rejected
        // custom entry.
        settings.setResolution(1);
        AdvancedSettingActivity screen = Robolectric.setupActivity(AdvancedSettingActivity.class);
        // Index 9 opens the custom-size dialog; a width of 100 is entered and confirmed.
        ListPreference resolution = pick(screen, "airmirror_setting_resolution_v3", 9);
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.editTextWidth)).setText("100");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, settings.getResolution());
        assertEquals("1", resolution.getValue());
        assertEquals("1280x720", resolution.getSummary());
    }

    @Test
    public void dismissingTheChooserKeepsTheExternalPlayerChosenBefore() {
        settings.setPlaybackPlayer(3);
        settings.setExternalPlayerCm("com.example.player/com.example.player.Main");
        settings.setExternalPlayerName("Player");
        AdvancedSettingActivity screen = Robolectric.setupActivity(AdvancedSettingActivity.class);
        // Choosing index 3 again opens the app chooser, which is then cancelled. The previous
        // external player and its name must stay stored.
        pick(screen, "dlna_setting_playback_player", 3);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        settle();

        assertEquals(3, settings.getPlaybackPlayer());
        assertEquals("com.example.player/com.example.player.Main", settings.getExternalPlayerCm());
        assertEquals("Player", settings.getExternalPlayerName());
    }

    @Test
    public void numberFieldsKeepTheirValueWhenTheTextDoesNotParse() {
        AdvancedSettingActivity screen = Robolectric.setupActivity(AdvancedSettingActivity.class);
        // Each field first gets a valid number and then text that does not parse; the stored
        // numbers and the latency summary keep the valid value.
        EditTextPreference latency = type(screen, "airtunes_setting_audio_latency", "200");
        type(screen, "airtunes_setting_audio_latency", "abc");
        type(screen, "meltavo_horizontal_overscan_v3", "12");
        type(screen, "meltavo_horizontal_overscan_v3", "x");

        assertEquals(200, settings.getAudioLatency());
        assertEquals(12, settings.getHorizontalOverscan());
        assertEquals("200 (ms)", latency.getSummary());
        // A freshly opened screen shows "200", so the preference text was kept too, not just the
        // setting.
        AdvancedSettingActivity reopened = Robolectric.setupActivity(AdvancedSettingActivity.class);
        assertEquals("200", ((EditTextPreference) reopened.findPreference("airtunes_setting_audio_latency")).getText());
    }

    @Test
    public void advancedScreenOffersANewerVersionFromTheChannel() throws Exception {
        // Serves the same update document for any path; the screen builds its dialog title from
        // appName and versionName, giving "Receiver 4.2".
        NanoHTTPD channel = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse("<root><updateInfo><appName>Receiver</appName><versionCode>42"
                        + "</versionCode><versionName>4.2</versionName><apkUrl>http://127.0.0.1/r.apk</apkUrl>"
                        + "</updateInfo></root>");
            }
        };
        channel.start();
        // The advanced screen's update check is pointed at this local server for the length of the
        // test.
        System.setProperty("update.channel", "http://127.0.0.1:" + channel.getListeningPort() + "/updateinfo.xml");
        try {
            Robolectric.setupActivity(AdvancedSettingActivity.class);
            await(() -> {
                // settle runs inside the polled condition so the dialog, once posted, gets shown.
                settle();
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            });
            assertEquals("Receiver 4.2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            // Cleared in finally so no other test reaches a server that has already stopped.
            System.clearProperty("update.channel");
            channel.stop();
        }
    }

    /** Opens the list's dialog and taps entry index, as the user does. */
    private static ListPreference pick(PreferenceActivity screen, String key, int index) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        list.performClick(screen.getPreferenceScreen());
        // The list dialog must be laid out before its row can be tapped; the index serves as both
        // position and id.
        settle();
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, index, index);
        settle();
        return list;
    }

    /** Opens the field's dialog, types text and taps OK, as the user does. */
    private static EditTextPreference type(PreferenceActivity screen, String key, String text) {
        EditTextPreference field = (EditTextPreference) screen.findPreference(key);
        field.performClick(screen.getPreferenceScreen());
        // Tapping the positive button stores the text, and settle lets the change listener's
        // posted work run.
        field.getEditText().setText(text);
        ((AlertDialog) field.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return field;
    }

    /** Lets shown dialogs lay out and run what they posted. */
    private static void settle() {
        // Advancing the clock by 100 ms also runs delayed posts, not just the ones due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static int airPlayPort() {
        int[] ports = new int[2];
        AirPlayServer.getPorts(ports);
        // getPorts fills the array; index 1 holds the port checked against 7000, with 0 when the
        // server is down.
        return ports[1];
    }

    private static String fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole stream one token. Any failure, including an
            // empty body, returns "" so await keeps polling.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    /** The receiver thread does its work on its own looper: wait up to 10 s for the outcome. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The deadline is 30000 ms after the first call. Each round checks the condition first,
        // fails with "timed out" once past the deadline, and otherwise sleeps 100 ms.
        for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
