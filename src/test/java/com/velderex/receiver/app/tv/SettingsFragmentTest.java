/*
 * Drives the TV SettingsActivity under the television qualifier. The host fragment in
 * android.R.id.content swaps a child PreferenceFragmentCompat into
 * settings_preference_fragment_container when a screen preference is clicked. The tests check that
 * changes made on nested screens reach the VeldeRexAppConfig from VeldeRexAppImpl. screen must be
 * called again after every click, because the new child fragment appears only after the main
 * looper runs the transaction.
 */
package com.velderex.receiver.app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velderex.receiver.R;
import com.velderex.receiver.app.VeldeRexAppImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.meltavo.VeldeRexAppConfig;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class SettingsFragmentTest {

    @Test
    public void nestedScreenOpensByKeyAndItsToggleReachesTheStore() {
        VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();
        FragmentActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        PreferenceFragmentCompat root = screen(host);

        root.findPreference("tv_setting_mirroring").performClick();
        PreferenceFragmentCompat mirroring = screen(host);
        // The nested fragment is identified by its preference screen key, which equals the key of
        // the preference clicked on the root.
        assertEquals("tv_setting_mirroring", mirroring.getPreferenceScreen().getKey());
        CheckBoxPreference fps = mirroring.findPreference("airmirror_setting_force_30fps");
        // The box starts unchecked, so one click must switch the stored force-30fps flag on.
        assertFalse(fps.isChecked());
        fps.performClick();
        assertTrue(settings.isForce30fps());
    }

    @Test
    public void latencyThatDoesNotParseKeepsTheStoredValue() {
        VeldeRexAppConfig settings = VeldeRexAppImpl.getInstance().getSettings();
        FragmentActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        Fragment host = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        screen(host).findPreference("tv_setting_advanced").performClick();
        EditTextPreference latency = screen(host).findPreference("airtunes_setting_audio_latency");
        // The valid value goes in first and the unparsable one second. If the failed parse
        // overwrote anything, the store, the text or the summary checked below would differ from
        // 200.
        for (String text : new String[] {"200", "abc"}) {
            latency.performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(200, settings.getAudioLatency());
        assertEquals("200", latency.getText());
        // The summary shows the stored number followed by the unit in parentheses.
        assertEquals("200 (ms)", latency.getSummary());
    }

    /**
     * Idles first so pending fragment transactions commit; without that, findFragmentById would
     * still return the previous screen.
     */
    private static PreferenceFragmentCompat screen(Fragment host) {
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) host.getChildFragmentManager()
                .findFragmentById(R.id.settings_preference_fragment_container);
    }
}
