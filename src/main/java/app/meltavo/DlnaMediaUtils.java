package app.meltavo;

import ad.a_2;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import bd.d_2;

import java.io.File;
import java.net.URI;

import media.MediaConstants;

import network.DeviceRegistry;

import r7.f0_2;

import yc.c_2;
import yc.l_2;
import yc.m_2;
import yc.t0_2;
import yc.w0_2;
import yc.x0_2;

public class DlnaMediaUtils {
    /**
     * Walks meta.n() in order and returns the first entry whose b() is null or whose DLNA_ORG_PN
     * profile is neither JPEG_TN nor PNG_TN. Leading thumbnails are skipped. If every entry is a
     * thumbnail the last one is returned, and an empty list gives null.
     */
    public static x0_2 findThumbnailResource(c_2 meta) {
        x0_2 result = null;

        for (x0_2 res : meta.n()) {
            result = res;
            w0_2 dlnaResInfoObj = res.b();

            if (dlnaResInfoObj == null) {
                break;
            }

            ad.j_2 profileObj = new ad.j_2(dlnaResInfoObj);
            a_2 profileNameObj = profileObj.f(a_2.a_3.DLNA_ORG_PN);

            if ((profileNameObj == null) || (profileNameObj.a() != ad.i_2.JPEG_TN) &&
                    (profileNameObj.a() != ad.i_2.PNG_TN)) {
                // not a thumbnail
                break;
            }
        }
        return result;
    }

    /**
     * null when meta has no yc.q_2 value.
     */
    public static String getArtworkUrl(c_2 meta) {
        t0_2 tmpArtworkUrlObj = meta.i(yc.q_2.class);

        if (tmpArtworkUrlObj == null) {
            return null;
        }
        return tmpArtworkUrlObj.a();
    }

    public static String getDefaultUrl(f0_2 r7SmbObj) {
        return null;
    }

    public static String getDisplayPath(f0_2 f) {
        String result = f.z();
        if ("smb://".equals(result)) {
            result = "root";
        }
        else if (null != result) {
            if (0 < result.length()) {
                if ('/' == result.charAt(result.length() - 1)) {
                    result = result.substring(0, result.length() - 1);
                }
            }
        }
        return result;
    }

    /**
     * The yc.p_2 value wins. Otherwise this returns the first entry whose profile is JPEG_TN or
     * PNG_TN, the opposite choice from findThumbnailResource. Entries with null b() are skipped
     * rather than ending the search.
     */
    public static String getImageUri(c_2 meta) {
        URI tmp = meta.i(yc.p_2.class);
        if (tmp != null) {
            return tmp.toString();
        }

        for (x0_2 r : meta.n()) {
            w0_2 dlnaResInfoObj = r.b();
            if (dlnaResInfoObj == null) {
                continue;
            }

            ad.j_2 pReaderObj = new ad.j_2(
                    dlnaResInfoObj
            );

            a_2 pNameObj = pReaderObj
                    .f(a_2.a_3.DLNA_ORG_PN);

            if (
                    (pNameObj == null)
                            || ((pNameObj.a() != ad.i_2.JPEG_TN) && (pNameObj.a() != ad.i_2.PNG_TN))
            ) {
                // not a thumbnail
                continue;
            }
            return r.c();
        }
        return null;
    }

    public static String getMimeType(c_2 meta) {
        String result = null;
        // Any failure while reading the resource is logged and treated as no type found.
        try {
            x0_2 resourceObj = findThumbnailResource(meta);
            if (resourceObj != null) {
                w0_2 dlnaResInfoObj = resourceObj.b();
                if ((dlnaResInfoObj != null) && !TextUtils.isEmpty(dlnaResInfoObj.b())) {
                    result = dlnaResInfoObj.c().toString();
                }
            }
        } catch (Throwable t) {
            Log.e("Utils", "", t);
        }

        // The fallback guesses by item class, checking audio before image. Anything that is
        // neither, including video items, gets video/mp4.
        if (result == null) {
            boolean isAudioItem = isAudioItem(meta);

            if (isAudioItem) {
                result = "audio/mpeg";
            } else {
                boolean isImageItem = isImageItem(meta);
                if (isImageItem) {
                    result = "image/png";
                } else {
                    result = "video/mp4";
                }
            }
        }
        return result;
    }

    public static String getResourceIdentifier(c_2 meta) {
        return meta.o();
    }

    public static String getResourceUri(c_2 meta) {
        x0_2 resourceObj = findThumbnailResource(meta);
        if (resourceObj != null) {
            return resourceObj.c();
        }
        return null;
    }

    /**
     * Three passes in priority order. First, an entry whose b() equals one of
     * MediaConstants.coverNames ignoring case. Next, the first entry with a non-null a(). Last,
     * the m_2 value and then the l_2 value.
     */
    public static String getStreamUrl(c_2 meta) {
        if (meta == null) {
            return null;
        }

        String[] coverNames = MediaConstants.coverNames;
        for (x0_2 res : meta.n()) {
            w0_2 dlnaResInfoObj = res.b();

            if (dlnaResInfoObj == null) {
                continue;
            }

            String cn = dlnaResInfoObj.b();
            if (cn == null) {
                continue;
            }

            for (String name : coverNames) {
                if (name.equalsIgnoreCase(cn)) {
                    return res.c();
                }
            }
        }

        for (x0_2 res : meta.n()) {
            if (res.a() != null) {
                return res.a();
            }
        }

        URI sTmp = meta.i(m_2.class);
        if (sTmp != null) {
            return sTmp.toString();
        }

        sTmp = meta.i(l_2.class);
        if (sTmp != null) {
            return sTmp.toString();
        }
        return null;
    }

    public static String getTitle(c_2 meta) {
        return (
                meta.i(yc.o_2.class)
        );
    }

    public static boolean isAudioItem(c_2 meta) {
        return meta instanceof bd.c_2;
    }

    /**
     * The fallback types from getMimeType never carry this prefix, so only a type read from the
     * resource can make this true.
     */
    public static boolean isDtcpProtected(c_2 meta) {
        String tmpMimeType = getMimeType(meta);

        return (
                (null != tmpMimeType) && (tmpMimeType.startsWith("application/x-dtcp1"))
        );
    }

    public static boolean isImageItem(c_2 meta) {
        return meta instanceof d_2;
    }

    public static boolean isVideoItem(c_2 meta) {
        return meta instanceof bd.m_2;
    }

    /**
     * Candidates are built from every extension in MediaConstants.subtitleExtensions. For
     * "movie.mkv" and "srt" they are "movie.srt" and "movie.mkv.srt"; a name without a dot gets
     * only the second form. ".hidden" yields ".srt" from an empty base. files must not be null. It
     * is scanned in array order, and the first file matching any candidate wins, ignoring case.
     */
    public static String findLocalSubtitleUri(File aktFile, File[] files) {
        String subUniqueTitleId;
        String[] subInterUniqueTitleId;
        String aktFileName = aktFile.getName();
        String[] subExtensions = MediaConstants.subtitleExtensions;

        // get subtitle unique id
        int pointExtrPos = aktFileName.lastIndexOf(".");
        if (pointExtrPos >= 0) {
            subUniqueTitleId = aktFileName.substring(0, pointExtrPos);
        } else {
            subUniqueTitleId = aktFileName;
        }

        if (pointExtrPos >= 0) {
            subInterUniqueTitleId = new String[subExtensions.length * 2];
            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[n] = subUniqueTitleId + "." + subExtensions[n];
            }

            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[subExtensions.length + n] = aktFileName + "." + subExtensions[n];
            }
        } else {
            subInterUniqueTitleId = new String[subExtensions.length];
            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[n] = aktFileName + "." + subExtensions[n];
            }
        }

        int len;
        int i;
        for (final File laktFileObj : files) {
            String fn = laktFileObj.getName();
            len = subInterUniqueTitleId.length;
            for (i = 0; i < len; i++) {
                if (subInterUniqueTitleId[i].equalsIgnoreCase(fn)) {
                    Uri uri = Uri.fromFile(laktFileObj);
                    return uri.toString();
                }
            }
        }

        return null;
    }

    /**
     * Same matching as findLocalSubtitleUri, using names from z(). aktNode.z() must not be null,
     * and a hit is turned into a URI through toUriString.
     */
    public static String findRemoteSubtitleUri(f0_2 aktNode, f0_2[] siblings) {
        String subUniqueTitleId;
        String[] subInterUniqueTitleId;
        String aktFileName = aktNode.z();
        String[] subExtensions = MediaConstants.subtitleExtensions;

        // get subtitle unique id
        int pointExtrPos = aktFileName.lastIndexOf(".");
        if (pointExtrPos >= 0) {
            subUniqueTitleId = aktFileName.substring(0, pointExtrPos);
        } else {
            subUniqueTitleId = aktFileName;
        }

        if (pointExtrPos >= 0) {
            subInterUniqueTitleId = new String[subExtensions.length * 2];
            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[n] = subUniqueTitleId + "." + subExtensions[n];
            }

            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[subExtensions.length + n] = aktFileName + "." + subExtensions[n];
            }
        } else {
            subInterUniqueTitleId = new String[subExtensions.length];
            for (int n = 0; n < subExtensions.length; n++) {
                subInterUniqueTitleId[n] = aktFileName + "." + subExtensions[n];
            }
        }

        int len;
        int i;
        for (f0_2 laktNode : siblings) {
            String fn = laktNode.z();
            len = subInterUniqueTitleId.length;
            for (i = 0; i < len; i++) {
                if (subInterUniqueTitleId[i].equalsIgnoreCase(fn)) {
                    String resultUri = toUriString(laktNode);
                    return resultUri;
                }
            }
        }

        return null;
    }

    public static String toUriString(f0_2 node) {
        return (DeviceRegistry.getUrl(node));
    }
}
