/*
 * Tests MediaContentDirectory against MediaProvider, a fake media store registered under the
 * authority media. It answers content URIs from in-memory SQLite tables named after the path
 * segments and counts the album-art descriptors opened and closed. setUp fills album 7, Blue by
 * Ann, with three tracks inserted out of track order, so sorting shows up in the results. Object
 * ids are paths of @-joined segments, and page sends each request through the directory's
 * prepare-then-browse pair. FolderRegistry is reached through a static accessor, so tearDown
 * empties it to keep one test's folders out of the next.
 */
package media.dlna;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import mediaload.MediaLoader;

import mediaload.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import folders.FolderRegistry;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaContentDirectoryTest {

    /** A media store: content://media/external/{audio,images,video}/{media,albums} as SQLite tables. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Created in onCreate; the tests write rows straight into it and never go through insert.
         */
        SQLiteDatabase db;
        /**
         * Compared at the end of a browse to show that every descriptor handed out was closed.
         */
        int artOpened, artClosed;

        /** Album art: a descriptor of an empty file, counted when opened and when closed. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            artOpened++;
            try {
                File art = File.createTempFile("art", ".jpg");
                // The override counts close before passing it on, so a descriptor that is never
                // closed leaves artClosed below artOpened.
                return new ParcelFileDescriptor(ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY)) {
                    @Override
                    public void close() throws IOException {
                        artClosed++;
                        super.close();
                    }
                };
            } catch (IOException e) {
                // Wrapped because openFile may only throw FileNotFoundException.
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, so each provider, and therefore each test,
            // starts empty.
            db = SQLiteDatabase.create(null);
            // Columns shared by all media tables; each table appends its own after the trailing
            // comma.
            String common = "_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, _display_name TEXT, title TEXT, "
                    + "date_added INTEGER, date_modified INTEGER, mime_type TEXT, duration INTEGER, ";
            db.execSQL("CREATE TABLE audio_media (" + common + "artist TEXT, album_id INTEGER, album TEXT, track INTEGER)");
            db.execSQL("CREATE TABLE audio_albums (_id INTEGER PRIMARY KEY, album TEXT)");
            db.execSQL("CREATE TABLE images_media (" + common + "orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER)");
            db.execSQL("CREATE TABLE video_media (" + common + "bucket_id TEXT, bucket_display_name TEXT, album TEXT, artist TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(uri.getPathSegments().get(1) + "_" + uri.getPathSegments().get(2));
            // Any distinct query parameter, whatever its value, turns on SELECT DISTINCT.
            qb.setDistinct(uri.getQueryParameter("distinct") != null);
            return qb.query(db, projection, selection, args, null, null, sort);
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private MediaProvider store;
    private MediaContentDirectory cd;

    /**
     * Every track gets the same size, dates, mime type, duration and artist and belongs to album 7
     * Blue. Its display name is the file part of its data path.
     */
    private void track(int id, String data, String title, int track) {
        store.db.execSQL("INSERT INTO audio_media (_id, _data, _size, _display_name, title, date_added, date_modified, "
                + "mime_type, duration, artist, album_id, album, track) VALUES (?, ?, 1000, ?, ?, 0, 0, 'audio/mpeg', 60000, "
                + "'Ann', 7, 'Blue', ?)", new Object[]{id, data, new File(data).getName(), title, track});
    }

    @Before
    public void setUp() {
        store = Robolectric.setupContentProvider(MediaProvider.class, "media");
        store.db.execSQL("INSERT INTO audio_albums VALUES (7, 'Blue')");
        // Ids run in a different order from track numbers, so a listing by track number differs
        // from one by id.
        track(1, "/music/c.mp3", "Three", 3);
        track(2, "/music/a.mp3", "One", 1);
        track(3, "/music/b.mp3", "Two", 2);
        cd = new MediaContentDirectory(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        FolderRegistry.getFolders().clear();
    }

    private static List<String> titles(DIDLContent didl) {
        List<String> titles = new ArrayList<>();
        for (DIDLObject o : didl.getContainers()) {
            titles.add(o.getTitle());
        }
        for (DIDLObject o : didl.getItems()) {
            titles.add(o.getTitle());
        }
        return titles;
    }

    /**
     * Every call prepares afresh, so getTotalMatches afterwards describes the last page requested.
     */
    private DIDLContent page(String id, int start, int count) {
        cd.prepare(id, true, start, count);
        return cd.browse(0, "*");
    }

    @Test
    public void browsesRootAndAnAlbumInTrackOrderPageByPage() {
        // A count of 0 on the root lists its four containers in this order.
        assertEquals(List.of("Audio", "Images", "Video", "Folders"), titles(page("0", 0, 0)));

        String album = "Audio@0/Albums@Audio/7@Albums";
        // The window of two returns tracks 1 and 2 by track number, although their ids are 2 and
        // 3. totalMatches still counts all three tracks.
        assertEquals(List.of("One", "Two"), titles(page(album, 0, 2)));
        assertEquals(3, cd.getTotalMatches());
        assertEquals(List.of("Three"), titles(page(album, 2, 2)));
        // Browsing the album opened album art, and every descriptor was closed again.
        assertTrue(store.artOpened > 0);
        assertEquals(store.artOpened, store.artClosed);
    }

    @Test
    public void videoFolderAfterAVideoAlbumListsTheFolder() {
        // Two videos in different albums and buckets: Trip is in bucket 5, movies, and Cat is in
        // bucket 6, clips.
        store.db.execSQL("INSERT INTO video_media (_id, _data, _size, _display_name, title, date_added, date_modified, "
                + "mime_type, duration, bucket_id, bucket_display_name, album, artist) VALUES "
                + "(1, '/movies/trip.mp4', 1000, 'trip.mp4', 'Trip', 0, 0, 'video/mp4', 60000, '5', 'movies', 'Trip', 'Ann'), "
                + "(2, '/clips/cat.mp4', 1000, 'cat.mp4', 'Cat', 0, 0, 'video/mp4', 60000, '6', 'clips', 'Pets', 'Ann')");
        // An album is browsed first, so a state left behind by that browse would show up in the
        // folder listing that follows.
        assertEquals(List.of("trip.mp4"), titles(page("Video@0/Albums@Video/Trip@Albums", 0, 0)));
        // The folder id carries bucket id 6 and lists only that bucket's file, by display name.
        assertEquals(List.of("cat.mp4"), titles(page("Video@0/Folder@Video/6@Folder", 0, 0)));
    }

    @Test
    public void mediaLoaderListsAnAlbumOfTheLibrary() throws Exception {
        // Adds tracks 4 to 25 so the album holds 25. Items from both progress and completion
        // batches are collected, so the size check covers the batches together.
        for (int i = 4; i <= 25; i++) {
            track(i, "/music/t" + i + ".mp3", "T" + i, i);
        }
        List<MediaItem> listed = new ArrayList<>();
        boolean[] done = {false};
        MediaLoader loader = new MediaLoader(RuntimeEnvironment.getApplication(), (File) null);
        loader.setListener(new MediaLoader.Listener() {
            public void onComplete(ArrayList<MediaItem> items) {
                listed.addAll(items);
                done[0] = true;
            }

            public void onError(Object reason) {
                done[0] = true;
            }

            public void onProgress(ArrayList<MediaItem> items) {
                listed.addAll(items);
            }

            public boolean onCredentialsNeeded(StringBuilder user, StringBuilder pass, StringBuilder domain) {
                return false;
            }
        });
        loader.load("Audio@0/Albums@Audio/7@Albums", null, null, null);
        // Polls up to 500 times at 20 ms, idling the main looper so callbacks posted there are
        // delivered. An error also ends the wait and leaves the size check to fail.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(25, listed.size());
        // The first item is track 1, One, so track order survives loading.
        assertEquals("One", listed.get(0).getName());
    }

    @Test
    public void searchTakesItsWindowAndParentsHitsUnderTheirAlbum() {
        DIDLContent hits = cd.search("Audio@0", ".mp3", 0, "*", 1, 1);
        assertEquals(List.of("One"), titles(hits));
        // The hit is parented under its album's object id, not under the Audio@0 root that was
        // searched.
        assertEquals("Audio@0/Albums@Audio/7@Albums", hits.getItems().get(0).getParentID());
    }

    @Test
    public void sharedFolderPagesSkipMediaRowsOfEarlierPages() throws Exception {
        // A shared folder holding one file that the store knows and two that it does not.
        File dir = Files.createTempDirectory("shared").toFile();
        for (String name : new String[]{"a.mp3", "b.txt", "c.txt"}) {
            new File(dir, name).createNewFile();
        }
        track(4, new File(dir, "a.mp3").getAbsolutePath(), "A", 4);
        FolderRegistry.getFolders().add(dir);

        // Id 20 lists each registered folder as a container.
        DIDLContent folders = page("20", 0, 0);
        assertEquals(List.of(dir.getName()), titles(folders));
        String folder = folders.getContainers().get(0).getId();
        assertEquals(List.of("a.mp3"), titles(page(folder, 0, 1)));
        // With a page size of 1, the second page must start at b.txt. a.mp3 was already given on
        // page one as a store row, so it is skipped rather than shown again.
        assertEquals(List.of("b.txt"), titles(page(folder, 1, 1)));
    }
}
