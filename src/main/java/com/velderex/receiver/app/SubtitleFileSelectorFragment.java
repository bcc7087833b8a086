/*
 * Dialog for browsing to a subtitle file, opening on a list of sources: local external storage
 * plus SMB hosts and recent entries from the device registry. Picking a source creates a
 * MediaLoader rooted there and swaps in the file adapter, which shows a ".." row and only
 * directories and files the subtitle filter accepts. A stack tracks visited directories:
 * loadDirectory pushes each one and goBack pops back. A chosen subtitle file's URI goes to the
 * listener set with setListener, and every dismissal is forwarded to that same listener.
 */
package com.velderex.receiver.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.velderex.receiver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

import device.IconResolver;
import jcifs.smb.SmbFile;
import mediaload.MediaItem;
import mediaload.MediaLoader;
import smb.DeviceEntry;
import smb.DeviceRegistry;
import subtitle.SubtitleFilter;

public class SubtitleFileSelectorFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Application context, used for error toasts raised from loader callbacks.
	 */
	private Context appContext;
	private LayoutInflater inflater;
	private ListView listView;
	private ProgressBar progressBar;

	private SourceListAdapter sourceAdapter;
	private FileListAdapter fileAdapter;
	/**
	 * Created anew when a source is picked and null before that, which is why cancelLoading checks
	 * it.
	 */
	private MediaLoader loader;
	private MediaItem currentItem;
	/**
	 * The top entry is always the directory being shown.
	 */
	private Stack<MediaItem> history = new Stack<>();

	public interface OnSubtitleSelectedListener {
		public void onSubtitleSelected(String subtitlePath);

		public void onDismiss();
	}

	private class FileListAdapter extends BaseAdapter {

		private ArrayList<MediaItem> files = new ArrayList<>();

		/**
		 * Appends later batches of a load; replaceFiles handles the first batch and resets the
		 * list between directories. Both keep only directories and subtitle files.
		 */
		public void addFiles(ArrayList<MediaItem> items) {
			for (MediaItem item : items) {
				if (item.isDirectory()
						|| SubtitleFilter.isSubtitle(item.getUri())) {
					files.add(item);
				}
			}
			notifyDataSetChanged();
		}

		public void replaceFiles(ArrayList<MediaItem> items) {
			files.clear();
			for (MediaItem item : items) {
				if (item.isDirectory()
						|| SubtitleFilter.isSubtitle(item.getUri())) {
					files.add(item);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Row 0 is the ".." entry, so file i sits at row i + 1; with 3 files, rows 1..3 map to
			// indices 0..2 and row 0 gives null.
			return files.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position <= files.size() && position > 0) {
				return files.get(position - 1);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.style_dlna_item_row,
						null);
			}

			ImageView icon = convertView.findViewById(R.id.icon);
			ImageView iconNext = convertView
					.findViewById(R.id.icon_next);
			TextView text = convertView.findViewById(R.id.text1);

			MediaItem file = (MediaItem) getItem(position);
			String label;
			int iconResId;
			// A null item can only be row 0, drawn as the parent-directory entry.
			if (file == null) {
				icon.setImageResource(R.drawable.ic_launcher_folder);
				iconNext.setVisibility(View.GONE);
				label = "..";
			} else {
				if (file.isDirectory()) {
					iconNext.setVisibility(View.VISIBLE);
					iconResId = R.drawable.ic_launcher_folder;
				} else {
					iconNext.setVisibility(View.INVISIBLE);

					if (file.isAudio()) {
						iconResId = R.drawable.ic_launcher_audio;
					} else if (file.isVideo()) {
						iconResId = R.drawable.ic_launcher_video;
					} else if (file.isImage()) {
						iconResId = R.drawable.ic_launcher_image;
					} else {
						iconResId = IconResolver.getInstance(
								inflater.getContext()).getIconForMime(
								file.getMimeType());
						// A zero resource id from the MIME lookup falls back to the generic file
						// icon.
						if (iconResId == 0) {
							iconResId = R.drawable.ic_launcher_file;
						}
					}
				}

				icon.setImageResource(iconResId);
				label = file.getName();
			}

			text.setText(label);
			return convertView;
		}

	}

	/**
	 * Row 0 is local storage. Rows 1..n are the discovered hosts followed by the recent paths, in
	 * registry order.
	 */
	private class SourceListAdapter extends BaseAdapter {

		private ArrayList<DeviceEntry> sources = new ArrayList<DeviceEntry>();

		SourceListAdapter() {
			// The registry is read only when the adapter is built, once per onCreateView, so hosts
			// found later appear only after the view is rebuilt.
			Collections.addAll(sources, DeviceRegistry.getDeviceArray());
			Collections.addAll(sources, DeviceRegistry.getRecentDeviceArray());
		}

		public int getCount() {
			return sources.size() + 1;
		}

		public Object getItem(int position) {
			if (position > 0 && position <= sources.size()) {
				return sources.get(position - 1);
			} else {

				return null;
			}
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.style_dlna_device_row,
						null);
			}

			ImageView icon = convertView.findViewById(R.id.icon);
			TextView text = convertView.findViewById(R.id.text1);

			DeviceEntry source = (DeviceEntry) getItem(position);
			if (source == null) {
				icon.setImageResource(R.drawable.ic_launcher_sdcard);
				text.setText(R.string.local_device);
			} else {
				icon.setImageResource(R.drawable.ic_source);
				text.setText(source.getName());
			}

			return convertView;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appContext = inflater.getContext().getApplicationContext();

		this.inflater = inflater;

		View view = inflater.inflate(R.layout.layout_list, container, false);
		listView = view.findViewById(android.R.id.list);
		progressBar = view.findViewById(android.R.id.progress);
		listView.setOnItemClickListener(this);

		sourceAdapter = new SourceListAdapter();
		fileAdapter = new FileListAdapter();
		listView.setAdapter(sourceAdapter);

		// getDialog is null when the fragment is not shown as a dialog, so the title is set only
		// when it is.
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setTitle(R.string.subtitles_load);
		}
		return view;
	}

	/**
	 * The current directory is popped, then its parent is popped and reloaded, which pushes it
	 * again; e.g. [root, a, b] becomes [root, a] showing a. With only the root left, loading stops
	 * and the source list returns.
	 */
	private void goBack() {
		if (history.size() >= 2) {
			history.pop();
			MediaItem parent = history.pop();
			loadDirectory(parent);
		} else {
			cancelLoading();
			listView.setAdapter(sourceAdapter);
		}
	}

	private void showProgress(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Cancels any running load, pushes media as the current directory, and installs a fresh
	 * listener whose first flag makes the first batch replace the list and later batches append.
	 */
	private void loadDirectory(MediaItem media) {
		cancelLoading();

		history.push(media);
		loader.setListener(new MediaLoader.Listener() {
			private boolean first = true;

			private void deliver(ArrayList<MediaItem> files) {
				if (first) {
					showProgress(false);
					fileAdapter.replaceFiles(files);
					first = false;
				} else {
					fileAdapter.addFiles(files);
				}
			}

			public void onError(Object error) {
				// On error the list is emptied and the error's string form is shown; the directory
				// stays on the history stack.
				cancelLoading();
				fileAdapter.replaceFiles(new ArrayList<MediaItem>());
				Toast.makeText(appContext, "" + error, Toast.LENGTH_LONG)
						.show();
			}

			public void onProgress(ArrayList<MediaItem> files) {
				deliver(files);
			}

			public boolean onCredentialsNeeded(StringBuilder username,
					StringBuilder password, StringBuilder domain) {
				// No credentials are supplied; false is returned for every request.
				return false;
			}

			public void onComplete(ArrayList<MediaItem> files) {
				deliver(files);
			}
		});

		// Empties the list and shows progress before loading so the previous directory's entries
		// do not linger.
		fileAdapter.replaceFiles(new ArrayList<MediaItem>());
		showProgress(true);
		loader.load(media.getPath(), null, null, null);
	}

	private void cancelLoading() {
		showProgress(false);
		if (loader != null) {
			loader.cancel();
		}
	}

	private OnSubtitleSelectedListener listener;

	public void setListener(OnSubtitleSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (listener != null) {
			listener.onDismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MediaItem item = null;

		// Clicks are handled according to which adapter the list currently shows.
		if (parent.getAdapter() == sourceAdapter) {
			DeviceEntry source = (DeviceEntry) sourceAdapter.getItem(position);
			if (source != null) {
				try {
					String url = "smb://"
							+ source.getName() + "/";
					SmbFile folder = new SmbFile(url);

					loader = new MediaLoader(getContext(), folder);
					currentItem = new MediaItem(folder);
					listView.setAdapter(fileAdapter);

					// A new source resets the history so goBack cannot reach another source's
					// directories.
					history.clear();
					loadDirectory(currentItem);
				} catch (Throwable ex) {
					Log.e("SubtitleFileSelector", "", ex);
				}
				return;
			}

			// Row 0 roots the loader at external storage and falls through to loadDirectory below.
			File path = Environment.getExternalStorageDirectory();
			loader = new MediaLoader(getContext(), path);
			currentItem = new MediaItem(path);
			listView.setAdapter(fileAdapter);

			history.clear();
			item = currentItem;
		} else if (parent.getAdapter() == fileAdapter) {
			item = (MediaItem) fileAdapter.getItem(position);
			// The ".." row.
			if (item == null) {
				goBack();
				return;
			}

			if (!item.isDirectory()) {
				String subtitlePath = item.getUri();
				// A file is reported only when a listener is set and the filter accepts its URI;
				// the dialog itself stays open.
				if (listener != null && SubtitleFilter.isSubtitle(subtitlePath)) {
					listener.onSubtitleSelected(subtitlePath);
				}
				return;
			}
		} else {
			return;
		}

		loadDirectory(item);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops any running load and hides the progress bar when the view is torn down.
		cancelLoading();
	}
}
