/*
 * Maps a tree of textual object ids onto Android media store queries and shared-folder listings,
 * and turns the matching rows and files into DIDL containers and items. parseObjectId reduces an
 * id such as "Audio@0/Albums@Audio/12@Albums" to a numeric objectType plus name fields, and browse
 * switches on that code to pick a query. It then fills the result with child containers through
 * addContainer, or with items through browseCursor and addItem. Paging state sits in startIndex,
 * requestCount, returnedCount and totalMatches, which browse and its helpers both read and
 * overwrite, so getTotalMatches reports whatever the last prepare, browse or search left there.
 * search and its public helpers addItems and addContainers reuse addItem but page with
 * computeRange instead of clampRange. Resource and thumbnail paths are built from the URL-encoded
 * object id, and decodeUrl reverses that encoding at the start of parseObjectId.
 */
package media.dlna;

import org.jupnp.support.model.ProtocolInfo;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.Res;
import folders.FolderRegistry;
import folders.TrackOrderCursor;
import items.AudioItem;
import items.FolderItem;
import items.ImageItem;
import items.ObjectBase;
import items.VideoItem;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Answers content-directory browse and search requests from the Android media store and from
 * registered shared folders. A request is two calls on the same instance: prepare parses the
 * object id and paging window into fields, then browse reads those fields to build the DIDL
 * result. The request lives in instance fields, so one instance serves one request at a time;
 * clone gives a shallow copy. Most paths first compare the external storage state with
 * Environment.MEDIA_SHARED. In that state the storage is exported over USB and the app cannot
 * read it, so those paths add nothing.
 */
public class MediaContentDirectory implements Cloneable {
    private final String dataDirPrefix;

    private static final Uri VIDEO_MEDIA_URI = Uri.parse("content://media/external/video/media");
    private static final byte[] buffer = new byte[10000];
    /**
     * Columns read for audio rows in the album, artist and search queries. The set has no
     * _display_name, so addItem takes these rows' titles from the title column, and album, artist
     * and track feed the audio tags that addItem writes.
     */
    private static final String[] AUDIO_PROJECTION = new String[]{"_id", "_data", "_size", "duration", "title", "date_added", "date_modified", "mime_type", "artist", "album_id", "album", "track"};
    /**
     * The distinct=true query parameter asks the media provider for distinct rows, so a query that
     * projects only album or artist returns one row per value and getCount is the number of
     * distinct values. The image and video variants below are used the same way for buckets,
     * albums and artists.
     */
    private static final Uri AUDIO_DISTINCT_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    /**
     * Image columns; bucket_id is included so search can build each matching image's bucket
     * container id from the same cursor it pages through.
     */
    private static final String[] IMAGE_PROJECTION = new String[]{"_id", "_data", "_size", "_display_name", "date_added", "date_modified", "mime_type", "orientation", "bucket_id", "bucket_display_name"};
    private static final Uri IMAGE_DISTINCT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    /**
     * Video columns; bucket_id lets search attach each matching video to its bucket container, and
     * addContainer reads _id and _data from it to find a bucket's first video.
     */
    private static final String[] VIDEO_PROJECTION = new String[]{"_id", "_data", "_size", "duration", "_display_name", "date_added", "date_modified", "mime_type", "bucket_id", "bucket_display_name", "album", "artist"};
    private static final String[] BUCKET_PROJECTION = new String[]{"bucket_id", "bucket_display_name"};
    /**
     * The aggregate column is named date so browse case 110 can sort on it. It yields one newest
     * datetaken per bucket only together with the GROUP BY that case 110 writes into its
     * selection.
     */
    private static final String[] BUCKET_DATE_PROJECTION = new String[]{"bucket_id", "bucket_display_name", "MAX(datetaken) AS date "};
    private static final String[] ALBUM_PROJECTION = new String[]{"_id", "album"};
    private static final Uri VIDEO_DISTINCT_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build();
    /**
     * Holds the application context of the passed one rather than the passed context itself; every
     * provider query goes through getResolver on it.
     */
    private final Context resolverContext;
    /**
     * Code picked by parseObjectId and read by browse, prepare, search and hasThumbnail. 1 is the
     * root, codes in the 100s are image views, 200s audio, 300s video, and 400 and 410 the shared
     * folders. Within a group the last digit moves from a list, to one entry of that list, to a
     * single media row.
     */
    private int objectType = 0;
    /**
     * The unescaped id from the last prepare; browse case 410 uses it as the parent of the entries
     * it lists and as the id of the folder's own container.
     */
    private String objectId = "0";
    /**
     * Besides naming the parsed id's type, this decides which item class addItem builds.
     * browseCursor, browseFolder, addMediaStoreFiles, search and addItems set it just before each
     * addItem or addFileItem call, so during a browse it no longer holds the value prepare parsed.
     */
    private String mediaType = null;
    private String mediaCategory = null;
    private String folderName = null;
    private String timelineName = null;
    private String videoCategory = null;
    private String videoFolderName = null;
    private String videoAlbumName = null;
    private String videoArtistName = null;
    private String audioCategory = null;
    private String audioAlbumId = null;
    private String audioArtistName = null;
    private String audioGenreName = null;
    private String folderContainerType = null;
    /**
     * Text of the segment before "$" in the id: the media row _id for item ids, or for folder ids
     * the Base64-decoded file system path. prepare passes it as the _id or path argument of its
     * lookups.
     */
    private String filterValue = null;
    private boolean sortSpecial = false;
    private boolean folderItemsMode = false;
    /**
     * Set by prepare; browse lists children when it is true and adds the object's own container
     * when it is false. For ids that name a single media row it works the other way, and the row
     * is added only when it is false.
     */
    private boolean includeChildren = true;
    /**
     * First child position of the page; clampRange, browseCursor and browseFolder add nothing for
     * positions before it, and a negative or too large value gives an empty page.
     */
    private int startIndex = 0;
    /**
     * Page size, where zero means every remaining child. clampRange and browseCursor replace it
     * with the number that fits, so after browse it holds the clamped size: 25 children, start 20
     * and count 0 or 10 leave 5.
     */
    private int requestCount = 0;
    /**
     * Entries added to the current page. browseFolder and addMediaStoreFiles stop when it reaches
     * requestCount, and addContainer adds one for every container it writes.
     */
    private int returnedCount = 0;
    /**
     * Number of matches reported for the request: the child count when listing, 1 when browse
     * describes the object itself, and the row count of currentCursor after prepare for item ids.
     */
    private int totalMatches = 0;
    private String pathCache = null;
    /**
     * Single-row cursor that prepare opens for item ids (objectType ending in 1, 2 or 3 below a
     * list) by querying the row's _id. browse reads it without closing it, and the next prepare
     * closes it before replacing it.
     */
    private Cursor currentCursor = null;
    private long fileSize = -1;
    private long fileModified = -1;
    private Bitmap cachedBitmap = null;
    /**
     * Album art path of the media provider; hasAlbumArtForFile appends an album id to it to open
     * that album's picture.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    private static RandomAccessFile randomFile = null;

    public MediaContentDirectory(Context ctx) {
        this.resolverContext = ctx.getApplicationContext();
        this.dataDirPrefix = ctx.getApplicationInfo().dataDir + "/";
    }

    /**
     * Id of a media row inside the "all" container of its type. Code 2 is video, 3 images and any
     * other value audio, matching setMediaTypeForCode and getUriForType. For example (3, 57) gives
     * "Images@0/all@Images/57$".
     */
    private String buildAllItemId(int categoryId, int mediaId) {
        return (categoryId == 2 ? "Video@0/all@Video/" : (categoryId == 3 ? "Images@0/all@Images/" : "Audio@0/all@Audio/")) + mediaId + "$";
    }

    private String getServerPath() {
        return "";
    }

    /**
     * Reports whether an audio or video row has displayable art by actually producing it. Audio
     * art is read through the row's albumart sub-path and, on any failure, through its album by
     * file path. Video art is a frame decoded from the file. Any other category gives false.
     */
    private boolean hasAlbumArt(String cat, String fileId, String path) {
        boolean has = false;
        if (cat.equals("Audio")) {
            // Long.parseLong throws for an id that is not a number, and the Throwable handler
            // below then sends the check to the path-based lookup.
            Uri thumbUri = Uri.withAppendedPath(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(fileId)), "albumart");
            try (ParcelFileDescriptor pfd = getResolver().openFileDescriptor(thumbUri, "r")) {
                // Decoding the whole picture is the existence test, so a readable descriptor that
                // holds no decodable image still counts as no art.
                if (BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()) != null) {
                    has = true;
                }
            } catch (Throwable th) {
                // Missing art files, unparsable ids and provider errors all end up here, and the
                // album is then found again from the file path.
                return hasAlbumArtForFile(path);
            }
        } else if (cat.equals("Video") && getVideoThumbnail(path) != null) {
            has = true;
        }
        return has;
    }

    /**
     * These three checks return true, so every browse and search branch gated on them runs; they
     * are the points where a media type could be switched off.
     */
    private boolean isAudioEnabled() {
        return true;
    }

    private boolean isImageEnabled() {
        return true;
    }

    /**
     * True only for a direct child: the parent path of childPath must equal dir's absolute path as
     * a string. With dir "/a/b", "/a/b/c.mp3" passes and "/a/b/sub/c.mp3" fails; no canonical
     * forms are compared.
     */
    private boolean isInDirectory(File dir, String childPath) {
        if (dir == null || childPath == null) {
            return false;
        }
        String parent = new File(childPath).getParent();
        if (parent == null || !parent.equals(dir.getAbsolutePath())) {
            return false;
        }
        return true;
    }

    private boolean isVideoEnabled() {
        return true;
    }

    /**
     * True when the path is a registered shared folder or lies anywhere beneath one. Both sides
     * are made canonical first, so links and ".." parts cannot reach outside a folder by spelling
     * alone.
     */
    private boolean isInSharedFolder(String path) {
        if (path == null) {
            return false;
        }
        try {
            String target = new File(path).getCanonicalPath();
            for (File folder : FolderRegistry.getFolders()) {
                String base = folder.getCanonicalPath();
                // The trailing separator keeps sibling names from matching: with base
                // "/sdcard/Music", the prefix "/sdcard/Music/" accepts "/sdcard/Music/a.mp3" but
                // rejects "/sdcard/Music2/a.mp3".
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                if (target.equals(base) || target.startsWith(prefix)) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A path that cannot be made canonical is treated as outside every shared folder.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks up the album of the given audio file and checks whether the media store has decodable album art for it.
     */
    private boolean hasAlbumArtForFile(String path) {
        // Finds the audio row whose _data equals the path exactly; only its album_id is needed.
        Cursor cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"album_id", "_id"}, "_data=?", new String[]{path}, null);
        int albumId = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
        }
        if (cursor != null) {
            cursor.close();
        }
        // -1 means no audio row has exactly this path, and no art lookup is made.
        if (albumId == -1) {
            return false;
        }
        try {
            // The album art entry is opened by album id, so every track of an album shares the
            // same result.
            ParcelFileDescriptor pfd = getResolver().openFileDescriptor(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), "r");
            if (pfd == null) {
                return false;
            }
            try {
                Bitmap bmp = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                if (bmp == null) {
                    return false;
                }
                // The bitmap is only a decode test and is freed right away.
                bmp.recycle();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            } finally {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Splits an object id of the form "Type@0/Category@Type/Name@Kind/Id$" into its parts and derives the object type.
     */
    private void parseObjectId(String oid) {
        // Clears the parsed parts first so nothing from the previous id leaks into this one.
        // objectType and folderItemsMode are not cleared here. A null id returns with the parts
        // cleared and objectType unchanged.
        this.mediaType = null;
        this.mediaCategory = null;
        this.folderName = null;
        this.timelineName = null;
        this.videoCategory = null;
        this.videoFolderName = null;
        this.videoAlbumName = null;
        this.videoArtistName = null;
        this.audioCategory = null;
        this.audioAlbumId = null;
        this.audioArtistName = null;
        this.audioGenreName = null;
        this.folderContainerType = null;
        this.filterValue = null;
        this.sortSpecial = false;
        if (oid == null) {
            return;
        }
        // Ids arrive URL-encoded (the resource and thumbnail paths encode them with encodeUrl), so
        // "%40" and "%2F" become "@" and "/" again before any comparison.
        oid = decodeUrl(oid);
        // The short codes are the ones toObjectCode and toShortObjectCode give fixed containers.
        // Most of them set objectType and the matching fields directly and return without
        // splitting, for example "7" gives 210 with mediaCategory "Albums".
        if (oid.equals("0")) {
            this.objectType = 1;
            return;
        }
        if (oid.equals("1")) {
            this.objectType = 200;
            this.mediaType = "Audio";
            return;
        }
        if (oid.equals("4")) {
            this.objectType = 240;
            this.mediaType = "Audio";
            return;
        }
        if (oid.equals("5")) {
            this.objectType = 220;
            this.mediaType = "Audio";
            this.mediaCategory = "Genre";
            return;
        }
        if (oid.equals("6")) {
            this.objectType = 230;
            this.mediaType = "Audio";
            this.mediaCategory = "Artists";
            return;
        }
        if (oid.equals("7")) {
            this.objectType = 210;
            this.mediaType = "Audio";
            this.mediaCategory = "Albums";
            return;
        }
        if (oid.equals("2")) {
            this.objectType = 300;
            this.mediaType = "Video";
            return;
        }
        if (oid.equals("8")) {
            this.objectType = 340;
            this.mediaType = "Video";
            return;
        }
        if (oid.equals("9")) {
            return;
        }
        if (oid.equals("15")) {
            this.objectType = 320;
            this.mediaType = "Video";
            this.videoCategory = "Albums";
            return;
        }
        if (oid.equals("A")) {
            this.objectType = 330;
            this.mediaType = "Video";
            this.videoCategory = "Artists";
            return;
        }
        if (oid.equals("3")) {
            this.objectType = 100;
            this.mediaType = "Images";
            return;
        }
        if (oid.equals("B")) {
            this.objectType = 140;
            this.mediaType = "Images";
            return;
        }
        if (oid.equals("C")) {
            this.objectType = 130;
            this.mediaType = "Images";
            this.audioCategory = "Timeline";
            return;
        }
        if (oid.equals("D")) {
            this.objectType = 110;
            this.mediaType = "Images";
            this.audioCategory = "Folder";
            return;
        }
        if (oid.equals("20")) {
            this.objectType = 400;
            this.mediaType = "Folders";
            return;
        }
        // Unlike the codes above there is no return here, so "21" also passes through the segment
        // loop below with mediaType already "Folders".
        if (oid.equals("21")) {
            this.objectType = 410;
            this.folderContainerType = "Folders";
            this.mediaType = "Folders";
        }

        String[] segments;
        // Folder ids keep everything after the 10-character "Folders@0/" prefix as one segment,
        // because Base64 text can itself contain '/'. Other ids are split on every '/'.
        if (oid.startsWith("Folders")) {
            oid.replace("separator", "/");
            segments = new String[]{"Folders@0", oid.substring(10)};
        } else {
            segments = oid.split("/");
        }

        // Each segment is tested against the suffixes in order and only the first test that
        // matches applies. The "@Folder" tests depend on an earlier segment having set
        // mediaCategory or videoCategory. For example "Video@0/Folder@Video/42@Folder" sets
        // mediaType "Video", then videoCategory "Folder", then videoFolderName "42".
        for (String entry : segments) {
            if (entry.contains("@0")) {
                this.mediaType = entry.substring(0, entry.indexOf("@0"));
            } else if (entry.contains("@Images")) {
                this.mediaCategory = entry.substring(0, entry.indexOf("@Images"));
            } else if (entry.contains("@Folder") && this.mediaCategory != null) {
                this.folderName = entry.substring(0, entry.indexOf("@Folder"));
            } else if (entry.contains("@Timeline")) {
                this.timelineName = entry.substring(0, entry.indexOf("@Timeline"));
            } else if (entry.contains("@Video")) {
                this.videoCategory = entry.substring(0, entry.indexOf("@Video"));
            } else if (entry.contains("@Folder") && this.videoCategory != null) {
                this.videoFolderName = entry.substring(0, entry.indexOf("@Folder"));
            } else if (entry.contains("@Albums") && this.videoCategory != null) {
                this.videoAlbumName = entry.substring(0, entry.indexOf("@Albums"));
            } else if (entry.contains("@Artists") && this.videoCategory != null) {
                this.videoArtistName = entry.substring(0, entry.indexOf("@Artists"));
            } else if (entry.contains("@Audio")) {
                this.audioCategory = entry.substring(0, entry.indexOf("@Audio"));
            } else if (entry.contains("@Albums")) {
                this.audioAlbumId = unescapeXml(entry.substring(0, entry.indexOf("@Albums")));
            } else if (entry.contains("@Artists")) {
                this.audioArtistName = entry.substring(0, entry.indexOf("@Artists"));
            } else if (entry.contains("@Genre")) {
                this.audioGenreName = entry.substring(0, entry.indexOf("@Genre"));
            } else if (entry.contains("$SM")) {
                this.filterValue = entry.substring(0, entry.indexOf("$SM"));
                this.sortSpecial = true;
            } else if (this.mediaType == null || this.mediaType.equals("Folders") || !entry.contains("$")) {
                // A directory id: the decoded path becomes filterValue and prepare later counts
                // its entries.
                if (entry.endsWith("@FolderItems")) {
                    this.filterValue = decodeBase64(entry.substring(0, entry.indexOf("@FolderItems")));
                    this.folderContainerType = "Folders";
                    this.objectType = 410;
                    this.folderItemsMode = false;
                } else if (this.mediaType != null && this.mediaType.equals("Folders") && !entry.endsWith("@FolderItems")) {
                    if (entry.contains("@FolderItems")) {
                        entry = entry.substring(0, entry.indexOf("@FolderItems"));
                    } else if (entry.contains("$")) {
                        entry = entry.substring(0, entry.lastIndexOf("$"));
                    }
                    this.filterValue = decodeBase64(entry);
                    this.folderContainerType = "Folders";
                    this.objectType = 410;
                    this.folderItemsMode = true;
                }
            } else {
                this.filterValue = entry.substring(0, entry.indexOf("$"));
                this.sortSpecial = false;
            }
        }
        // Turns the collected parts into objectType. An id with no type segment counts as the
        // root, and a type with no category is that type's top container. Otherwise the most
        // specific name present decides, with filterValue choosing between a list and one of its
        // rows.
        if (this.mediaType == null) {
            this.objectType = 1;
        } else if (this.mediaCategory == null && this.videoCategory == null && this.audioCategory == null && this.folderContainerType == null) {
            if (this.mediaType.equals("Images")) {
                this.objectType = 100;
            } else if (this.mediaType.equals("Audio")) {
                this.objectType = 200;
            } else if (this.mediaType.equals("Video")) {
                this.objectType = 300;
            } else if (this.mediaType.equals("Folders")) {
                this.objectType = 400;
            }
        } else if (this.mediaCategory != null) {
            // Timeline ids: 131 for a timeline entry, 132 for a folder inside it, and 133 when a
            // row id follows the folder.
            if ((this.folderName != null || this.timelineName != null) && (this.timelineName != null)) {
                if (this.folderName == null) {
                    this.objectType = 131;
                } else if (this.filterValue == null) {
                    this.objectType = 132;
                } else {
                    this.objectType = 133;
                }
            } else if (this.folderName != null) {
                if (this.filterValue == null) {
                    this.objectType = 120;
                } else {
                    this.objectType = 121;
                }
            } else if (this.mediaCategory.equals("Folder")) {
                this.objectType = 110;
            } else if (this.mediaCategory.equals("Timeline")) {
                this.objectType = 130;
            } else if (this.mediaCategory.equals("all")) {
                if (this.filterValue == null) {
                    this.objectType = 140;
                } else {
                    this.objectType = 141;
                }
            }
        } else if (this.videoCategory != null) {
            // Video ids: album plus artist gives 332 or 333, album alone 321 or 322, artist alone
            // 331, and a bucket 311 or 312. Plain categories give the lists 310, 320, 330 and 340,
            // or 341 for one row of the full list.
            if ((this.videoFolderName != null || this.videoAlbumName != null || this.videoArtistName != null) && this.videoAlbumName != null) {
                if (this.videoArtistName != null) {
                    if (this.filterValue == null) {
                        this.objectType = 332;
                    } else {
                        this.objectType = 333;
                    }
                } else if (this.filterValue == null) {
                    this.objectType = 321;
                } else {
                    this.objectType = 322;
                }
            } else if (this.videoArtistName != null) {
                this.objectType = 331;
            } else if (this.videoFolderName != null) {
                if (this.filterValue == null) {
                    this.objectType = 311;
                } else {
                    this.objectType = 312;
                }
            } else if (this.videoCategory.equals("Folder")) {
                this.objectType = 310;
            } else if (this.videoCategory.equals("Albums")) {
                this.objectType = 320;
            } else if (this.videoCategory.equals("Artists")) {
                this.objectType = 330;
            } else if (this.videoCategory.equals("all")) {
                if (this.filterValue == null) {
                    this.objectType = 340;
                } else {
                    this.objectType = 341;
                }
            }
        } else if (this.audioCategory == null) {
        } else {
            // Audio ids follow the video pattern. For example
            // "Audio@0/Albums@Audio/12@Albums/345$" fills audioCategory "Albums", audioAlbumId
            // "12" and filterValue "345", which gives 212.
            if ((this.audioAlbumId != null || this.audioArtistName != null || this.audioGenreName != null) && this.audioAlbumId != null) {
                if (this.audioArtistName != null) {
                    if (this.filterValue == null) {
                        this.objectType = 232;
                    } else {
                        this.objectType = 233;
                    }
                } else if (this.filterValue == null) {
                    this.objectType = 211;
                } else {
                    this.objectType = 212;
                }
            } else if (this.audioArtistName != null) {
                this.objectType = 231;
            } else if (this.audioGenreName != null) {
                if (this.filterValue == null) {
                    this.objectType = 221;
                } else {
                    this.objectType = 222;
                }
            } else if (this.audioCategory.equals("Albums")) {
                this.objectType = 210;
            } else if (this.audioCategory.equals("Artists")) {
                this.objectType = 230;
            } else if (this.audioCategory.equals("Genre")) {
                this.objectType = 220;
            } else if (this.audioCategory.equals("all")) {
                if (this.filterValue == null) {
                    this.objectType = 240;
                } else {
                    this.objectType = 241;
                }
            }
        }
    }

    /**
     * Sets totalMatches to the number of entries in the directory, counting subfolders and hidden
     * files. It leaves totalMatches unchanged when the path is null or missing or the storage is
     * shared; a path that cannot be listed gives 0.
     */
    private void countFolderFiles(String folderPath) {
        if (folderPath != null && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            File folder = new File(folderPath);
            if (folder.exists()) {
                int fileCount = 0;
                if (folder.listFiles() != null) {
                    fileCount = folder.listFiles().length;
                }
                this.totalMatches = fileCount;
            }
        }
    }

    /**
     * Uses the same code mapping as getUriForType and buildAllItemId. addMediaStoreFiles uses all
     * three with one code, so they must change together.
     */
    private void setMediaTypeForCode(int code) {
        if (code == 1) {
            this.mediaType = "Audio";
        } else if (code == 2) {
            this.mediaType = "Video";
        } else if (code == 3) {
            this.mediaType = "Images";
        } else {
            // Any other code falls back to audio, as getUriForType and buildAllItemId also do.
            this.mediaType = "Audio";
        }
    }

    /**
     * Fills one page of a folder listing. With isFolderContext the registered shared folders are
     * listed as containers. Otherwise the folder's subdirectories come first, then its media store
     * rows for audio, video and images, then any remaining plain files. A single running position
     * over these phases is compared with startIndex, and each phase stops once returnedCount
     * reaches requestCount.
     */
    private void browseFolder(File folder, DIDLContent didl, String filter, Object parent, boolean restricted, boolean isFolderContext) {
        File[] children;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            // The page count starts from zero here, so a caller's earlier returnedCount does not
            // shorten the page.
            this.returnedCount = 0;
            int folderIndex = 0;
            if (folder != null) {
                // Paths of the folder's media store rows, so the plain-file pass does not add
                // them a second time.
                List<String> seen = new LinkedList<>();
                // In the folder context the folder argument is not listed itself; the registered
                // folders stand in for its children.
                if (isFolderContext) {
                    ArrayList<File> folders = FolderRegistry.getFolders();
                    children = folders.toArray(new File[folders.size()]);
                } else {
                    children = folder.listFiles();
                }
                // Visible names come before hidden ones, then the order is case-insensitive by
                // name. listFiles has no set order, so sorting lets the same startIndex pick the
                // same entries across page requests while the folder is unchanged.
                Arrays.sort(children, new FileNameComparator());
                for (File f : children) {
                    if (f.isDirectory()) {
                        // Directories before startIndex still advance folderIndex, so a later page
                        // starts counting from the same place.
                        if (folderIndex >= this.startIndex && this.returnedCount < this.requestCount) {
                            int childCount = 0;
                            if (f.listFiles() != null) {
                                childCount = f.listFiles().length;
                            }
                            // The child's id holds its Base64 path and ends in "@FolderItems",
                            // which parseObjectId maps back to objectType 410 with folderItemsMode
                            // false. Its child count is the number of entries listFiles returns
                            // for it.
                            addFolderContainer(didl, filter, "Folders@0/" + encodeBase64(f.getAbsolutePath()) + "@FolderItems", childCount, parent, true, f.getName());
                            this.returnedCount++;
                        }
                        folderIndex++;
                    }
                }
                // The three media store passes share the page and the seen list. Each runs only
                // while there is room, and each continues from the position the previous one
                // returned.
                if (!isFolderContext) {
                    int mediaIndex = folderIndex;
                    if (this.returnedCount < this.requestCount) {
                        mediaIndex = addMediaStoreFiles(1, folder, didl, filter, parent, restricted, seen, folderIndex);
                    }
                    if (this.returnedCount < this.requestCount) {
                        mediaIndex = addMediaStoreFiles(2, folder, didl, filter, parent, restricted, seen, mediaIndex);
                    }
                    if (this.returnedCount < this.requestCount) {
                        mediaIndex = addMediaStoreFiles(3, folder, didl, filter, parent, restricted, seen, mediaIndex);
                    }
                    int fileIndex = mediaIndex;
                    // Plain files come last. Files already added from the media store are skipped
                    // without advancing fileIndex, and directories were counted in the first loop.
                    for (File child : children) {
                        if (!seen.contains(child.getAbsolutePath())) {
                            if (!child.isDirectory()) {
                                if (fileIndex >= this.startIndex && this.returnedCount < this.requestCount) {
                                    String oid = "Folders@0/" + encodeBase64(child.getAbsolutePath()) + "$";
                                    // Parsing the file's own id sets mediaType to "Folders", which
                                    // addFileItem needs to build a folder item. It also replaces
                                    // filterValue, folderItemsMode and objectType of the request
                                    // being browsed.
                                    parseObjectId(oid);
                                    addFileItem(child, didl, filter, parent, oid, restricted);
                                    this.returnedCount++;
                                } else if (this.returnedCount >= this.requestCount) {
                                    // Once the page is full the rest of the folder is not
                                    // examined.
                                    return;
                                }
                                fileIndex++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds up to requestCount rows of the cursor from startIndex on, trimming the count as
     * clampRange does, with zero meaning all remaining rows. A start that is negative or past the
     * end adds nothing and leaves returnedCount as it was.
     */
    private void browseCursor(Cursor cursor, DIDLContent didl, String filter, Object parent, boolean restricted) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) && cursor != null) {
            int totalCount = cursor.getCount();
            if (this.startIndex < totalCount && this.startIndex >= 0) {
                // For example 12 rows, start 10 and count 5 give a page of 2 rows.
                if (this.requestCount == 0 || this.startIndex + this.requestCount > totalCount) {
                    this.requestCount = totalCount - this.startIndex;
                }
                // The page size is counted up front, since every row in the window is added.
                this.returnedCount = this.requestCount;
                cursor.moveToPosition(this.startIndex);
                for (int position = this.startIndex; position < this.startIndex + this.requestCount; position++) {
                    long fileId = cursor.getLong(cursor.getColumnIndex("_id"));
                    // Re-parsing the row's id under the parent sets mediaType for addItem. For
                    // parent "Audio@0/all@Audio" and _id 57 it parses "Audio@0/all@Audio/57$" and
                    // leaves mediaType "Audio".
                    parseObjectId(parent + "/" + fileId + "$");
                    addItem(cursor, didl, filter, parent, restricted);
                    cursor.moveToNext();
                }
            }
        }
    }

    /**
     * Adds one container to the result, with album art for album, video bucket and image bucket
     * children. It uses the objectIdRaw's short form as the id, except for those three kinds,
     * whose full id is set again after the art lookup.
     */
    private void addContainer(DIDLContent didl, String filter, String objectIdRaw, int childCount, Object parentId, boolean restricted, String title) {
        // Fixed containers get their short code, for example "Audio@0/Albums@Audio" gives "7".
        // Album, video bucket and image bucket children give the bare album or bucket id:
        // "Audio@0/Albums@Audio/12@Albums" loses its 21-character prefix and 7-character "@Albums"
        // suffix and yields "12", the value the art queries below look up.
        String id = toObjectCode(objectIdRaw);
        String parent = toShortObjectCode((String) parentId);
        Container container = new Container();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            String artUri = null;
            Cursor artCursor = null;
            container.setId(id);
            container.setParentID(parent);
            // The child count is written only when the filter is "*" or names @childCount; a null
            // filter leaves it out.
            if (filter != null && (filter.equals("*") || filter.contains("@childCount"))) {
                container.setChildCount(childCount);
            }
            container.setRestricted(restricted);
            // A null title and the literal "<unknown>" both become "unknown".
            if (title == null || title.equals("<unknown>")) {
                container.setTitle("unknown");
            } else {
                container.setTitle(title);
            }
            // A video bucket's art is that of its first video row, and hasThumbnail decides from
            // the current objectType whether a frame is used.
            if (parentId != null && parentId.toString().contains("Video@0/Folder@Video")) {
                artCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "(bucket_id=? )", new String[]{id}, null);
                if (artCursor != null) {
                    if (artCursor.getCount() > 0) {
                        artCursor.moveToFirst();
                        String firstVideoId = artCursor.getString(artCursor.getColumnIndex("_id"));
                        if (hasThumbnail(firstVideoId, artCursor.getString(artCursor.getColumnIndex("_data")))) {
                            artUri = getServerPath() + "/thumb/" + encodeUrl(("Video@0/all@Video/" + firstVideoId + "$") + "$") + ".jpg";
                        }
                    }
                }
                // The lookup needed the bare bucket id; the container itself keeps the full
                // path-form id so it can be browsed again.
                container.setId(objectIdRaw);
            } else if (parentId != null && parentId.toString().contains("Audio@0/Albums@Audio")) {
                // An album's art comes from its first track, looked up by album id.
                artCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "(album_id=? )", new String[]{id}, null);
                if (artCursor != null) {
                    if (artCursor.getCount() > 0) {
                        artCursor.moveToFirst();
                        String albumTrackId = artCursor.getString(artCursor.getColumnIndex("_id"));
                        if (hasThumbnail(albumTrackId, artCursor.getString(artCursor.getColumnIndex("_data")))) {
                            artUri = getServerPath() + "/thumb/" + encodeUrl(("Audio@0/all@Audio/" + albumTrackId + "$") + "$") + ".jpg";
                        }
                    }
                }
                container.setId(objectIdRaw);
            } else if (parentId != null && parentId.toString().contains("Images@0/Folder@Images")) {
                // An image bucket uses its newest image, by datetaken, as art with no existence
                // check, because every image can serve as its own thumbnail.
                artCursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "(bucket_id=? )", new String[]{id}, "datetaken DESC");
                if (artCursor != null) {
                    if (artCursor.getCount() > 0) {
                        artCursor.moveToFirst();
                        artUri = getServerPath() + "/thumb/" + encodeUrl(("Images@0/all@Images/" + artCursor.getString(artCursor.getColumnIndex("_id")) + "$") + "$") + ".jpg";
                    }
                }
                container.setId(objectIdRaw);
            }
            // The art link is marked with the JPEG_TN DLNA profile.
            if (artUri != null) {
                DIDLObject.Property<URI> albumArt = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(artUri));
                albumArt.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
                container.addProperty(albumArt);
            }
            if (artCursor != null) {
                artCursor.close();
            }
            didl.addContainer(container);
            // Every container added here counts toward the page, including the fixed ones listed
            // in browse cases 1, 100, 200 and 300.
            this.returnedCount++;
        }
    }

    /**
     * Adds a folder container for browseFolder. There is no art lookup and returnedCount is not
     * changed, since browseFolder counts its own entries.
     */
    private void addFolderContainer(DIDLContent didl, String filter, String objectIdRaw, int childCount, Object parentId, boolean restricted, String title) {
        String id = toObjectCode(objectIdRaw);
        String parent = toShortObjectCode((String) parentId);
        Container container = new Container();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            container.setId(id);
            container.setParentID(parent);
            if (filter != null && (filter.equals("*") || filter.contains("@childCount"))) {
                container.setChildCount(childCount);
            }
            container.setRestricted(restricted);
            // title must not be null here, unlike in addContainer; browseFolder always passes a
            // file name.
            if (title.equals("<unknown>")) {
                container.setTitle("unknown");
            } else {
                container.setTitle(title);
            }
            didl.addContainer(container);
        }
    }

    /**
     * Adds the media rows of one type that sit directly in the folder and returns the running
     * position for the next phase. Every matching path is put in seen, whether it is on this page
     * or not.
     */
    private int addMediaStoreFiles(int categoryId, File folder, DIDLContent didl, String filter, Object parent, boolean restricted, List<String> seen, int globalIndex) {
        Cursor cursor = null;
        try {
            // The LIKE pattern finds any row whose path contains the folder path, including rows
            // in its subfolders. The null projection returns every column, so addItem finds
            // _display_name.
            cursor = getResolver().query(getUriForType(categoryId), null, "_data like ?", new String[]{"%" + folder.getAbsolutePath() + "%"}, null);
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int mediaId = cursor.getInt(cursor.getColumnIndex("_id"));
                    String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                    // Narrows the LIKE match to direct children: for folder "/sdcard/Music", the
                    // row "/sdcard/Music/Rock/a.mp3" is skipped.
                    if (isInDirectory(folder, filePath)) {
                        // Every media row of the folder is marked, listed on this page or not, so
                        // the plain-file pass never lists it again.
                        seen.add(filePath);
                        if (globalIndex >= this.startIndex && this.returnedCount < this.requestCount) {
                            // The two-element array tells addItem to use the folder id as parentID
                            // and the row's "all" id as the item id.
                            String[] parents = new String[]{(String) parent, buildAllItemId(categoryId, mediaId)};
                            // Sets mediaType from the same code used for the query, so addItem
                            // builds an item of the matching class.
                            setMediaTypeForCode(categoryId);
                            addItem(cursor, didl, filter, parents, restricted);
                            this.returnedCount++;
                        } else {
                            if (this.totalMatches < this.requestCount) {
                                return globalIndex;
                            }
                            globalIndex++;
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return globalIndex;
    }

    /**
     * Builds the item for a plain file in a shared folder. The res, date and art parts follow the
     * filter the same way as in addItem, with values taken from the file itself instead of from a
     * media row.
     */
    private void addFileItem(File file, DIDLContent didl, String filter, Object parent, String objectIdRaw, boolean restricted) {
        if (file == null) {
            return;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            return;
        }
        String encodedPath = encodeBase64(file.getAbsolutePath());
        // An empty encoding adds nothing.
        if (encodedPath.length() <= 0) {
            return;
        }
        String parentCode = toShortObjectCode((String) parent);
        String name = file.getName();
        FolderItem item;
        // mediaType must be "Folders" here; browseFolder ensures it by parsing the file's own
        // folder id just before calling.
        if (this.mediaType.equals("Folders")) {
            item = new FolderItem();
        } else {
            item = null;
        }
        item.setFilePath(file.getAbsolutePath());
        item.setId(objectIdRaw);
        item.setParentID(parentCode);
        item.setRestricted(restricted);
        item.setTitle(name);
        // The resource is written only when the filter is "*" or names a res@ field.
        if (filter != null && (filter.contains("res@") || filter.equals("*"))) {
            Res resource = new Res();
            // The MIME type comes from the file name's extension through MimeTypeMap; an unknown
            // extension gives "*".
            String detectedMime = getMimeType(file.getAbsolutePath());
            String profile = "";
            String flags = "";
            String mimeType = detectedMime == null ? "*" : detectedMime;
            int width = 0;
            int height;
            // The DLNA profile comes from text inside the MIME type: audio with mp4 or 3gpp gives
            // AAC_ISO_320, audio with mpeg gives MP3, video/mp4 gives the AVC profile, and other
            // mpeg video gives MPEG_PS_NTSC. Other audio and video types carry no profile.
            if (mimeType.indexOf("audio") != -1) {
                flags = "01500000000000000000000000000000";
                if (mimeType.indexOf("mp4") == -1) {
                    if (mimeType.indexOf("mpeg") != -1) {
                        profile = "MP3";
                    } else if (mimeType.indexOf("3gpp") != -1) {
                        profile = "AAC_ISO_320";
                    }
                } else {
                    profile = "AAC_ISO_320";
                }
                height = 0;
            } else if (mimeType.indexOf("video") != -1) {
                flags = "01500000000000000000000000000000";
                if (mimeType.equals("video/mp4")) {
                    profile = "AVC_MP4_BL_CIF15_AAC_520";
                } else if (mimeType.indexOf("mpeg") != -1) {
                    profile = "MPEG_PS_NTSC";
                }
                height = 0;
            } else if (mimeType.indexOf("image") != -1) {
                flags = "00D00000000000000000000000000000";
                if (mimeType.indexOf("image/jpeg") != -1) {
                    int outWidth;
                    int outHeight;
                    // The lock is a string literal, which the language interns, so the bounds
                    // decodes of all instances, here and in addItem, run one at a time, each after
                    // a 10 ms pause.
                    synchronized ("decodeStreamSyncFlag") {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                        InputStream stream;
                        try {
                            stream = new FileInputStream(file.getAbsoluteFile());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            stream = null;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inJustDecodeBounds makes BitmapFactory read only the image size into
                        // outWidth and outHeight, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        outWidth = options.outWidth;
                        outHeight = options.outHeight;
                        // The full-size resolution goes on the main resource only when the filter
                        // asks for it.
                        if (filter.contains("res@resolution") || filter.equals("*")) {
                            resource.setResolution(outWidth, outHeight);
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Both sides must pass each threshold. 5000x4000 is not JPEG_LRG because 4000
                    // is under 4096, so it becomes JPEG_MED with a half-size variant of 2500x2000;
                    // 800x600 stays JPEG_SM at full size.
                    if (outWidth >= 4096 && outHeight >= 4096) {
                        profile = "JPEG_LRG";
                        height = outHeight / 8;
                        width = outWidth / 8;
                    } else if (outWidth >= 1024 && outHeight >= 768) {
                        profile = "JPEG_MED";
                        height = outHeight / 2;
                        width = outWidth / 2;
                    } else {
                        profile = "JPEG_SM";
                        height = outHeight;
                        width = outWidth;
                    }
                } else {
                    mimeType.indexOf("image/png");
                    height = 0;
                }
            } else {
                height = 0;
            }
            // An MP3 file gives
            // "http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=" followed by
            // the flags. A file with an unknown type has neither profile nor flags and gives
            // "http-get:*:*:DLNA.ORG_OP=01;".
            String protocolInfo = new StringBuilder().append("http-get:*:").append(mimeType).append(":")
                    .append(profile.length() > 0 ? "DLNA.ORG_PN=" : "").append(profile).append(profile.length() > 0 ? ";" : "")
                    .append("DLNA.ORG_OP=01;").append(flags.length() > 0 ? "DLNA.ORG_FLAGS=" : "").append(flags).toString();
            resource.setProtocolInfo(new ProtocolInfo(protocolInfo));
            // The size is the file's length at the moment the item is built.
            if (filter.contains("res@size") || filter.equals("*")) {
                resource.setSize(file.length());
            }
            // The resource path keeps the file's own extension, for example ".mp3"; a name without
            // a dot gets ".jpg".
            int dotIndex = name.lastIndexOf(".");
            String itemExt = ".jpg";
            if (dotIndex >= 0) {
                itemExt = name.substring(dotIndex);
            }
            // The resource path is the URL-encoded object id plus that extension.
            resource.setValue(getServerPath() + "/res/" + encodeUrl(objectIdRaw) + itemExt);
            item.addResource(resource);
            // Large images also get a small JPEG variant
            if (profile.equals("JPEG_MED") || profile.equals("JPEG_LRG")) {
                Res smallResource = new Res();
                if (filter.indexOf("@id") == -1) {
                    filter.indexOf("res");
                }
                String smallProtocolInfo = new StringBuilder().append("http-get:*:").append(mimeType).append(":").append("DLNA.ORG_PN=")
                        .append("JPEG_SM").append(";").append("DLNA.ORG_OP=01;")
                        .append(flags.length() > 0 ? "DLNA.ORG_FLAGS=" : "").append(flags).toString();
                smallResource.setProtocolInfo(new ProtocolInfo(smallProtocolInfo));
                // Inside this block the filter is "*" or contains "res@", and the latter always
                // contains "res", so size and scaled resolution are written only for "*".
                if (filter.indexOf("@id") == -1 && filter.indexOf("res") == -1) {
                    smallResource.setSize(file.length());
                    smallResource.setResolution(width, height);
                }
                // The small variant's path puts "SM" between the encoded id and the extension.
                smallResource.setValue(getServerPath() + "/res/" + encodeUrl(objectIdRaw) + "SM" + itemExt);
                item.addResource(smallResource);
            }
        }
        // A zero lastModified, which File gives for a missing or unreadable file, leaves the date
        // out.
        if (filter != null && (filter.contains("dc:date") || filter.equals("*"))) {
            long lastModified = file.lastModified();
            Timestamp timestamp;
            if (lastModified != 0L) {
                timestamp = new Timestamp(lastModified);
            } else {
                timestamp = null;
            }
            if (timestamp != null) {
                // The date is written in the device's default time zone, without a zone
                // designator.
                String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(timestamp);
                item.addProperty(new DIDLObject.Property.DC.DATE(date));
            }
        }
        // fileId is the text between the last '/' and the first '$'. The category is read from the
        // encoded id in the thumbnail path, and for the "Folders@0/..." ids browseFolder passes it
        // is "Folders", which matches neither branch below.
        if (filter != null && (filter.contains("upnp:albumArtURI") || filter.equals("*"))) {
            String thumbUrl = getServerPath() + "/thumb/" + encodeUrl(objectIdRaw) + ".jpg";
            int slashIndex = objectIdRaw.lastIndexOf("/");
            int dollarIndex = objectIdRaw.indexOf("$");
            int thumbIndex = thumbUrl.indexOf("thumb/");
            int percentIndex = thumbUrl.indexOf("%");
            String fileId = objectIdRaw.substring(slashIndex + 1, dollarIndex);
            // The encoded id starts with the media type, followed by an escaped '@'
            String category = thumbUrl.substring(thumbIndex + 6, percentIndex);
            // hasThumbnail runs before the category test and bases its answer on the current
            // objectType.
            if (hasThumbnail(fileId, encodedPath) && (category.equals("Video") || category.equals("Audio"))) {
                DIDLObject.Property<URI> art = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(thumbUrl));
                art.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
                item.addProperty(art);
            } else if (category.equals("Images")) {
                DIDLObject.Property<URI> art = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(thumbUrl));
                art.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
                item.addProperty(art);
            }
        }
        didl.addItem(item);
    }

    /**
     * Adds one media row as an item. parent is either a container id string, from which the item
     * id is built as parent + "/" + _id + "$", or a two-element array of parentID and item id. The
     * class follows mediaType, and the res, date and art parts follow the filter.
     */
    private void addItem(Cursor cursor, DIDLContent didl, String filter, Object parent, boolean restricted) {
        if (cursor == null) {
            return;
        }
        String itemIdOverride;
        String parentId;
        // The array form comes from addMediaStoreFiles: the folder's id and the row's "all" id.
        if (parent instanceof String[]) {
            String[] parents = (String[]) parent;
            parentId = parents[0];
            itemIdOverride = parents[1];
        } else {
            itemIdOverride = null;
            parentId = null;
        }
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            return;
        }
        int index = cursor.getColumnIndex("_id");
        if (index <= -1) {
            return;
        }
        long itemId = cursor.getLong(index);
        String itemObjectId;
        if (itemIdOverride == null) {
            // For parent "Audio@0/all@Audio" and _id 57 the id is "Audio@0/all@Audio/57$".
            itemObjectId = parent + "/" + itemId + "$";
        } else {
            itemObjectId = itemIdOverride;
        }
        // A string parent is stored in its short form ("Audio@0/all@Audio" becomes "4"), while the
        // array form's parent is stored as given.
        if (parentId == null) {
            parentId = toShortObjectCode((String) parent);
        }
        String data = cursor.getString(cursor.getColumnIndex("_data"));
        int nameIndex = cursor.getColumnIndex("_display_name");
        // The title is _display_name when the cursor has that column and otherwise the title
        // column. getColumnIndexOrThrow throws when neither exists.
        String title = cursor.getString(nameIndex <= -1 ? cursor.getColumnIndexOrThrow("title") : nameIndex);
        // With no title the file name without its last extension is used: "/sdcard/DCIM/a.b.jpg"
        // gives "a.b", and a name without a dot is used whole.
        if (title == null) {
            int dotIndex = data.lastIndexOf(".");
            int nameStart = data.lastIndexOf(File.separatorChar) + 1;
            if (dotIndex != -1) {
                title = data.substring(nameStart, dotIndex);
            } else {
                title = data.substring(nameStart);
            }
        }
        Item item;
        String refId;
        ObjectBase fileItem;
        // Items listed under a view other than their type's "all" container get a refID pointing
        // at their copy there. Rows listed directly under "all" (short parent 8, B or 4) get none.
        if (this.mediaType.equals("Video")) {
            VideoItem videoItem = new VideoItem();
            item = videoItem;
            fileItem = videoItem;
            if (parentId.equals("8")) {
                refId = null;
            } else {
                refId = "Video@0/all@Video/" + itemId + "$";
            }
        } else if (this.mediaType.equals("Images")) {
            ImageItem imageItem = new ImageItem();
            item = imageItem;
            fileItem = imageItem;
            if (parentId.equals("B")) {
                refId = null;
            } else {
                refId = "Images@0/all@Images/" + itemId + "$";
            }
        } else if (!this.mediaType.equals("Audio")) {
            if (!this.mediaType.equals("Folders")) {
                return;
            }
            FolderItem folderItem = new FolderItem();
            item = folderItem;
            fileItem = folderItem;
            refId = null;
        } else {
            AudioItem audioItem = new AudioItem();
            item = audioItem;
            fileItem = audioItem;
            if (parentId.equals("4")) {
                refId = null;
            } else {
                refId = "Audio@0/all@Audio/" + itemId + "$";
            }
        }
        // The item keeps the row's file path.
        fileItem.setFilePath(data);
        if (itemIdOverride != null) {
            item.setId(itemIdOverride);
        } else {
            item.setId(itemObjectId);
        }
        item.setParentID(parentId);
        if (refId != null) {
            item.setRefID(refId);
        }
        item.setRestricted(restricted);
        item.setTitle(title);
        // Audio items carry album and artist when those are present and the filter asks for them.
        // The track number is always written, as it does not depend on the filter.
        if (this.mediaType.equals("Audio")) {
            int idx = cursor.getColumnIndex("album");
            if (idx > -1) {
                String val = cursor.getString(idx);
                if (val != null && !val.equals("") && filter != null && (filter.contains("upnp:album") || filter.equals("*"))) {
                    item.replaceFirstProperty(new DIDLObject.Property.UPNP.ALBUM(val));
                }
            }
            idx = cursor.getColumnIndex("artist");
            if (idx > -1) {
                String val = cursor.getString(idx);
                if (val != null && !val.equals("") && filter != null && (filter.contains("upnp:artist") || filter.equals("*"))) {
                    item.addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(val)));
                }
            }
            int trackIdx = cursor.getColumnIndex("track");
            item.replaceFirstProperty(new DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER(cursor.getInt(trackIdx)));
        }
        // Same res rules as in addFileItem, except that the MIME type and size come from the media
        // row, and duration is added.
        if (filter != null && (filter.contains("res@") || filter.equals("*"))) {
            Res resource = new Res();
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            String profile = "";
            String flags = "";
            int height;
            int width;
            if (mimeType.indexOf("audio") != -1) {
                flags = "01500000000000000000000000000000";
                if (mimeType.indexOf("mp4") == -1) {
                    if (mimeType.indexOf("mpeg") != -1) {
                        profile = "MP3";
                    } else if (mimeType.indexOf("3gpp") != -1) {
                        profile = "AAC_ISO_320";
                    }
                } else {
                    profile = "AAC_ISO_320";
                }
                width = 0;
                height = 0;
            } else if (mimeType.indexOf("video") != -1) {
                flags = "01500000000000000000000000000000";
                if (mimeType.equals("video/mp4")) {
                    profile = "AVC_MP4_BL_CIF15_AAC_520";
                } else if (mimeType.indexOf("mpeg") != -1) {
                    profile = "MPEG_PS_NTSC";
                }
                width = 0;
                height = 0;
            } else if (mimeType.indexOf("image") != -1) {
                flags = "00D00000000000000000000000000000";
                if (mimeType.indexOf("image/jpeg") != -1) {
                    int outWidth;
                    int outHeight;
                    synchronized ("decodeStreamSyncFlag") {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                        }
                        InputStream stream;
                        try {
                            stream = new FileInputStream(data);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            stream = null;
                        }
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, options);
                        outWidth = options.outWidth;
                        outHeight = options.outHeight;
                        if (filter.contains("res@resolution") || filter.equals("*")) {
                            resource.setResolution(outWidth, outHeight);
                        }
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Same size classes and thresholds as in addFileItem, written here with a
                    // divisor: 2 for JPEG_MED and 1 for JPEG_SM.
                    if (outWidth >= 4096 && outHeight >= 4096) {
                        profile = "JPEG_LRG";
                        height = outHeight / 8;
                        width = outWidth / 8;
                    } else {
                        int scale;
                        if (outWidth >= 1024 && outHeight >= 768) {
                            profile = "JPEG_MED";
                            scale = 2;
                        } else {
                            profile = "JPEG_SM";
                            scale = 1;
                        }
                        height = outHeight / scale;
                        width = outWidth / scale;
                    }
                } else {
                    mimeType.indexOf("image/png");
                    width = 0;
                    height = 0;
                }
            } else {
                width = 0;
                height = 0;
            }
            String protocolInfo = new StringBuilder().append("http-get:*:").append(mimeType).append(":")
                    .append(profile.length() > 0 ? "DLNA.ORG_PN=" : "").append(profile).append(profile.length() > 0 ? ";" : "")
                    .append("DLNA.ORG_OP=01;").append(flags.length() > 0 ? "DLNA.ORG_FLAGS=" : "").append(flags).toString();
            resource.setProtocolInfo(new ProtocolInfo(protocolInfo));
            // The size comes from the row's _size column when the projection has it.
            if (filter.contains("res@size") || filter.equals("*")) {
                int sizeIdx = cursor.getColumnIndex("_size");
                if (sizeIdx > -1) {
                    resource.setSize(cursor.getLong(sizeIdx));
                }
            }
            // The duration column holds milliseconds, which become H:MM:SS padded to two digits.
            // For example 3725000 ms is 3725 s, 62 minutes in all, and gives "01:02:05". Hours are
            // not capped, so 100 hours give "100:00:00".
            if (filter.equals("*") || filter.contains("res@duration")) {
                int durationIdx = cursor.getColumnIndex("duration");
                if (durationIdx > -1) {
                    int totalSeconds = (int) (cursor.getLong(durationIdx) / 1000L);
                    int totalMinutes = totalSeconds / 60;
                    int durationHour = totalMinutes / 60;
                    int durationSec = totalSeconds % 60;
                    String hourStr = String.valueOf(durationHour);
                    String minStr = String.valueOf(totalMinutes - durationHour * 60);
                    String secStr = String.valueOf(durationSec);
                    resource.setDuration((hourStr.length() < 2 ? "0" + hourStr : hourStr) + ":" + (minStr.length() < 2 ? "0" + minStr : minStr) + ":"
                            + (secStr.length() < 2 ? "0" + secStr : secStr));
                }
            }
            // The extension is the title's text from its last dot on; a title with no dot gets
            // ".jpg".
            int dotIndex = title.lastIndexOf(".");
            String itemExt = ".jpg";
            if (dotIndex >= 0) {
                itemExt = title.substring(dotIndex);
            }
            // Resource paths are built from itemObjectId, so they use the id this listing gives
            // the item, not its refID.
            resource.setValue(getServerPath() + "/res/" + encodeUrl(itemObjectId) + itemExt);
            item.addResource(resource);
            // Large images also get a small JPEG variant
            if (profile.equals("JPEG_MED") || profile.equals("JPEG_LRG")) {
                Res smallResource = new Res();
                if (filter.indexOf("@id") == -1) {
                    filter.indexOf("res");
                }
                String smallProtocolInfo = new StringBuilder().append("http-get:*:").append(mimeType).append(":").append("DLNA.ORG_PN=")
                        .append("JPEG_SM").append(";").append("DLNA.ORG_OP=01;")
                        .append(flags.length() > 0 ? "DLNA.ORG_FLAGS=" : "").append(flags).toString();
                smallResource.setProtocolInfo(new ProtocolInfo(smallProtocolInfo));
                // As in addFileItem, the small variant's size and resolution are written only when
                // the filter is "*".
                if (filter.indexOf("@id") == -1 && filter.indexOf("res") == -1) {
                    smallResource.setSize(cursor.getLong(cursor.getColumnIndex("_size")));
                    smallResource.setResolution(width, height);
                }
                smallResource.setValue(getServerPath() + "/res/" + encodeUrl(itemObjectId) + "SM" + itemExt);
                item.addResource(smallResource);
            }
        }
        // date_modified and date_added hold seconds, hence the multiplication by 1000. A
        // date_modified of 0 or less falls back to date_added.
        if (filter != null && (filter.contains("dc:date") || filter.equals("*"))) {
            int modifiedIdx = cursor.getColumnIndex("date_modified");
            int addedIdx = cursor.getColumnIndex("date_added");
            long dateModified = cursor.getLong(modifiedIdx);
            Timestamp timestamp;
            if (dateModified > 0L) {
                timestamp = new Timestamp(dateModified * 1000L);
            } else {
                long dateAdded = cursor.getLong(addedIdx);
                timestamp = new Timestamp(dateAdded * 1000L);
            }
            String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(timestamp);
            item.addProperty(new DIDLObject.Property.DC.DATE(date));
        }
        // The art path uses the refID when there is one, so the same row gets one thumbnail path
        // whichever view lists it.
        if (filter != null && (filter.contains("upnp:albumArtURI") || filter.equals("*"))) {
            if (refId != null) {
                itemObjectId = refId;
            }
            String thumbUrl = getServerPath() + "/thumb/" + encodeUrl(itemObjectId) + ".jpg";
            int slashIndex = itemObjectId.lastIndexOf("/");
            int dollarIndex = itemObjectId.indexOf("$");
            int thumbIndex = thumbUrl.indexOf("thumb/");
            int percentIndex = thumbUrl.indexOf("%");
            String fileId = itemObjectId.substring(slashIndex + 1, dollarIndex);
            // The encoded id starts with the media type, followed by an escaped '@'
            String category = thumbUrl.substring(thumbIndex + 6, percentIndex);
            // Audio and video get art only when hasAlbumArt can actually decode it for this row.
            if (hasAlbumArt(category, fileId, data) && (category.equals("Video") || category.equals("Audio"))) {
                DIDLObject.Property<URI> art = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(thumbUrl));
                art.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
                item.addProperty(art);
            } else if (category.equals("Images")) {
                DIDLObject.Property<URI> art = new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(thumbUrl));
                art.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
                item.addProperty(art);
            }
        }
        didl.addItem(item);
    }

    /**
     * Returns false when startIndex is negative or at or past totalCount; otherwise it trims
     * requestCount to what remains. With totalCount 25 and start 20, a count of 0 or 10 becomes 5,
     * and start 25 gives false.
     */
    private boolean clampRange(int totalCount) {
        if (this.startIndex >= totalCount || this.startIndex < 0) {
            return false;
        }
        if (this.requestCount == 0 || this.startIndex + this.requestCount > totalCount) {
            this.requestCount = totalCount - this.startIndex;
        }
        return true;
    }

    /**
     * Returns a frame of the video at the given path, or null when the file cannot be opened or
     * decoded. TargetApi only silences the lint API level check.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public static Bitmap getVideoThumbnail(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // With no time argument the retriever picks a representative frame.
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on every path, including failures.
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Input that is not valid Base64 is returned unchanged, so the caller cannot tell a decoded
     * path from raw text; null stays null.
     */
    private String decodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Base64.DEFAULT decodes the standard alphabet, and the bytes are read as UTF-8 so
            // non-ASCII paths survive.
            encoded = new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encoded;
    }

    /**
     * URL-decodes an id as UTF-8 and puts '+' back wherever the decoder produced a space. On
     * failure the input is returned unchanged.
     */
    public static String decodeUrl(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // URLDecoder turns '+' into a space, and Base64 text in folder ids can hold '+'. As a
            // rule, every space in the decoded id comes out as '+', including spaces that were
            // encoded as "%20".
            return URLDecoder.decode(encoded, "UTF-8").replace(" ", "+");
        } catch (Exception ex) {
            ex.printStackTrace();
            return encoded;
        }
    }

    /**
     * "&amp;" is replaced first and again last, so one level of double escaping is undone:
     * "&amp;lt;" becomes "<" and "&amp;amp;" becomes "&".
     */
    private String unescapeXml(String xml) {
        if (xml == null) {
            return null;
        }
        return xml.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Encodes a path as UTF-8 bytes in Base64 for use inside folder ids; parseObjectId reverses it
     * through decodeBase64.
     */
    private String encodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // Base64.DEFAULT uses the standard alphabet with '+' and '/', which is why folder ids
            // are kept whole instead of being split on '/', and why decodeUrl restores '+'.
            encoded = Base64.encodeToString(encoded.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return encoded;
    }

    /**
     * Form-encodes an id in UTF-8 for resource and thumbnail paths, returning null if UTF-8 were
     * unsupported.
     */
    public static String encodeUrl(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            // For example "Audio@0/all@Audio/57$" becomes "Audio%400%2Fall%40Audio%2F57%24", so
            // the media type is the text before the first '%', which addItem and addFileItem rely
            // on.
            encoded = URLEncoder.encode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            encoded = null;
        }
        return encoded;
    }

    private ContentResolver getResolver() {
        return this.resolverContext.getContentResolver();
    }

    /**
     * Maps fixed container ids to their short codes and cuts the bare album or bucket id out of
     * album and bucket child ids; any other id is returned unchanged.
     */
    private String toObjectCode(String oid) {
        String code;
        if (oid.equals("Audio@0")) {
            code = "1";
        } else if (oid.equals("Audio@0/all@Audio")) {
            code = "4";
        } else if (oid.equals("Audio@0/Genre@Audio")) {
            code = "5";
        } else if (oid.equals("Audio@0/Artists@Audio")) {
            code = "6";
        } else if (oid.equals("Audio@0/Albums@Audio")) {
            code = "7";
        } else if (oid.equals("Video@0")) {
            code = "2";
        } else if (oid.equals("Video@0/all@Video")) {
            code = "8";
        } else if (oid.equals("Video@0/all@Video")) {
            code = "9";
        } else if (oid.equals("Video@0/Albums@Video")) {
            code = "15";
        } else if (oid.equals("Video@0/Artists@Video")) {
            code = "A";
        } else if (oid.equals("Images@0")) {
            code = "3";
        } else if (oid.equals("Images@0/all@Images")) {
            code = "B";
        } else if (oid.equals("Images@0/Timeline@Images")) {
            code = "C";
        } else if (oid.equals("Images@0/Folder@Images")) {
            code = "D";
        } else if (oid.equals("Folders@0")) {
            code = "20";
        } else if (oid.startsWith("Audio@0/Albums@Audio/") || oid.startsWith("Video@0/Folder@Video/")) {
            code = oid.substring(21, oid.length() - 7);
        } else if (!oid.startsWith("Images@0/Folder@Images/")) {
            return oid;
        } else {
            // "Images@0/Folder@Images/" is 23 characters long.
            code = oid.substring(23, oid.length() - 7);
        }
        return code;
    }

    /**
     * Same fixed-container mapping as toObjectCode without cutting child ids, used for parent ids.
     * It needs a non-null id, as equals is called on it.
     */
    private String toShortObjectCode(String oid) {
        String code;
        if (oid.equals("Audio@0")) {
            code = "1";
        } else if (oid.equals("Audio@0/all@Audio")) {
            code = "4";
        } else if (oid.equals("Audio@0/Genre@Audio")) {
            code = "5";
        } else if (oid.equals("Audio@0/Artists@Audio")) {
            code = "6";
        } else if (oid.equals("Audio@0/Albums@Audio")) {
            code = "7";
        } else if (oid.equals("Video@0")) {
            code = "2";
        } else if (oid.equals("Video@0/all@Video")) {
            code = "8";
        } else if (oid.equals("Video@0/all@Video")) {
            code = "9";
        } else if (oid.equals("Video@0/Albums@Video")) {
            code = "15";
        } else if (oid.equals("Video@0/Artists@Video")) {
            code = "A";
        } else if (oid.equals("Images@0")) {
            code = "3";
        } else if (oid.equals("Images@0/all@Images")) {
            code = "B";
        } else if (oid.equals("Images@0/Timeline@Images")) {
            code = "C";
        } else if (oid.equals("Images@0/Folder@Images")) {
            code = "D";
        } else if (oid.equals("Folders@0")) {
            code = "20";
        } else {
            return oid;
        }
        return code;
    }

    /**
     * Code 1 is audio, 2 video and 3 images, with audio for any other value.
     */
    private Uri getUriForType(int categoryId) {
        if (categoryId == 1) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        if (categoryId == 2) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        if (categoryId == 3) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Returns null when the extension maps to no MIME type; addFileItem then writes "*".
     */
    private String getMimeType(String filePath) {
        String mimeType = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Builds the DIDL result for the object prepared by {@link #prepare}: its children when children were
     * requested, otherwise the object's own container entry.
     */
    public DIDLContent browse(int browseFlag, String filter) {
        // One fresh result is built per call. The paging fields hold the page window on entry, and
        // totalMatches and returnedCount describe the result on return.
        DIDLContent didl = new DIDLContent();
        String albumName = null;
        int objectCount;
        String containerId;
        String containerTitle;
        String containerParent;
        Cursor cursor;
        Cursor lookupCursor;
        // Each case starts at the browse objectType that prepare parsed. List cases set
        // totalMatches to the child count before adding the page, and metadata requests set it to
        // 1 and add the object's own container.
        switch (this.objectType) {
            // The root always has four children: Audio, Images and Video, then the shared folders.
            case 1:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    if (this.includeChildren) {
                        this.totalMatches = 4;
                        this.returnedCount = 0;
                        int end;
                        // The page end is capped at 4. For example start 2 and count 5 give end 4,
                        // which adds Video and Folders; count 0 lists to the end.
                        if (this.requestCount != 0 && this.startIndex + this.requestCount <= 4) {
                            end = this.startIndex + this.requestCount;
                        } else {
                            end = 4;
                        }
                        containerParent = "";
                        for (int idx = this.startIndex; idx < end; idx++) {
                            if (idx == 0) {
                                if (isAudioEnabled()) {
                                    containerId = "Audio@0";
                                    containerParent = "0";
                                    containerTitle = "Audio";
                                    objectCount = 3;
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                    objectCount = 0;
                                }
                            } else if (idx == 1) {
                                if (isImageEnabled()) {
                                    containerId = "Images@0";
                                    containerParent = "0";
                                    containerTitle = "Images";
                                    objectCount = 2;
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                    objectCount = 0;
                                }
                            } else if (idx == 2) {
                                if (isVideoEnabled()) {
                                    containerId = "Video@0";
                                    containerParent = "0";
                                    containerTitle = "Video";
                                    objectCount = 2;
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                    objectCount = 0;
                                }
                            } else if (idx == 3) {
                                objectCount = FolderRegistry.getFolders().size();
                                containerTitle = "Folders";
                                containerParent = "0";
                                containerId = "Folders@0";
                            } else {
                                containerTitle = null;
                                containerId = "";
                                objectCount = 0;
                            }
                            if (containerTitle != null) {
                                addContainer(didl, filter, containerId, objectCount, containerParent, true, containerTitle);
                            }
                        }
                    } else {
                        // The root's own child count is one for each enabled media type plus one
                        // for the folders, 4 when all three are enabled.
                        this.totalMatches = 1;
                        objectCount = isAudioEnabled() ? 1 : 0;
                        if (isImageEnabled()) {
                            objectCount++;
                        }
                        objectCount = (isVideoEnabled() ? objectCount + 1 : objectCount) + 1;
                        addContainer(didl, filter, "0", objectCount, "-1", true, "root");
                    }
                }
                break;
            // The images top container has two children, "all" and "Folder". startIndex and
            // requestCount are not applied, so both are always added.
            case 100:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        if (isImageEnabled()) {
                            this.totalMatches = 2;
                            lookupCursor = null;
                            containerParent = "";
                            for (int idx = 1; idx <= 2; idx++) {
                                if (idx == 1) {
                                    // The "all" child's count is the number of image rows, and the
                                    // "Folder" child's the number of distinct buckets.
                                    lookupCursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                    containerId = "Images@0/all@Images";
                                    containerParent = "Images@0";
                                    containerTitle = "all";
                                } else if (idx == 2) {
                                    lookupCursor = getResolver().query(IMAGE_DISTINCT_URI, new String[]{"bucket_id"}, null, null, "bucket_id");
                                    containerId = "Images@0/Folder@Images";
                                    containerParent = "Images@0";
                                    containerTitle = "Folder";
                                } else if (idx == 3) {
                                    lookupCursor = getResolver().query(IMAGE_DISTINCT_URI, new String[]{"bucket_id"}, null, null, "bucket_id");
                                    containerId = "Images@0/Timeline@Images";
                                    containerParent = "Images@0";
                                    containerTitle = "Timeline";
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                }
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                    lookupCursor = null;
                                } else {
                                    objectCount = 0;
                                }
                                if (containerTitle != null) {
                                    addContainer(didl, filter, containerId, objectCount, containerParent, true, containerTitle);
                                }
                            }
                        }
                    } else {
                        // The metadata child count is fixed at two, matching the two children
                        // listed above.
                        this.totalMatches = 1;
                        if (isImageEnabled()) {
                            objectCount = 2;
                        } else {
                            objectCount = 0;
                        }
                        addContainer(didl, filter, "Images@0", objectCount, "0", true, "Images");
                    }
                }
                break;
            // Lists image buckets as containers, with the bucket whose newest image is most recent
            // first.
            case 110:
                if (isImageEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    // The provider wraps the selection in parentheses, so this text closes them
                    // and appends GROUP BY bucket_id. The result has one row per bucket, carrying
                    // the MAX(datetaken) date of BUCKET_DATE_PROJECTION.
                    cursor = getResolver().query(IMAGE_DISTINCT_URI, BUCKET_DATE_PROJECTION, "1=1) GROUP BY (bucket_id", null, "date DESC");
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        String[] args = new String[1];
                        // totalMatches takes the bucket count before clampRange trims the page.
                        if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                            cursor.moveToPosition(this.startIndex);
                            int nameColumnIdx = cursor.getColumnIndex("bucket_display_name");
                            int idColumnIdx = cursor.getColumnIndex("bucket_id");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(nameColumnIdx);
                                args[0] = cursor.getString(idColumnIdx);
                                containerId = "Images@0/Folder@Images/" + args[0] + "@Folder";
                                // Each bucket's child count is found with one extra query per
                                // listed bucket.
                                lookupCursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "bucket_id=?", args, "datetaken DESC");
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, "Images@0/Folder@Images", true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        this.totalMatches = 1;
                        // The metadata child count is the number of buckets.
                        objectCount = cursor != null ? cursor.getCount() : 0;
                        addContainer(didl, filter, "Images@0/Folder@Images", objectCount, "Images@0", true, "Folder");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            // Lists the images of one bucket, newest first, or describes the bucket; folderName
            // holds its bucket id.
            case 120:
                cursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "(bucket_id=? )", new String[]{this.folderName}, "datetaken DESC");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Images@0/Folder@Images/" + this.folderName + "@Folder", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    // The bucket's display name is looked up for the title; with no row it stays
                    // null and addContainer writes "unknown".
                    lookupCursor = getResolver().query(IMAGE_DISTINCT_URI, BUCKET_PROJECTION, "bucket_id=?", new String[]{this.folderName}, null);
                    if (lookupCursor == null || lookupCursor.getCount() <= 0 || !lookupCursor.moveToFirst()) {
                        containerTitle = null;
                    } else {
                        containerTitle = lookupCursor.getString(lookupCursor.getColumnIndex("bucket_display_name"));
                    }
                    if (lookupCursor != null) {
                        lookupCursor.close();
                    }
                    addContainer(didl, filter, "Images@0/Folder@Images/" + this.folderName + "@Folder", objectCount, "Images@0/Folder@Images", true, containerTitle);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            // An item id names one row, which prepare already queried by _id into currentCursor.
            // Only a metadata request adds it, with its id rebuilt from the same parent string;
            // listing an item's children adds nothing. The later item cases work the same way.
            case 121:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Images@0/Folder@Images/" + this.folderName + "@Folder", true);
                }
                break;
            // Lists the distinct bucket display names as timeline entries.
            case 130:
                cursor = getResolver().query(IMAGE_DISTINCT_URI, new String[]{"bucket_display_name"}, null, null, "bucket_display_name");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    String[] args = new String[1];
                    if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                        cursor.moveToPosition(this.startIndex);
                        int nameColumnIdx = cursor.getColumnIndex("bucket_display_name");
                        for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                            containerTitle = cursor.getString(nameColumnIdx);
                            containerId = "Images@0/Timeline@Images/" + containerTitle + "@Timeline";
                            args[0] = containerTitle;
                            lookupCursor = getResolver().query(IMAGE_DISTINCT_URI, new String[]{"bucket_display_name"}, "bucket_display_name=?", args, "bucket_display_name");
                            if (lookupCursor != null) {
                                objectCount = lookupCursor.getCount();
                                lookupCursor.close();
                            } else {
                                objectCount = 0;
                            }
                            addContainer(didl, filter, containerId, objectCount, "Images@0/Timeline@Images", true, containerTitle);
                            cursor.moveToNext();
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Images@0/Timeline@Images", objectCount, "Images@0", true, "Timeline");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 131:
                cursor = getResolver().query(IMAGE_DISTINCT_URI, new String[]{"bucket_display_name"}, "bucket_display_name=?", new String[]{this.timelineName}, "bucket_display_name");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    if (cursor != null) {
                        int total = this.totalMatches = cursor.getCount();
                        String[] pairArgs = new String[2];
                        pairArgs[0] = this.timelineName;
                        if (clampRange(total)) {
                            cursor.moveToPosition(this.startIndex);
                            int nameColumnIdx = cursor.getColumnIndex("bucket_display_name");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(nameColumnIdx);
                                containerParent = "Images@0/Timeline@Images/" + this.timelineName + "@Timeline";
                                containerId = containerParent + "/" + containerTitle + "@Folder";
                                pairArgs[1] = containerTitle;
                                lookupCursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "(bucket_display_name=? AND bucket_display_name=? )", pairArgs, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, containerParent, true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Images@0/Timeline@Images/" + this.timelineName + "@Timeline", objectCount, "Images@0/Timeline@Images", true, this.timelineName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 132:
                cursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, "(bucket_display_name=? AND bucket_display_name=? )", new String[]{this.timelineName, this.folderName}, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Images@0/Timeline@Images/" + this.timelineName + "@Timeline/" + this.folderName + "@Folder", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    containerParent = "Images@0/Timeline@Images/" + this.timelineName + "@Timeline";
                    addContainer(didl, filter, containerParent + "/" + this.folderName + "@Folder", objectCount, containerParent, true, this.folderName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 133:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Images@0/Timeline@Images/" + this.timelineName + "@Timeline/" + this.folderName + "@Folder", true);
                }
                break;
            // Lists every image row under "all", in the provider's default order.
            case 140:
                cursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Images@0/all@Images", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Images@0/all@Images", objectCount, "Images@0", true, "all");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 141:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Images@0/all@Images", true);
                }
                break;
            // The audio top container lists "all", "Albums" and "Artists" with their counts. As
            // for images, the page window is not applied.
            case 200:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        if (isAudioEnabled()) {
                            this.totalMatches = 3;
                            lookupCursor = null;
                            for (int idx = 1; idx <= 3; idx++) {
                                if (idx == 1) {
                                    lookupCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                    containerId = "Audio@0/all@Audio";
                                    containerTitle = "all";
                                } else if (idx == 2) {
                                    lookupCursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"album"}, null, null, "album");
                                    containerId = "Audio@0/Albums@Audio";
                                    containerTitle = "Albums";
                                } else if (idx == 3) {
                                    lookupCursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"artist"}, null, null, "artist");
                                    containerId = "Audio@0/Artists@Audio";
                                    containerTitle = "Artists";
                                } else if (idx == 4) {
                                    lookupCursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"artist"}, null, null, "artist");
                                    containerId = "Audio@0/Genre@Audio";
                                    containerTitle = "Genre";
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                }
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                    lookupCursor = null;
                                } else {
                                    objectCount = 0;
                                }
                                if (containerTitle != null) {
                                    addContainer(didl, filter, containerId, objectCount, "Audio@0", true, containerTitle);
                                }
                            }
                        }
                    } else {
                        this.totalMatches = 1;
                        if (isAudioEnabled()) {
                            objectCount = 3;
                        } else {
                            objectCount = 0;
                        }
                        addContainer(didl, filter, "Audio@0", objectCount, "0", true, "Audio");
                    }
                }
                break;
            // Lists albums, case-insensitive by name, as containers whose ids carry the album _id,
            // for example "Audio@0/Albums@Audio/12@Albums".
            case 210:
                if (isAudioEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    cursor = getResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_PROJECTION, null, null, "album COLLATE NOCASE ASC");
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        String[] args = new String[1];
                        if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                            cursor.moveToPosition(this.startIndex);
                            int albumIdColumnIdx = cursor.getColumnIndex("_id");
                            int nameColumnIdx = cursor.getColumnIndex("album");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                String albumId = cursor.getString(albumIdColumnIdx);
                                containerTitle = cursor.getString(nameColumnIdx);
                                args[0] = albumId;
                                containerId = "Audio@0/Albums@Audio/" + albumId + "@Albums";
                                // Each album's child count is its number of tracks, found by
                                // album_id.
                                lookupCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "album_id=?", args, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, "Audio@0/Albums@Audio", true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        this.totalMatches = 1;
                        objectCount = cursor != null ? cursor.getCount() : 0;
                        addContainer(didl, filter, "Audio@0/Albums@Audio", objectCount, "Audio@0", true, "Albums");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            // Lists one album's tracks, or describes the album, with audioAlbumId holding the
            // album _id.
            case 211:
                cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "(album_id=? )", new String[]{this.audioAlbumId}, "track");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    containerId = "Audio@0/Albums@Audio/" + this.audioAlbumId + "@Albums";
                    // browseCursor pages through the TrackOrderCursor built over the track-sorted
                    // query, and totalMatches was taken from the query before wrapping.
                    CursorWrapper wrapper = new TrackOrderCursor(cursor, "track");
                    browseCursor(wrapper, didl, filter, containerId, true);
                    wrapper.close();
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    // The album's title is looked up by its _id; with no row albumName stays null
                    // and becomes "unknown".
                    lookupCursor = getResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_PROJECTION, "_id=?", new String[]{this.audioAlbumId}, null);
                    if (lookupCursor != null) {
                        if (lookupCursor.moveToFirst()) {
                            albumName = lookupCursor.getString(lookupCursor.getColumnIndex("album"));
                        }
                        lookupCursor.close();
                    }
                    addContainer(didl, filter, "Audio@0/Albums@Audio/" + this.audioAlbumId + "@Albums", objectCount, "Audio@0/Albums@Audio", true, albumName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 212:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Audio@0/Albums@Audio/" + this.audioAlbumId + "@Albums", true);
                }
                break;
            case 220:
                cursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"album"}, null, null, "album");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    String[] args = new String[1];
                    if (cursor != null) {
                        int total = cursor.getCount();
                        if (clampRange(total)) {
                            cursor.moveToPosition(this.startIndex);
                            this.totalMatches = total;
                            int nameColumnIdx = cursor.getColumnIndex("album");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(nameColumnIdx);
                                containerId = "Audio@0/Genre@Audio/" + containerTitle + "@Genre";
                                args[0] = containerTitle;
                                lookupCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "(album_id=? )", args, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, "Audio@0/Genre@Audio", true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Audio@0/Genre@Audio", objectCount, "Audio@0", true, "Genre");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 221:
                cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "(album_id=? )", new String[]{this.audioGenreName}, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Audio@0/Genre@Audio/" + this.audioGenreName + "@Genre", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Audio@0/Genre@Audio/" + this.audioGenreName + "@Genre", objectCount, "Audio@0/Genre@Audio", true, this.audioGenreName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 222:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Audio@0/Genre@Audio/" + this.audioGenreName + "@Genre", true);
                }
                break;
            // Lists distinct artist names; each artist's child count is its number of distinct
            // albums.
            case 230:
                cursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"artist"}, null, null, "artist");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    String[] args = new String[1];
                    if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                        cursor.moveToPosition(this.startIndex);
                        int artistColumnIdx = cursor.getColumnIndex("artist");
                        for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                            containerTitle = cursor.getString(artistColumnIdx);
                            containerId = "Audio@0/Artists@Audio/" + containerTitle + "@Artists";
                            args[0] = containerTitle;
                            lookupCursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"album"}, "artist=?", args, "album");
                            if (lookupCursor != null) {
                                objectCount = lookupCursor.getCount();
                                lookupCursor.close();
                            } else {
                                objectCount = 0;
                            }
                            addContainer(didl, filter, containerId, objectCount, "Audio@0/Artists@Audio", true, containerTitle);
                            cursor.moveToNext();
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Audio@0/Artists@Audio", objectCount, "Audio@0", true, "Artists");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            // Lists one artist's albums. The album name itself becomes the child's "@Albums"
            // segment, and the count of tracks matching both artist and album is its child count.
            case 231:
                cursor = getResolver().query(AUDIO_DISTINCT_URI, new String[]{"album"}, "artist=?", new String[]{this.audioArtistName}, "album");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        int total = this.totalMatches = cursor.getCount();
                        String[] pairArgs = new String[2];
                        pairArgs[0] = this.audioArtistName;
                        if (clampRange(total)) {
                            cursor.moveToPosition(this.startIndex);
                            int albumColumnIdx = cursor.getColumnIndex("album");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(albumColumnIdx);
                                containerParent = "Audio@0/Artists@Audio/" + this.audioArtistName + "@Artists";
                                containerId = containerParent + "/" + containerTitle + "@Albums";
                                pairArgs[1] = containerTitle;
                                lookupCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, "(artist=? AND album=? )", pairArgs, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, containerParent, true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Audio@0/Artists@Audio/" + this.audioArtistName + "@Artists", objectCount, "Audio@0/Artists@Audio", true, this.audioArtistName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            // Here audioAlbumId holds an album name, not an _id, because case 231 builds these ids
            // from the album column. The query therefore matches on album name.
            case 232:
                cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "(artist=? AND album=? )", new String[]{this.audioArtistName, this.audioAlbumId}, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Audio@0/Artists@Audio/" + this.audioArtistName + "@Artists/" + this.audioAlbumId + "@Albums", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    containerParent = "Audio@0/Artists@Audio/" + this.audioArtistName + "@Artists";
                    // The same album name serves as the container's title.
                    addContainer(didl, filter, containerParent + "/" + this.audioAlbumId + "@Albums", objectCount, containerParent, true, this.audioAlbumId);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 233:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Audio@0/Artists@Audio/" + this.audioArtistName + "@Artists/" + this.audioAlbumId + "@Albums", true);
                }
                break;
            // Lists every audio row under "all", in the provider's default order.
            case 240:
                cursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Audio@0/all@Audio", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Audio@0/all@Audio", objectCount, "Audio@0", true, "all");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 241:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Audio@0/all@Audio", true);
                }
                break;
            // The video top container lists "all" and "Folder"; as for images, the page window is
            // not applied.
            case 300:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        if (isVideoEnabled()) {
                            this.totalMatches = 2;
                            lookupCursor = null;
                            for (int idx = 1; idx <= 2; idx++) {
                                if (idx == 1) {
                                    lookupCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                    containerId = "Video@0/all@Video";
                                    containerTitle = "all";
                                } else if (idx == 2) {
                                    lookupCursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"bucket_id"}, null, null, "bucket_display_name");
                                    containerId = "Video@0/Folder@Video";
                                    containerTitle = "Folder";
                                } else if (idx == 3) {
                                    lookupCursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"album"}, null, null, "album");
                                    containerId = "Video@0/Albums@Video";
                                    containerTitle = "Albums";
                                } else if (idx == 4) {
                                    lookupCursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"artist"}, null, null, "artist");
                                    containerId = "Video@0/Artists@Video";
                                    containerTitle = "Artists";
                                } else {
                                    containerTitle = null;
                                    containerId = "";
                                }
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                    lookupCursor = null;
                                } else {
                                    objectCount = 0;
                                }
                                if (containerTitle != null) {
                                    addContainer(didl, filter, containerId, objectCount, "Video@0", true, containerTitle);
                                }
                            }
                        }
                    } else {
                        this.totalMatches = 1;
                        if (isVideoEnabled()) {
                            objectCount = 2;
                        } else {
                            objectCount = 0;
                        }
                        addContainer(didl, filter, "Video@0", objectCount, "0", true, "Video");
                    }
                }
                break;
            // Lists video buckets, case-insensitive by name, with ids carrying the bucket id.
            case 310:
                cursor = getResolver().query(VIDEO_DISTINCT_URI, BUCKET_PROJECTION, null, null, "bucket_display_name COLLATE NOCASE ASC");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    String[] args = new String[1];
                    if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                        cursor.moveToPosition(this.startIndex);
                        int idColumnIdx = cursor.getColumnIndex("bucket_id");
                        int titleColumnIdx = cursor.getColumnIndex("bucket_display_name");
                        for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                            String bucketId = cursor.getString(idColumnIdx);
                            containerTitle = cursor.getString(titleColumnIdx);
                            args[0] = bucketId;
                            containerId = "Video@0/Folder@Video/" + bucketId + "@Folder";
                            lookupCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "bucket_id=?", args, null);
                            if (lookupCursor != null) {
                                objectCount = lookupCursor.getCount();
                                lookupCursor.close();
                            } else {
                                objectCount = 0;
                            }
                            addContainer(didl, filter, containerId, objectCount, "Video@0/Folder@Video", true, containerTitle);
                            cursor.moveToNext();
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Video@0/Folder@Video", objectCount, "Video@0", true, "Folder");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            // Lists the videos of one bucket, case-insensitive by display name, or describes the
            // bucket with a title looked up by bucket id.
            case 311:
                cursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "(bucket_id=? )", new String[]{this.videoFolderName}, "_display_name COLLATE NOCASE ASC");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Video@0/Folder@Video/" + this.videoFolderName + "@Folder", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    lookupCursor = getResolver().query(VIDEO_DISTINCT_URI, BUCKET_PROJECTION, "bucket_id=?", new String[]{this.videoFolderName}, null);
                    if (lookupCursor == null || lookupCursor.getCount() <= 0 || !lookupCursor.moveToFirst()) {
                        containerTitle = null;
                    } else {
                        containerTitle = lookupCursor.getString(lookupCursor.getColumnIndex("bucket_display_name"));
                    }
                    if (lookupCursor != null) {
                        lookupCursor.close();
                    }
                    addContainer(didl, filter, "Video@0/Folder@Video/" + this.videoFolderName + "@Folder", objectCount, "Video@0/Folder@Video", true, containerTitle);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 312:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Video@0/Folder@Video/" + this.videoFolderName + "@Folder", true);
                }
                break;
            // Lists distinct video album names, each counted by its number of videos.
            case 320:
                if (isVideoEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    cursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"album"}, null, null, "album");
                    if (this.includeChildren) {
                        this.totalMatches = 0;
                        this.returnedCount = 0;
                        String[] args = new String[1];
                        if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                            cursor.moveToPosition(this.startIndex);
                            int albumColumnIdx = cursor.getColumnIndex("album");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(albumColumnIdx);
                                containerId = "Video@0/Albums@Video/" + containerTitle + "@Albums";
                                args[0] = containerTitle;
                                lookupCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "(album=? )", args, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, "Video@0/Albums@Video", true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    } else {
                        this.totalMatches = 1;
                        objectCount = cursor != null ? cursor.getCount() : 0;
                        addContainer(didl, filter, "Video@0/Albums@Video", objectCount, "Video@0", true, "Albums");
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case 321:
                cursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "(album=? )", new String[]{this.videoAlbumName}, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Video@0/Albums@Video/" + this.videoAlbumName + "@Albums", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Video@0/Albums@Video/" + this.videoAlbumName + "@Albums", objectCount, "Video@0/Albums@Video", true, this.videoAlbumName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 322:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Video@0/Albums@Video/" + this.videoAlbumName + "@Albums", true);
                }
                break;
            // Lists distinct video artist names, each counted by its number of distinct albums.
            case 330:
                cursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"artist"}, null, null, "artist");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    String[] args = new String[1];
                    if (cursor != null && clampRange(this.totalMatches = cursor.getCount())) {
                        cursor.moveToPosition(this.startIndex);
                        int artistColumnIdx = cursor.getColumnIndex("artist");
                        for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                            containerTitle = cursor.getString(artistColumnIdx);
                            containerId = "Video@0/Artists@Video/" + containerTitle + "@Artists";
                            args[0] = containerTitle;
                            lookupCursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"album"}, "artist=?", args, "album");
                            if (lookupCursor != null) {
                                objectCount = lookupCursor.getCount();
                                lookupCursor.close();
                            } else {
                                objectCount = 0;
                            }
                            addContainer(didl, filter, containerId, objectCount, "Video@0/Artists@Video", true, containerTitle);
                            cursor.moveToNext();
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Video@0/Artists@Video", objectCount, "Video@0", true, "Artists");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 331:
                cursor = getResolver().query(VIDEO_DISTINCT_URI, new String[]{"album"}, "artist=?", new String[]{this.videoArtistName}, "album");
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        int total = this.totalMatches = cursor.getCount();
                        String[] pairArgs = new String[2];
                        pairArgs[0] = this.videoArtistName;
                        if (clampRange(total)) {
                            cursor.moveToPosition(this.startIndex);
                            int albumColumnIdx = cursor.getColumnIndex("album");
                            for (int idx = this.startIndex; idx < this.startIndex + this.requestCount; idx++) {
                                containerTitle = cursor.getString(albumColumnIdx);
                                containerParent = "Video@0/Artists@Video/" + this.videoArtistName + "@Artists";
                                containerId = containerParent + "/" + containerTitle + "@Albums";
                                pairArgs[1] = containerTitle;
                                lookupCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "(artist=? AND album=? )", pairArgs, null);
                                if (lookupCursor != null) {
                                    objectCount = lookupCursor.getCount();
                                    lookupCursor.close();
                                } else {
                                    objectCount = 0;
                                }
                                addContainer(didl, filter, containerId, objectCount, containerParent, true, containerTitle);
                                cursor.moveToNext();
                            }
                        }
                    }
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Video@0/Artists@Video/" + this.videoArtistName + "@Artists", objectCount, "Video@0/Artists@Video", true, this.videoArtistName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 332:
                cursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, "(artist=? AND album=? )", new String[]{this.videoArtistName, this.videoAlbumName}, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Video@0/Artists@Video/" + this.videoArtistName + "@Artists/" + this.videoAlbumName + "@Albums", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    containerParent = "Video@0/Artists@Video/" + this.videoArtistName + "@Artists";
                    addContainer(didl, filter, containerParent + "/" + this.videoAlbumName + "@Albums", objectCount, containerParent, true, this.videoAlbumName);
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 333:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Video@0/Artists@Video/" + this.videoArtistName + "@Artists/" + this.videoAlbumName + "@Albums", true);
                }
                break;
            // Lists every video row under "all", in the provider's default order.
            case 340:
                cursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (this.includeChildren) {
                    this.totalMatches = 0;
                    this.returnedCount = 0;
                    if (cursor != null) {
                        this.totalMatches = cursor.getCount();
                    }
                    browseCursor(cursor, didl, filter, "Video@0/all@Video", true);
                } else {
                    this.totalMatches = 1;
                    objectCount = cursor != null ? cursor.getCount() : 0;
                    addContainer(didl, filter, "Video@0/all@Video", objectCount, "Video@0", true, "all");
                }
                if (cursor != null) {
                    cursor.close();
                }
                break;
            case 341:
                if (!this.includeChildren) {
                    browseCursor(this.currentCursor, didl, filter, "Video@0/all@Video", true);
                }
                break;
            // Lists the registered shared folders. totalMatches is the number of registered
            // folders, and clampRange trims the page against it.
            case 400:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    if (this.includeChildren) {
                        if (clampRange(this.totalMatches = FolderRegistry.getFolders().size())) {
                            this.returnedCount = 0;
                            // In the folder context browseFolder does not list this directory; it
                            // only needs a non-null folder argument.
                            File file = Environment.getExternalStorageDirectory();
                            browseFolder(file, didl, filter, "Folders@0", true, true);
                        } else {
                            this.totalMatches = 0;
                        }
                    } else {
                        // The metadata child count is the number of registered folders, and
                        // totalMatches reports the same number here.
                        objectCount = FolderRegistry.getFolders().size();
                        this.totalMatches = objectCount;
                        addContainer(didl, filter, "Folders@0", objectCount, "0", true, "Folders");
                    }
                }
                break;
            // Works only on paths inside a registered shared folder; any other path adds nothing
            // and leaves totalMatches as prepare set it.
            case 410:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) && isInSharedFolder(this.filterValue)) {
                    int childCount;
                    if (this.includeChildren) {
                        File file = new File(this.filterValue);
                        if (file.listFiles() == null) {
                            childCount = 0;
                        } else {
                            childCount = file.listFiles().length;
                        }
                        // totalMatches counts every directory entry, including media store files
                        // and hidden ones.
                        this.totalMatches = childCount;
                        this.returnedCount = 0;
                        if (clampRange(childCount)) {
                            browseFolder(file, didl, filter, this.objectId, true, false);
                        } else {
                            this.totalMatches = 0;
                        }
                    } else {
                        File file = new File(this.filterValue);
                        if (file.listFiles() == null) {
                            childCount = 0;
                        } else {
                            childCount = file.listFiles().length;
                        }
                        this.totalMatches = childCount;
                        String[] elements = this.objectId.split("/", 2);
                        String parent;
                        if (elements.length >= 2) {
                            String childParent = elements[elements.length - 2];
                            // The id is split at its first '/' only, as Base64 paths can hold '/'.
                            // The segment before it becomes the parent id, with "Folders@0"
                            // written as its short code "20".
                            parent = childParent.toLowerCase().equals("folders@0") ? "20" : childParent;
                        } else {
                            parent = "";
                        }
                        addContainer(didl, filter, this.objectId, childCount, parent, true, file.getName());
                    }
                }
                break;
            default:
                break;
        }
        return didl;
    }

    public int getTotalMatches() {
        return this.totalMatches;
    }

    /**
     * Chooses the art category from the current objectType rather than from the row. Because
     * addContainer calls this while a list is being browsed, album containers get art during case
     * 210 and video bucket containers during case 310; other types give false.
     */
    public boolean hasThumbnail(String fileId, String path) {
        String cat;
        int type = this.objectType;
        if (type == 210 || type == 212 || type == 222 || type == 241) {
            cat = "Audio";
        } else if (type == 310 || type == 312 || type == 322 || type == 333 || type == 341) {
            cat = "Video";
        } else {
            return false;
        }
        return hasAlbumArt(cat, fileId, path);
    }

    /**
     * Parses the object id and paging parameters for a following {@link #browse} call.
     */
    public void prepare(String oidRaw, boolean includeChildren, int start, int count) {
        // The id is XML-unescaped first, so "&amp;" forms sent inside a request match the parsed
        // suffixes.
        String oid = unescapeXml(oidRaw);
        // The counts are cleared even for a null id, which returns before any other field changes.
        this.returnedCount = 0;
        this.totalMatches = 0;
        if (oid == null) {
            return;
        }
        parseObjectId(oid);
        this.objectId = oid;
        this.includeChildren = includeChildren;
        this.startIndex = start;
        this.requestCount = count;
        // The previous request's single-row cursor is closed here, and nowhere else in browse.
        if (this.currentCursor != null) {
            this.currentCursor.close();
            this.currentCursor = null;
        }
        String[] whereArgs = new String[1];
        if (this.filterValue != null) {
            whereArgs[0] = this.filterValue;
        }
        // Ids that name one media row look that row up by _id in the table of their type. Folder
        // ids read the file system instead.
        switch (this.objectType) {
            case 121:
            case 133:
            case 141:
                if (isImageEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    this.currentCursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "(_id=? )", whereArgs, null);
                }
                break;
            case 212:
            case 222:
            case 233:
            case 241:
                if (isAudioEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    this.currentCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "(_id=? )", whereArgs, null);
                }
                break;
            case 312:
            case 322:
            case 333:
            case 341:
                if (isVideoEnabled() && !Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    this.currentCursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "(_id=? )", whereArgs, null);
                }
                break;
            case 400:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
                    // The folders root reports its number of registered folders.
                    this.totalMatches = FolderRegistry.getFolders().size();
                }
                break;
            case 410:
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) && isInSharedFolder(whereArgs[0])) {
                    // A directory id counts its entries; a file id records the file's size and
                    // modification time instead.
                    if (!this.folderItemsMode) {
                        countFolderFiles(whereArgs[0]);
                        break;
                    }
                    File file = new File(whereArgs[0]);
                    if (file.exists()) {
                        this.fileSize = file.length();
                        this.fileModified = file.lastModified();
                    }
                }
                break;
            default:
                break;
        }
        // For item ids, totalMatches becomes the lookup's row count, 1 when the row exists and 0
        // when it does not.
        if (this.currentCursor != null) {
            this.totalMatches = this.currentCursor.getCount();
        }
    }

    /**
     * Answers a search. A negative start or count, or shared storage, gives null. Under a
     * container other than the root, criteria is matched as a name suffix in images, audio and
     * video, with one paging window spread across the three result sets. Under the root, criteria
     * is read as a UPnP search criteria string, and each recognised clause adds its group with a
     * paging window of its own.
     */
    public DIDLContent search(String containerId, String criteria, int sort, String filter, int start, int count) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            return null;
        }
        if (start < 0 || count < 0) {
            return null;
        }
        // range holds the start and count still to be applied and is shared by the image, audio
        // and video queries below. For example start 10 and count 5 with 7 image matches add no
        // images and leave a start of 3, so audio then adds its matches 3 to 7 and video adds
        // none.
        int[] range = new int[]{start, count};
        int[] bounds = new int[]{0, 0};
        DIDLContent didl = new DIDLContent();
        parseObjectId(containerId);
        if (this.objectType != 1) {
            String titleWhere;
            int type = this.objectType;
            // Under audio album, genre and artist ids the title column is matched; under every
            // other id _display_name is matched.
            if (type == 210 || type == 211 || type == 212 || type == 220 || type == 221 || type == 222
                    || type == 230 || type == 231 || type == 232 || type == 233) {
                titleWhere = "(title like ? )";
            } else {
                titleWhere = "";
            }
            String userWhere = titleWhere.length() == 0 ? "(_display_name like ? )" : titleWhere;
            // The criteria is a suffix pattern, so "mp3" matches names ending in "mp3".
            String[] whereArgs = new String[]{"%" + criteria};
            if (isImageEnabled()) {
                Cursor c = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, userWhere, whereArgs, null);
                if (c != null) {
                    int total = c.getCount();
                    bounds[0] = 0;
                    bounds[1] = 0;
                    computeRange(range, total, bounds);
                    // A window that adds nothing still moves the cursor, to position 0, with an
                    // item limit of 0.
                    c.moveToPosition(bounds[0]);
                    int bucketColumn = c.getColumnIndex("bucket_id");
                    for (int i = 0; i < bounds[1]; i++) {
                        // Each matching image is placed under its bucket container, and each audio
                        // row below under its album.
                        String parentId = "Images@0/Folder@Images/" + c.getString(bucketColumn) + "@Folder";
                        this.mediaType = "Images";
                        addItem(c, didl, filter, parentId, true);
                        c.moveToNext();
                    }
                    c.close();
                }
            }
            if (isAudioEnabled()) {
                Cursor c = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, userWhere, whereArgs, null);
                if (c != null) {
                    int total = c.getCount();
                    bounds[0] = 0;
                    bounds[1] = 0;
                    computeRange(range, total, bounds);
                    c.moveToPosition(bounds[0]);
                    int albumColumn = c.getColumnIndex("album_id");
                    for (int i = 0; i < bounds[1]; i++) {
                        String parentId = "Audio@0/Albums@Audio/" + c.getString(albumColumn) + "@Albums";
                        this.mediaType = "Audio";
                        addItem(c, didl, filter, parentId, true);
                        c.moveToNext();
                    }
                    c.close();
                }
            }
            if (isVideoEnabled()) {
                Cursor c = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, userWhere, whereArgs, null);
                if (c != null) {
                    int total = c.getCount();
                    bounds[0] = 0;
                    bounds[1] = 0;
                    computeRange(range, total, bounds);
                    c.moveToPosition(bounds[0]);
                    int bucketColumn = c.getColumnIndex("bucket_id");
                    for (int i = 0; i < bounds[1]; i++) {
                        String parentId = "Video@0/Folder@Video/" + c.getString(bucketColumn) + "@Folder";
                        this.mediaType = "Video";
                        addItem(c, didl, filter, parentId, true);
                        c.moveToNext();
                    }
                    c.close();
                }
            }
        } else {
            // Criteria may arrive with quotes written as "&quot;", so both forms are accepted. The
            // clauses are tested independently, so a string that matches several clauses adds each
            // group again.
            if (criteria.contains("upnp:class derivedfrom \"object.item.imageItem\"") || criteria.contains("upnp:class derivedfrom &quot;object.item.imageItem&quot;")) {
                addItems(didl, "Images", containerId, null, false, filter, start, count);
            }
            if (criteria.contains("upnp:class derivedfrom \"object.item.audioItem\"") || criteria.contains("upnp:class derivedfrom &quot;object.item.audioItem&quot;")) {
                addItems(didl, "Audio", containerId, null, false, filter, start, count);
            }
            if (criteria.contains("upnp:class derivedfrom \"object.item.videoItem\"") || criteria.contains("upnp:class derivedfrom &quot;object.item.videoItem&quot;")) {
                addItems(didl, "Video", containerId, null, false, filter, start, count);
            }
            if (criteria.contains("upnp:class derivedfrom \"object.container\"") || criteria.contains("upnp:class derivedfrom &quot;object.container&quot;")) {
                addContainers(didl, containerId, filter);
            }
            if (criteria.contains("upnp:class exists true")) {
                addContainers(didl, containerId, filter);
                addItems(didl, "Images", containerId, null, false, filter, start, count);
                addItems(didl, "Audio", containerId, null, false, filter, start, count);
                addItems(didl, "Video", containerId, null, false, filter, start, count);
            }
            // contains and = take the first double-quoted value of the unescaped criteria. For
            // example dc:title contains "rock" gives LIKE "%rock%" on images, audio and video; =
            // matches the value exactly.
            if (criteria.contains("dc:title")) {
                String unescapedCriteria = unescapeXml(criteria);
                boolean like;
                String title;
                if (criteria.contains("dc:title contains ")) {
                    String[] parts = unescapedCriteria.split("\"");
                    like = true;
                    addItems(didl, "Images", containerId, parts[1], true, filter, start, count);
                    addItems(didl, "Audio", containerId, parts[1], true, filter, start, count);
                    title = parts[1];
                } else if (criteria.contains("dc:title = ")) {
                    String[] parts = unescapedCriteria.split("\"");
                    like = false;
                    addItems(didl, "Images", containerId, parts[1], false, filter, start, count);
                    addItems(didl, "Audio", containerId, parts[1], false, filter, start, count);
                    title = parts[1];
                } else {
                    // Any other dc:title clause returns null, dropping the groups already added
                    // for earlier clauses.
                    if (!criteria.contains("dc:title exists true")) {
                        return null;
                    }
                    title = null;
                    like = false;
                    addItems(didl, "Images", containerId, null, false, filter, start, count);
                    addItems(didl, "Audio", containerId, null, false, filter, start, count);
                }
                // The video query receives the same title and match mode as the image and audio
                // queries of whichever dc:title form was found.
                addItems(didl, "Video", containerId, title, like, filter, start, count);
            }
            // "* exists true" adds the top containers and all three item groups, as "upnp:class
            // exists true" does.
            if (criteria.contains("* exists true")) {
                addContainers(didl, containerId, filter);
                addItems(didl, "Images", containerId, null, false, filter, start, count);
                addItems(didl, "Audio", containerId, null, false, filter, start, count);
                addItems(didl, "Video", containerId, null, false, filter, start, count);
            }
        }
        return didl;
    }

    /**
     * Adds the Audio, Images and Video top containers with their fixed child counts; the shared
     * folders container is not included.
     */
    public void addContainers(DIDLContent didl, String parentId, String filter) {
        int childCount = 0;
        this.returnedCount = 0;
        this.totalMatches = 0;
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            String containerTitle = null;
            String containerId = "";
            String containerParent = null;
            for (int idx = 1; idx <= 3; idx++) {
                if (idx == 1) {
                    if (isAudioEnabled()) {
                        this.returnedCount++;
                        this.totalMatches++;
                        containerTitle = "Audio";
                        containerId = "Audio@0";
                        containerParent = "0";
                        childCount = 3;
                    }
                } else if (idx == 2) {
                    if (isImageEnabled()) {
                        this.returnedCount++;
                        this.totalMatches++;
                        containerTitle = "Images";
                        containerId = "Images@0";
                        containerParent = "0";
                        childCount = 2;
                    }
                } else if (idx == 3 && isVideoEnabled()) {
                    this.returnedCount++;
                    this.totalMatches++;
                    containerTitle = "Video";
                    containerId = "Video@0";
                    containerParent = "0";
                    childCount = 2;
                }
                if (containerTitle != null) {
                    addContainer(didl, filter, containerId, childCount, containerParent, true, containerTitle);
                }
            }
        }
    }

    /**
     * Adds one page of rows of one media type, with its own start and count applied by
     * computeRange. The rows are placed under the type's "all" container, so addItem gives them
     * the short parent code and no refID.
     */
    public void addItems(DIDLContent didl, String mediaType, String parentId, String name, boolean like, String filter, int start, int count) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)) {
            return;
        }
        if (start >= 0 && count >= 0) {
            int[] range = new int[]{start, count};
            int[] bounds = new int[]{0, 0};
            String[] imageArgs = new String[1];
            String[] audioArgs = new String[3];
            String[] videoArgs = new String[2];
            String audioWhere = null;
            String videoWhere;
            String imageWhere;
            // A non-empty name builds the selection. like wraps it in '%' on both sides for every
            // column, and exact matching compares the name itself. Image names, audio names,
            // albums and artists, and video names and buckets or albums are matched.
            if (name != null && name.length() > 0) {
                if (like) {
                    imageArgs[0] = "%" + name + "%";
                    for (int i = 0; i < 3; i++) {
                        audioArgs[i] = "%" + name + "%";
                    }
                    for (int i = 0; i < 2; i++) {
                        videoArgs[i] = "%" + name + "%";
                    }
                    imageWhere = "(_display_name like ? )";
                    audioWhere = "(_display_name like ? or album like ? or artist like ? )";
                    videoWhere = "(_display_name like ? or bucket_display_name like ? )";
                } else {
                    imageArgs[0] = name;
                    for (int i = 0; i < 3; i++) {
                        audioArgs[i] = name;
                    }
                    for (int i = 0; i < 2; i++) {
                        videoArgs[i] = name;
                    }
                    imageWhere = "(_display_name =? )";
                    audioWhere = "(_display_name = ? or album = ? or artist= ? )";
                    videoWhere = "(_display_name = ? or album = ? )";
                }
            } else {
                // With no name the query has no selection and returns every row of the type.
                audioArgs = null;
                imageWhere = null;
                imageArgs = null;
                videoWhere = null;
                videoArgs = null;
            }
            Cursor cursor;
            if (mediaType.equals("Images")) {
                if (!isImageEnabled()) {
                    return;
                }
                cursor = getResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, imageWhere, imageArgs, null);
                if (cursor == null) {
                    return;
                }
                int total = cursor.getCount();
                bounds[0] = 0;
                bounds[1] = 0;
                computeRange(range, total, bounds);
                cursor.moveToPosition(bounds[0]);
                for (int i = 0; i < bounds[1]; i++) {
                    this.mediaType = "Images";
                    // mediaType is set on each row so addItem builds an item of the queried type.
                    addItem(cursor, didl, filter, "Images@0/all@Images", true);
                    cursor.moveToNext();
                }
            } else {
                if (mediaType.equals("Audio")) {
                    if (isAudioEnabled()) {
                        Cursor audioCursor = getResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, audioWhere, audioArgs, null);
                        if (audioCursor != null) {
                            int total = audioCursor.getCount();
                            bounds[0] = 0;
                            bounds[1] = 0;
                            computeRange(range, total, bounds);
                            audioCursor.moveToPosition(bounds[0]);
                            for (int i = 0; i < bounds[1]; i++) {
                                this.mediaType = "Audio";
                                addItem(audioCursor, didl, filter, "Audio@0/all@Audio", true);
                                audioCursor.moveToNext();
                            }
                            // The audio branch closes its own cursor and returns; the image and
                            // video branches close theirs at the end.
                            audioCursor.close();
                            return;
                        }
                    }
                    return;
                }
                if (!mediaType.equals("Video") || !isVideoEnabled()) {
                    return;
                }
                cursor = getResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, videoWhere, videoArgs, null);
                if (cursor == null) {
                    return;
                }
                int total = cursor.getCount();
                bounds[0] = 0;
                bounds[1] = 0;
                computeRange(range, total, bounds);
                cursor.moveToPosition(bounds[0]);
                for (int i = 0; i < bounds[1]; i++) {
                    this.mediaType = "Video";
                    addItem(cursor, didl, filter, "Video@0/all@Video", true);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    @Override
    protected Object clone() {
        try {
            // The copy shares currentCursor with the original, so a prepare on either one closes
            // the cursor the other may still read.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the remaining request window over a result set of the given size; range holds the remaining
     * start and count, bounds receives the start position and the item limit for this result set.
     */
    void computeRange(int[] range, int total, int[] bounds) {
        // range[1] of 0 means take every remaining row of this set and keep taking all rows from
        // later sets, since the count stays 0 and only the start is used up. For example range
        // {0,0} with 12 rows gives bounds {0,12}.
        if (total > range[0]) {
            bounds[0] = range[0];
            if (range[1] == 0) {
                bounds[1] = total - range[0];
                range[0] = 0;
                return;
            } else if (range[1] > 0) {
                if (total >= range[0] + range[1]) {
                    bounds[1] = range[1];
                    range[1] = -1;
                    return;
                }
                bounds[1] = total - range[0];
                range[1] = range[1] - (total - range[0]);
                range[0] = 0;
                return;
            } else {
                bounds[1] = 0;
                return;
            }
        }
        // A set that ends before the start only uses up part of the start: 7 rows against a start
        // of 10 leave 3 for the next set.
        range[0] = range[0] - total;
    }

    /**
     * Orders visible files before hidden ones, then by name ignoring case.
     */
    class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File file, File other) {
            if (!file.getName().startsWith(".") && other.getName().startsWith(".")) {
                return -1;
            }
            if (file.getName().startsWith(".") && !other.getName().startsWith(".")) {
                return 1;
            }
            // Names compare case-insensitively using the default locale, so "B.jpg" sorts before
            // "c.jpg", and ".nomedia" sorts after both because it is hidden.
            return file.getName().toLowerCase().compareTo(other.getName().toLowerCase());
        }
    }
}
