package media.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mediaload.MediaItem;
import mediaload.MediaLoader;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.item.MusicTrack;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaDeviceRegistryTest {

    /** A server with one container "1" of five tracks, paged as asked. */
    public static class Library extends AbstractContentDirectoryService {
        /**
         * Serves items 0 to 4 whatever the objectID or flag, and a max of 0 means all. For first 4
         * and max 2, end is min(5, 6) = 5, so only Track 4 is returned. A first of 5 or more
         * yields an empty page.
         */
        @Override
        public BrowseResult browse(String objectID, BrowseFlag flag, String filter, long first, long max,
                                   SortCriterion[] orderby) {
            try {
                DIDLContent didl = new DIDLContent();
                long end = max == 0 ? 5 : Math.min(5, first + max);
                for (long i = first; i < end; i++) {
                    didl.addItem(new MusicTrack("t" + i, objectID, "Track " + i, "", "", "", (org.jupnp.support.model.Res) null));
                }
                // numberReturned is the size of this page, while totalMatches is always 5; the
                // test expects to see that total in total[0].
                return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), 5);
            } catch (Exception e) {
                // DIDL generation throws a checked exception, which browse cannot declare, so it
                // is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    private UpnpServiceImpl server;
    private final List<DlnaDevice> added = new ArrayList<>();
    /**
     * Collects added devices so the test can poll until discovery has happened; removals are
     * ignored.
     */
    private final DlnaDeviceRegistry.DlnaDeviceListener listener = new DlnaDeviceRegistry.DlnaDeviceListener() {
        public void onDeviceAdded(DlnaDevice device) { added.add(device); }
        public void onDeviceRemoved(DlnaDevice device) { }
    };

    @After
    public void tearDown() {
        DlnaDeviceRegistry.removeListener(listener);
        System.clearProperty(UpnpConfiguration.BIND_PROPERTY);
        DlnaDeviceRegistry.stop();
        if (server != null) {
            server.shutdown();
        }
    }

    @Test
    public void findsServerOnLoopbackAndBrowsesInPages() throws Exception {
        LocalService<Library> cds = new AnnotationLocalServiceBinder().read(Library.class);
        // The manager creates Library instances for the service's action calls.
        cds.setManager(new DefaultServiceManager<>(cds, Library.class));
        server = new UpnpServiceImpl(new UpnpConfiguration("127.0.0.1"));
        server.startup();
        server.getRegistry().addDevice(new LocalDevice(new DeviceIdentity(new UDN("test-server-1")),
                new UDADeviceType("MediaServer"), new DeviceDetails("Test Library"), cds));

        // Set only for the registry's startup; the server was already built on its own
        // configuration.
        System.setProperty(UpnpConfiguration.BIND_PROPERTY, "127.0.0.1");
        DlnaDeviceRegistry.addListener(listener);
        DlnaDeviceRegistry.start(RuntimeEnvironment.getApplication());
        // Polls for up to 10 s, idling the main looper each round so that callbacks posted there
        // are delivered.
        for (int i = 0; i < 100 && added.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        DlnaDevice device = DlnaDeviceRegistry.findDevice("test-server-1");
        assertNotNull(device);
        assertEquals("Test Library", device.getName());
        assertTrue(device.isOnline());

        int[] total = new int[1];
        // With the page starting at index 4 of five tracks, only Track 4 remains, while total
        // still reports all 5.
        DIDLContent page = DlnaDeviceRegistry.browse(device, "1", 4, 2, false, "*", "", 5000, total);
        assertEquals(5, total[0]);
        assertEquals(1, page.getItems().size());
        assertEquals("Track 4", page.getItems().get(0).getTitle());

        DlnaDeviceRegistry.stop();
        assertFalse(device.isOnline());
        // Stopping keeps the device in the list but marks it offline instead of dropping it.
        assertTrue(DlnaDeviceRegistry.getDevices().contains(device));

        // A browse of the server, now unreachable, reaches the listener as an error, not as an empty folder.
        String[] reported = new String[1];
        MediaLoader loader = new MediaLoader(RuntimeEnvironment.getApplication(), device);
        loader.setListener(new MediaLoader.Listener() {
            public void onComplete(ArrayList<MediaItem> items) { reported[0] = "complete"; }
            public void onError(Object reason) { reported[0] = "error"; }
            public void onProgress(ArrayList<MediaItem> items) { }
            public boolean onCredentialsNeeded(StringBuilder user, StringBuilder pass, StringBuilder domain) { return false; }
        });
        loader.load("1", null, null, null);
        // Waits up to 5 s, idling the main looper so the loader's callback can arrive; either
        // callback ends the wait.
        for (int i = 0; i < 100 && reported[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("error", reported[0]);
    }
}
