/*
 * Checks two limits of an unlicensed run. YouTubeDialActivity stays open through four minutes of
 * looper time, then finishes by the fifth minute with a toast that shows the trial title. Pressing
 * back on MainActivity shows an exit dialog whose negative button is hidden.
 */
package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.velderex.receiver.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** With no licence (the licensing stand-in grants none) the trial restrictions hold. */
@RunWith(RobolectricTestRunner.class)
public class TrialTest {

    @Test
    public void unlicensedScreensCloseAfterFiveMinutesAndHomeOffersNoBackgroundRun() {
        Activity screen = Robolectric.buildActivity(YouTubeDialActivity.class).setup().get();
        // idleFor advances the looper clock, so the five-minute limit passes without real waiting.
        // At four minutes the screen must still be open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(screen.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.license_trial_title),
                ShadowToast.getTextOfLatestToast());

        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.exit),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The button must be GONE, not merely disabled, leaving exit as the only choice.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
