package app.meltavo;

import org.jupnp.support.model.dlna.DLNAAttribute;
import org.jupnp.support.model.dlna.DLNAProfiles;
import org.jupnp.support.model.dlna.DLNAProtocolInfo;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.ImageItem;
import org.jupnp.support.model.item.VideoItem;

import java.io.File;
import java.net.URI;

import media.MediaConstants;

import smb.DeviceRegistry;

import jcifs.smb.SmbFile;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;

public class DlnaMediaUtils {
    /**
     * Walks meta.getResources() in order and returns the first entry whose protocol info is null or whose DLNA_ORG_PN
     * profile is neither JPEG_TN nor PNG_TN. Leading thumbnails are skipped. If every entry is a
     * thumbnail the last one is returned, and an empty list gives null.
     */
    public static Res findThumbnailResource(DIDLObject meta) {
        Res result = null;

        for (Res res : meta.getResources()) {
            result = res;
            ProtocolInfo dlnaResInfoObj = res.getProtocolInfo();

            if (dlnaResInfoObj == null) {
                break;
            }

            DLNAProtocolInfo profileObj = new DLNAProtocolInfo(dlnaResInfoObj);
            DLNAAttribute profileNameObj = profileObj.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);

            if ((profileNameObj == null) || (profileNameObj.getValue() != DLNAProfiles.JPEG_TN) &&
                    (profileNameObj.getValue() != DLNAProfiles.PNG_TN)) {
                // not a thumbnail
                break;
            }
        }
        return result;
    }

    /**
     * null when meta has no upnp:artist value.
     */
    public static String getArtist(DIDLObject meta) {
        PersonWithRole tmpArtworkUrlObj = meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);

        if (tmpArtworkUrlObj == null) {
            return null;
        }
        return tmpArtworkUrlObj.getName();
    }

    public static String getThumbnailUrl(SmbFile r7SmbObj) {
        return null;
    }

    public static String getDisplayName(SmbFile f) {
        String result = f.getName();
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
     * The upnp:albumArtURI value wins. Otherwise this returns the first entry whose profile is JPEG_TN or
     * PNG_TN, the opposite choice from findThumbnailResource. Entries with null protocol info are skipped
     * rather than ending the search.
     */
    public static String getImageUri(DIDLObject meta) {
        URI tmp = meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (tmp != null) {
            return tmp.toString();
        }

        for (Res r : meta.getResources()) {
            ProtocolInfo dlnaResInfoObj = r.getProtocolInfo();
            if (dlnaResInfoObj == null) {
                continue;
            }

            DLNAProtocolInfo pReaderObj = new DLNAProtocolInfo(
                    dlnaResInfoObj
            );

            DLNAAttribute pNameObj = pReaderObj
                    .getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);

            if (
                    (pNameObj == null)
                            || ((pNameObj.getValue() != DLNAProfiles.JPEG_TN) && (pNameObj.getValue() != DLNAProfiles.PNG_TN))
            ) {
                // not a thumbnail
                continue;
            }
            return r.getValue();
        }
        return null;
    }

    public static String getMimeType(DIDLObject meta) {
        String result = null;
        // Any failure while reading the resource is logged and treated as no type found.
        try {
            Res resourceObj = findThumbnailResource(meta);
            if (resourceObj != null) {
                ProtocolInfo dlnaResInfoObj = resourceObj.getProtocolInfo();
                if ((dlnaResInfoObj != null) && !TextUtils.isEmpty(dlnaResInfoObj.getContentFormat())) {
                    result = dlnaResInfoObj.getContentFormatMimeType().toString();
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

    public static String getTitle(DIDLObject meta) {
        return meta.getTitle();
    }

    public static String getResourceUri(DIDLObject meta) {
        Res resourceObj = findThumbnailResource(meta);
        if (resourceObj != null) {
            return resourceObj.getValue();
        }
        return null;
    }

    /**
     * Two passes in priority order. First, an entry whose content format equals one of
     * MediaConstants.subtitleMimeTypes ignoring case. Then the sec:CaptionInfoEx value and then the
     * sec:CaptionInfo value. jupnp's Res carries no per-resource subtitle URI, so there is no
     * pass over one.
     */
    public static String getSubtitleUri(DIDLObject meta) {
        if (meta == null) {
            return null;
        }

        String[] subtitleMimeTypes = MediaConstants.subtitleMimeTypes;
        for (Res res : meta.getResources()) {
            ProtocolInfo dlnaResInfoObj = res.getProtocolInfo();

            if (dlnaResInfoObj == null) {
                continue;
            }

            String cn = dlnaResInfoObj.getContentFormat();
            if (cn == null) {
                continue;
            }

            for (String name : subtitleMimeTypes) {
                if (name.equalsIgnoreCase(cn)) {
                    return res.getValue();
                }
            }
        }

        URI sTmp = meta.getFirstPropertyValue(DIDLObject.Property.SEC.CAPTIONINFOEX.class);
        if (sTmp != null) {
            return sTmp.toString();
        }

        sTmp = meta.getFirstPropertyValue(DIDLObject.Property.SEC.CAPTIONINFO.class);
        if (sTmp != null) {
            return sTmp.toString();
        }
        return null;
    }

    public static String getAlbum(DIDLObject meta) {
        return (
                meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class)
        );
    }

    public static boolean isAudioItem(DIDLObject meta) {
        return meta instanceof AudioItem;
    }

    /**
     * The fallback types from getMimeType never carry this prefix, so only a type read from the
     * resource can make this true.
     */
    public static boolean isDtcpProtected(DIDLObject meta) {
        String tmpMimeType = getMimeType(meta);

        return (
                (null != tmpMimeType) && (tmpMimeType.startsWith("application/x-dtcp1"))
        );
    }

    public static boolean isImageItem(DIDLObject meta) {
        return meta instanceof ImageItem;
    }

    public static boolean isVideoItem(DIDLObject meta) {
        return meta instanceof VideoItem;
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
     * Same matching as findLocalSubtitleUri, using names from getName(). aktNode.getName() must not be null,
     * and a hit is turned into a URI through toUriString.
     */
    public static String findRemoteSubtitleUri(SmbFile aktNode, SmbFile[] siblings) {
        String subUniqueTitleId;
        String[] subInterUniqueTitleId;
        String aktFileName = aktNode.getName();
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
        for (SmbFile laktNode : siblings) {
            String fn = laktNode.getName();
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

    public static String toUriString(SmbFile node) {
        return (DeviceRegistry.getUrl(node));
    }
}
