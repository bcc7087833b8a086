/*
 * Checks that an UpdateConfig built with the interval given to its builder decides whether an
 * update check is due from the last check time kept in the app's shared preferences. The record
 * helper writes that time directly, so each assertion sees a known age.
 */
package app.chooser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import resources.ResourceKeys;

@RunWith(RobolectricTestRunner.class)
public class UpdateConfigTest {

    @Test
    public void aCheckWithinTheIntervalIsSkippedAndOneBeforeItIsNot() {
        Context app = RuntimeEnvironment.getApplication();
        UpdateConfig cfg = new UpdateConfig.Builder(app).setInterval(new RetentionPeriod(1)).build();
        // A record one minute old lies inside the interval, so shouldCheck must return false.
        record(app, System.currentTimeMillis() - 60000);
        assertFalse(cfg.shouldCheck());
        // 2 * 24 * 3600 * 1000L is two days in milliseconds (172,800,000), far enough back that
        // the check is due again.
        record(app, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        assertTrue(cfg.shouldCheck());
    }

    private static void record(Context app, long time) {
        // Writes to the preference file and key whose names the config also reads from string
        // resources; commit writes synchronously, so the next shouldCheck already sees the new
        // time.
        app.getSharedPreferences(app.getString(ResourceKeys.preferencesName), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(ResourceKeys.checkRecordKey), time).commit();
    }
}
