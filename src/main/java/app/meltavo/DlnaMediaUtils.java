/*
 * Pulls display and playback details out of jupnp DIDL metadata and finds subtitle files beside
 * local or SMB media. findMainResource picks the playable Res. getResourceUri, getMimeType and,
 * through getMimeType, isDtcpProtected build on that choice, while getImageUri takes the thumbnail
 * entries it passes over. getSubtitleUri looks at resource content formats before the sec caption
 * properties. The two find*SubtitleUri methods build candidate names from the media name and
 * MediaConstants.subtitleExtensions and compare them with sibling names. Every method is static
 * and keeps no state between calls.
 */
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
    public static Res findMainResource(DIDLObject meta) {
        Res result = null;

        // meta must not be null. A null DIDLObject throws here, and getMimeType catches that.
        for (Res res : meta.getResources()) {
            // The assignment comes before the thumbnail test, so when the loop runs out without a
            // break, the last entry seen is the one returned.
            result = res;
            ProtocolInfo protocolInfo = res.getProtocolInfo();

            if (protocolInfo == null) {
                break;
            }

            DLNAProtocolInfo dlnaInfo = new DLNAProtocolInfo(protocolInfo);
            DLNAAttribute profile = dlnaInfo.getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);

            // && binds tighter than ||, so this reads as profile == null || (not JPEG_TN && not
            // PNG_TN). DLNAProfiles values are enum constants, so != compares identity.
            if ((profile == null) || (profile.getValue() != DLNAProfiles.JPEG_TN) &&
                    (profile.getValue() != DLNAProfiles.PNG_TN)) {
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
        PersonWithRole artist = meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);

        if (artist == null) {
            return null;
        }
        return artist.getName();
    }

    public static String getThumbnailUrl(SmbFile file) {
        return null;
    }

    public static String getDisplayName(SmbFile f) {
        String result = f.getName();
        if ("smb://".equals(result)) {
            result = "root";
        }
        else if (null != result) {
            // The length check keeps charAt from throwing on an empty name, which is returned
            // unchanged.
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
     * PNG_TN, the opposite choice from findMainResource. Entries with null protocol info are skipped
     * rather than ending the search.
     */
    public static String getImageUri(DIDLObject meta) {
        URI albumArtUri = meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (albumArtUri != null) {
            return albumArtUri.toString();
        }

        for (Res r : meta.getResources()) {
            ProtocolInfo protocolInfo = r.getProtocolInfo();
            if (protocolInfo == null) {
                continue;
            }

            DLNAProtocolInfo dlnaInfo = new DLNAProtocolInfo(
                    protocolInfo
            );

            DLNAAttribute profile = dlnaInfo
                    .getAttribute(DLNAAttribute.Type.DLNA_ORG_PN);

            if (
                    (profile == null)
                            || ((profile.getValue() != DLNAProfiles.JPEG_TN) && (profile.getValue() != DLNAProfiles.PNG_TN))
            ) {
                // not a thumbnail
                continue;
            }
            return r.getValue();
        }
        return null;
    }

    /**
     * Never returns null. The main resource's content format is used when present. Otherwise the
     * item class picks a default: an AudioItem without a format gives audio/mpeg, an ImageItem
     * gives image/png, and any other object gives video/mp4.
     */
    public static String getMimeType(DIDLObject meta) {
        String result = null;
        // Anything thrown while choosing the resource or parsing its format is logged under the
        // tag Utils and left to the defaults below. A null meta, for example, throws inside
        // findMainResource and ends as video/mp4, because both instanceof tests are false for
        // null.
        try {
            Res resource = findMainResource(meta);
            if (resource != null) {
                ProtocolInfo protocolInfo = resource.getProtocolInfo();
                // A null or empty format string is not parsed, so such a resource also falls to
                // the class-based default.
                if ((protocolInfo != null) && !TextUtils.isEmpty(protocolInfo.getContentFormat())) {
                    result = protocolInfo.getContentFormatMimeType().toString();
                }
            }
        } catch (Throwable t) {
            Log.e("Utils", "", t);
        }

        if (result == null) {
            if (isAudioItem(meta)) {
                result = "audio/mpeg";
            } else {
                if (isImageItem(meta)) {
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

    /**
     * Uses the same findMainResource choice as getMimeType, so the URI returned here is the entry
     * whose format getMimeType reads. An object with no resources gives null.
     */
    public static String getResourceUri(DIDLObject meta) {
        Res resource = findMainResource(meta);
        if (resource != null) {
            return resource.getValue();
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
        // Unlike the other DIDL helpers, this one accepts a null meta and returns null for it.
        if (meta == null) {
            return null;
        }

        String[] subtitleTypes = MediaConstants.subtitleMimeTypes;
        for (Res res : meta.getResources()) {
            ProtocolInfo protocolInfo = res.getProtocolInfo();

            if (protocolInfo == null) {
                continue;
            }

            String contentFormat = protocolInfo.getContentFormat();
            if (contentFormat == null) {
                continue;
            }

            for (String type : subtitleTypes) {
                // Resources are scanned in order, so the first resource whose format matches any
                // listed type wins, even when a later resource matches an earlier listed type.
                if (type.equalsIgnoreCase(contentFormat)) {
                    return res.getValue();
                }
            }
        }

        URI captionUri = meta.getFirstPropertyValue(DIDLObject.Property.SEC.CAPTIONINFOEX.class);
        if (captionUri != null) {
            return captionUri.toString();
        }

        captionUri = meta.getFirstPropertyValue(DIDLObject.Property.SEC.CAPTIONINFO.class);
        if (captionUri != null) {
            return captionUri.toString();
        }
        return null;
    }

    public static String getAlbum(DIDLObject meta) {
        return meta.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
    }

    public static boolean isAudioItem(DIDLObject meta) {
        return meta instanceof AudioItem;
    }

    public static boolean isDtcpProtected(DIDLObject meta) {
        String mimeType = getMimeType(meta);

        // Only a content format actually read from the main resource can start with this prefix.
        // The class-based defaults from getMimeType never do, so objects without a format count as
        // unprotected.
        return (null != mimeType) && (mimeType.startsWith("application/x-dtcp1"));
    }

    public static boolean isImageItem(DIDLObject meta) {
        return meta instanceof ImageItem;
    }

    public static boolean isVideoItem(DIDLObject meta) {
        return meta instanceof VideoItem;
    }

    /**
     * Example with subtitleExtensions {"srt"}: for "clip.mkv" the candidates are "clip.srt" then
     * "clip.mkv.srt". For "clip", which has no dot, the only candidate is "clip.srt". The result
     * is the file URI of the matching sibling, or null when none matches. files must not be null.
     */
    public static String findLocalSubtitleUri(File mediaFile, File[] files) {
        String baseName;
        String[] candidates;
        String fileName = mediaFile.getName();
        String[] subExtensions = MediaConstants.subtitleExtensions;

        // the file name without its extension
        int dotIndex = fileName.lastIndexOf(".");
        // lastIndexOf cuts only the final extension, so "a.b.mkv" gives the base "a.b".
        if (dotIndex >= 0) {
            baseName = fileName.substring(0, dotIndex);
        } else {
            baseName = fileName;
        }

        if (dotIndex >= 0) {
            // The first half holds base-name forms and the second half holds full-name forms. The
            // halves are not interleaved.
            candidates = new String[subExtensions.length * 2];
            for (int n = 0; n < subExtensions.length; n++) {
                candidates[n] = baseName + "." + subExtensions[n];
            }

            for (int n = 0; n < subExtensions.length; n++) {
                candidates[subExtensions.length + n] = fileName + "." + subExtensions[n];
            }
        } else {
            // Without a dot the base name equals the full name, so one set of candidates is
            // enough.
            candidates = new String[subExtensions.length];
            for (int n = 0; n < subExtensions.length; n++) {
                candidates[n] = fileName + "." + subExtensions[n];
            }
        }

        // Siblings drive the outer loop, so the earliest matching sibling in the array wins, not
        // the earliest candidate. Matching ignores case, so "clip.MKV.SRT" listed before
        // "clip.srt" is the one returned.
        for (final File sibling : files) {
            String name = sibling.getName();
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equalsIgnoreCase(name)) {
                    return Uri.fromFile(sibling).toString();
                }
            }
        }

        return null;
    }

    /**
     * Same matching as findLocalSubtitleUri, using names from getName(). node.getName() must not be null,
     * and a hit is turned into a URI through toUriString.
     */
    public static String findRemoteSubtitleUri(SmbFile node, SmbFile[] siblings) {
        String baseName;
        String[] candidates;
        // The candidate building below mirrors findLocalSubtitleUri step for step, so a change to
        // the naming rules has to be made in both methods.
        String fileName = node.getName();
        String[] subExtensions = MediaConstants.subtitleExtensions;

        // the file name without its extension
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex >= 0) {
            baseName = fileName.substring(0, dotIndex);
        } else {
            baseName = fileName;
        }

        if (dotIndex >= 0) {
            candidates = new String[subExtensions.length * 2];
            for (int n = 0; n < subExtensions.length; n++) {
                candidates[n] = baseName + "." + subExtensions[n];
            }

            for (int n = 0; n < subExtensions.length; n++) {
                candidates[subExtensions.length + n] = fileName + "." + subExtensions[n];
            }
        } else {
            candidates = new String[subExtensions.length];
            for (int n = 0; n < subExtensions.length; n++) {
                candidates[n] = fileName + "." + subExtensions[n];
            }
        }

        for (SmbFile sibling : siblings) {
            String name = sibling.getName();
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equalsIgnoreCase(name)) {
                    return toUriString(sibling);
                }
            }
        }

        return null;
    }

    public static String toUriString(SmbFile node) {
        return DeviceRegistry.getUrl(node);
    }
}
