/*
 * Turns one entry from any of three sources (a local File, an SMB SmbFile or a DLNA DIDLObject)
 * into a single record of display fields. Each constructor stores its source, leaves the other two
 * null and copies name, path, type and URIs out of it at once. After that, only the type checks on
 * DLNA entries go back to the source. The subtitle URI is the one field that can change after
 * construction.
 */
package mediaload;

import android.net.Uri;

import java.io.File;

import app.meltavo.DlnaMediaUtils;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import logging.Logger;

import smb.DeviceRegistry;

import org.jupnp.support.model.DIDLObject;

import org.jupnp.support.model.container.Container;

public class MediaItem {
	
	/**
	 * Exactly one of these three is non-null, set by the constructor that was used; getSource
	 * returns it.
	 */
	private final SmbFile content;
	private final File file;
	private final DIDLObject entry;

	private String name;
	private String subtitleUri;
	private String path;
	private String uri;
	private String album;
	private String artist;
	private String mimeType;
	private String thumbnail;
	private boolean hidden;
	private boolean directory;

	/**
	 * Directories keep a null MIME type and URI, so isAudio, isImage and isVideo return false for
	 * them.
	 */
	public MediaItem(File file) {
		this.content = null;
		this.entry = null;
		this.file = file;
		this.path = file.getPath();
		this.name = file.getName();
		this.directory = file.isDirectory();
		if (!this.directory) {
			this.mimeType = DeviceRegistry.detectMimeType(this.path);
			this.uri = Uri.fromFile(file).toString();
		}
	}

	/**
	 * Each SmbFile call here may go over the network. On SmbException the fields already set are
	 * kept and the rest keep their defaults. For example, a failing isDirectory leaves path and
	 * name set, with directory false and no MIME type or URI.
	 */
	public MediaItem(SmbFile content) {
		this.entry = null;
		this.content = content;
		this.file = null;
		try {
			this.path = content.getPath();
			this.name = DlnaMediaUtils.getDisplayName(content);
			this.directory = content.isDirectory();
			if (!this.directory) {
				this.mimeType = DeviceRegistry.detectMimeType(this.path);
				this.uri = DlnaMediaUtils.toUriString(content);
				this.thumbnail = DlnaMediaUtils.getThumbnailUrl(content);
				// An image with no thumbnail URL uses its own URI as its thumbnail.
				if (isImage() && this.thumbnail == null) {
					this.thumbnail = this.uri;
				}
			}
		} catch (SmbException error) {
            Logger.error("MediaItem", "", error);
		}
	}

	/**
	 * Here path holds the entry's id, not a filesystem path. This constructor is the only place
	 * hidden can become true, from the DTCP check.
	 */
	public MediaItem(DIDLObject entry) {
		this.entry = entry;
		this.content = null;
		this.file = null;
		this.path = entry.getId();
		this.name = DlnaMediaUtils.getTitle(entry);
		this.artist = DlnaMediaUtils.getArtist(entry);
		this.album = DlnaMediaUtils.getAlbum(entry);
		// An entry counts as a directory only when it is a Container.
		this.directory = entry instanceof Container;
		this.mimeType = DlnaMediaUtils.getMimeType(entry);
		this.uri = DlnaMediaUtils.getResourceUri(entry);
		this.hidden = DlnaMediaUtils.isDtcpProtected(entry);
		this.thumbnail = DlnaMediaUtils.getImageUri(entry);
		// For storage nodes the subtitle URI is set here. For files and SMB folders it is filled
		// later through setSubtitleUri, and only for videos.
		this.subtitleUri = DlnaMediaUtils.getSubtitleUri(entry);
	}

	public String getAlbum() {
		return this.album;
	}

	public String getArtist() {
		return this.artist;
	}

	/**
	 * Checks entry, then content, then file. Callers cast the result to match the constructor
	 * used, as MediaLoader casts to File or SmbFile.
	 */
	public Object getSource() {
		if (this.entry != null) {
			return this.entry;
		} else if (this.content != null) {
			return this.content;
		} else {
			return this.file;
		}
	}

	public String getPath() {
		return this.path;
	}

	public String getMimeType() {
		return this.mimeType;
	}

	public String getUri() {
		return this.uri;
	}

	public String getSubtitleUri() {
		return this.subtitleUri;
	}

	public String getThumbnail() {
		return this.thumbnail;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * DLNA entries are classified by the entry itself; other items by MIME prefix. So audio/mpeg
	 * counts as audio and a null type does not. isImage and isVideo follow the same rule.
	 */
	public boolean isAudio() {
		if (this.entry != null) {
			return DlnaMediaUtils.isAudioItem(this.entry);
		} else {
			return this.mimeType != null ? this.mimeType.startsWith("audio") : false;
		}
	}

	public boolean isHidden() {
		return this.hidden;
	}

	public boolean isImage() {
		if (this.entry != null) {
			return DlnaMediaUtils.isImageItem(this.entry);
		} else {
			return this.mimeType != null ? this.mimeType.startsWith("image") : false;
		}
	}

	public boolean isDirectory() {
		return this.directory;
	}

	public boolean isVideo() {
		if (this.entry != null) {
			return DlnaMediaUtils.isVideoItem(this.entry);
		} else {
			return this.mimeType != null ? this.mimeType.startsWith("video") : false;
		}
	}

	/**
	 * The only mutator; every other field is fixed once a constructor returns.
	 */
	public void setSubtitleUri(String subtitleUri) {
		this.subtitleUri = subtitleUri;
	}
}
