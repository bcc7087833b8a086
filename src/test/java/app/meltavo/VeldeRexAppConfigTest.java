/*
 * Checks that VeldeRexAppConfig reads and writes the same persisted values that the androidx
 * preference widgets of the settings screens use, that generated ids stay stable, that trial
 * restrictions hold until a licence is recorded, and how resolution indexes map to sizes. Several
 * tests build fresh config objects over the same Robolectric application, so they rely on every
 * value being persisted rather than held in the instance.
 */
package app.meltavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VeldeRexAppConfigTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** A preference widget on a screen, reading and writing its persisted value as the settings screens do. */
    private <T extends Preference> T widget(T pref, String key) {
        pref.setKey(key);
        // Adding the preference to a screen made by a PreferenceManager attaches it to that
        // manager's shared preferences, so getValue, isChecked, setText and setChecked read and
        // write the stored values.
        new PreferenceManager(app).createPreferenceScreen(app).addPreference(pref);
        return pref;
    }

    @Test
    public void storeAndPreferenceWidgetsShareOneValue() {
        VeldeRexAppConfig settings = new VeldeRexAppConfig(app);
        settings.setSecMode(2);
        settings.setAirPlayEnabled(false);
        // The int passed to setSecMode is stored as the string "2", the form a ListPreference
        // holds.
        assertEquals("2", widget(new ListPreference(app), "airplay_setting_sec_mode").getValue());
        assertFalse(widget(new CheckBoxPreference(app), "airplay_setting_enable").isChecked());

        // Writing through the widgets: the latency text "250" must come back from the config as
        // the int 250.
        widget(new EditTextPreference(app), "airtunes_setting_audio_latency").setText("250");
        widget(new CheckBoxPreference(app), "airmirror_setting_record").setChecked(true);
        assertEquals(250, settings.getAudioLatency());
        assertTrue(settings.isRecord());
    }

    @Test
    public void keptIdsStayTheSameAcrossInstances() {
        // The renderer UDN is generated once and stored, so a second instance returns the same
        // value, while the Chromecast UDN is a separate id.
        String udn = new VeldeRexAppConfig(app).getRendererUdn();
        assertEquals(udn, new VeldeRexAppConfig(app).getRendererUdn());
        assertNotEquals(udn, new VeldeRexAppConfig(app).getChromecastUdn());
    }

    @Test
    public void trialRestrictionsApplyUntilLicensed() {
        VeldeRexAppConfig settings = new VeldeRexAppConfig(app);
        assertTrue(settings.isAlwaysEnabled());
        // The licence flag is persisted, so a new instance already sees it and lifts the
        // restriction.
        settings.updateLicenseEx(true);
        assertFalse(new VeldeRexAppConfig(app).isAlwaysEnabled());
    }

    @Test
    public void customResolutionAppliesOnlyToIndexNine() {
        VeldeRexAppConfig settings = new VeldeRexAppConfig(app);
        int[] size = new int[2];
        // fillResolution writes width into index 0 and height into index 1; the custom 1280x800 is
        // used only for index 9, while index 1 gives 1280x720 whatever the custom size is.
        settings.setCustomResolution(1280, 800);
        settings.setResolution(9);
        settings.fillResolution(size);
        assertArrayEquals(new int[] {1280, 800}, size);
        settings.setResolution(1);
        settings.fillResolution(size);
        assertArrayEquals(new int[] {1280, 720}, size);
    }
}
