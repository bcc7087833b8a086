/*
 * Feeds UpdateInfoParser an XML update document and checks each field it fills in UpdateInfo,
 * including the per-language tips map. It also checks that input which is not a document makes
 * parse throw an UpdateException carrying error code 3.
 */
package app.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateInfoParserTest {

    @Test
    public void parsesSample() throws Exception {
        // The root also holds a versionCode of 9 outside updateInfo; the expected 42 shows that
        // the parser takes the one nested in updateInfo. Each child of updateTips becomes a map
        // entry keyed by its tag name.
        UpdateInfo info = new UpdateInfoParser().parse("<?xml version=\"1.0\"?><root><versionCode>9</versionCode>"
                + "<updateInfo><appName>Receiver</appName><versionCode>42</versionCode><versionName>4.2</versionName>"
                + "<forceUpdate>true</forceUpdate><apkUrl>http://127.0.0.1/r.apk</apkUrl>"
                + "<updateTips><en>Fixes</en><de>Korrekturen</de></updateTips></updateInfo></root>");
        assertEquals("Receiver", info.getAppName());
        // The version code is returned as the element's text, a String, not as a number.
        assertEquals("42", info.getVersionCode());
        assertEquals("4.2", info.getVersionName());
        assertTrue(info.isForceUpdate());
        assertEquals("http://127.0.0.1/r.apk", info.getApkUrl());
        assertEquals("Korrekturen", info.getUpdateTips().get("de"));
        // Only the two tip elements are present, so no other entries may be added to the map.
        assertEquals(2, info.getUpdateTips().size());
    }

    @Test
    public void emptyInputFails() {
        try {
            // An empty string is not a well-formed document, so parse must throw; fail() turns a
            // normal return into a test failure.
            new UpdateInfoParser().parse("");
            fail();
        } catch (UpdateException e) {
            assertEquals(3, e.getCode());
        }
    }
}
