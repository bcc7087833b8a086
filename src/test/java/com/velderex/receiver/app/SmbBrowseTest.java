package com.velderex.receiver.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.velderex.receiver.R;

import java.util.List;

import mediaload.MediaItem;

import mediaload.MediaLoaderTest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import smb.DeviceEntry;
import smb.DeviceRegistry;

/** The SMB screens over a real smbd on 127.0.0.1 (src/test/sh/samba.sh). */
@RunWith(RobolectricTestRunner.class)
public class SmbBrowseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startSamba() throws Exception {
        MediaLoaderTest.startSamba();
    }

    @AfterClass
    public static void stopSamba() {
        MediaLoaderTest.stopSamba();
    }

    @Test
    public void addServerDialogRemembersTheHostAndOpensIt() {
        ListView rows = Robolectric.buildActivity(SMBDeviceBrowseActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // The add row comes just before the recent devices that end the list. For example, 5 rows
        // with 2 recent devices gives index 2.
        int addRow = rows.getAdapter().getCount() - 1 - ((List<?>) DeviceRegistry.getRecentDevices()).size();
        BrowseTest.click(rows, addRow);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextSambaNasServer)).setText("smb://127.0.0.1/media");
        // The entered URL is stored as a recent device and opened for browsing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(2, browse.getIntExtra("BROWSE_MODE", 0));
        assertEquals("127.0.0.1/media", browse.getStringExtra("BROWSE_PATH"));
        ListView again = Robolectric.buildActivity(SMBDeviceBrowseActivity.class).setup().get()
                .findViewById(android.R.id.list);
        // The new host shows as the first recent device, right after the add row.
        assertEquals("127.0.0.1/media", ((DeviceEntry) again.getAdapter().getItem(addRow + 1)).getPath());
    }

    @Test
    public void shareListsAfterTheCredentialsDialogGetsTheRightPassword() throws Exception {
        // Stored credentials with a wrong password, so browsing the share has to prompt for them
        // again.
        DeviceRegistry.saveCredentials("smb://127.0.0.1/", "nobody", "wrong", "");
        Intent intent = new Intent(app, ContentBrowseActivity.class).putExtra("BROWSE_MODE", 2)
                .putExtra("BROWSE_PATH", "127.0.0.1/media");
        ListView list = Robolectric.buildActivity(ContentBrowseActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);

        AlertDialog dialog = null;
        // Polls up to 100 × 100 ms for the prompt, idling the looper so the browse result reaches
        // the screen.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        // The prompt is prefilled with the stored user name.
        assertEquals("nobody", ((EditText) dialog.findViewById(R.id.editTextUsername)).getText().toString());
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<String> names = BrowseTest.rows(list, (MediaItem m) -> m.getName(), "clip.srt");
        // The Music folder is listed first, then the files; tapping row 0 opens Music, which holds
        // song.mp3.
        assertEquals(List.of("Music", "clip.mp4", "clip.srt"), names);
        BrowseTest.click(list, 0);
        assertEquals(List.of("song.mp3"), BrowseTest.rows(list, (MediaItem m) -> m.getName(), "song.mp3"));
    }
}
