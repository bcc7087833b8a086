/*
 * Shows one list for picking a place to browse: a fixed local-device row, the network devices
 * DeviceRegistry reports, an add-server row, then recently used server paths. onCreate fills
 * DeviceAdapter from the registry and registers DeviceListener, so later registry additions and
 * removals update the list until onDestroy unregisters it. A tap opens ContentBrowseActivity, with
 * BROWSE_MODE 0 for the local row or mode 2 plus BROWSE_PATH for an entry. The add-server row
 * instead opens a dialog whose input is recorded as a recent path before browsing. Long-pressing a
 * removable entry offers Remove, which deletes it from the registry and from the adapter's
 * recents.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velderex.receiver.R;

import java.util.ArrayList;

import app.meltavo.AppComponent;
import logging.Logger;
import smb.DeviceEntry;
import smb.DeviceRegistry;

public class SMBDeviceBrowseActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private AppComponent appComponents;
	private DeviceListener deviceListener;
	private ListView listView;
	private DeviceAdapter adapter;

	@Override
	protected boolean isDoubleBackToExit() {
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			// The menu was built for a list row, so its info carries the adapter position of the
			// long-pressed row; getItem maps the local and add-server rows to null, which ends the
			// method with false.
			AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();

			final int itemId = item.getItemId();

			DeviceEntry deviceEntry = (DeviceEntry) adapter
					.getItem(menuInfo.position);

			if (deviceEntry == null) {
				return false;
			}

			// Id 0 is the only item onCreateContextMenu adds; any other id falls through to the
			// superclass.
			if (itemId == 0) {
				DeviceRegistry.removeRecent(deviceEntry.getPath());
				adapter.removeRecent(deviceEntry);
				return true;
			}

		} catch (Throwable e) {
			Logger.debug("SMBDeviceBrowseActivity", "", e);
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appComponents = (AppComponent) getApplication();
		setContentView(R.layout.layout_list);

		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		// The activity's own onCreateContextMenu builds the menu for long presses on rows.
		listView.setOnCreateContextMenuListener(this);

		adapter = new DeviceAdapter();
		listView.setAdapter(adapter);

		deviceListener = new DeviceListener();
		// The listener stays registered with the registry until onDestroy removes it.
		DeviceRegistry.addListener(deviceListener);

		for (DeviceEntry deviceEntry : DeviceRegistry.getDevices()) {
			adapter.addDevice(deviceEntry);
		}

		// addRecent prepends, so the last entry returned by getRecentDevices ends up at the top of
		// the recents section.
		for (DeviceEntry deviceEntry : DeviceRegistry.getRecentDevices()) {
			adapter.addRecent(deviceEntry);
		}

		applyInsetsPadding(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

			int position = adapterContextMenuInfo.position;
			// Positions outside the adapter produce no menu at all.
			if (position < 0 || position >= adapter.getCount()) {
				return;
			}

			DeviceEntry deviceEntry = (DeviceEntry) adapter.getItem(position);
			// Both fixed rows map to null, and entries not marked removable get no menu either, so
			// Remove appears only for removable entries.
			if (deviceEntry == null || !deviceEntry.isRemovable()) {
				return;
			}

			menu.add(Menu.NONE, 0, Menu.NONE, R.string.remove);

		} catch (Throwable e) {
			Logger.debug("SMBDeviceBrowseActivity", "", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops registry callbacks from reaching this adapter once the activity is
		// gone.
		DeviceRegistry.removeListener(deviceListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			DeviceEntry deviceEntry = (DeviceEntry) adapter.getItem(position);

			// Position 0 is always the local-device row, which browses in mode 0 with no path.
			if (position == 0) {
				Intent intent = new Intent(this, ContentBrowseActivity.class);
				intent.putExtra("BROWSE_MODE", 0);
				startActivity(intent);
				return;
			} else if (deviceEntry == null) {
				View dialogView = getLayoutInflater().inflate(
						R.layout.add_smb_nas_server, null, true);
				final TextView serverField = dialogView
						.findViewById(R.id.editTextSambaNasServer);

				AlertDialog dialog = new AlertDialog.Builder(this)
						.setView(dialogView)
						.setTitle(R.string.dlg_title_add_smb_nas_server)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String path = serverField.getText().toString();
										if (path.startsWith("smb://")) {
											path = path.substring("smb://"
													.length());
										} else if (path.startsWith("http://")) {
											path = path.substring("http://"
													.length());
										}

										// Blank input, or input that was only a scheme, closes the
										// dialog without adding or browsing anything.
										if (TextUtils.isEmpty(path)) {
											return;
										}

										// The registry creates the entry for the path; the adapter
										// skips it if an equal entry is already listed, otherwise
										// puts it at the top of the recents.
										DeviceEntry deviceEntry = DeviceRegistry.addRecent(path);

										adapter.addRecent(deviceEntry);

										Intent intent = new Intent(
												SMBDeviceBrowseActivity.this,
												ContentBrowseActivity.class);
										intent.putExtra("BROWSE_MODE", 2);
										intent.putExtra("BROWSE_PATH", path);
										startActivity(intent);
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).setCancelable(true).create();

				dialog.show();

			} else {
				// Device and recent rows browse their own stored path in mode 2.
				Intent intent = new Intent(this, ContentBrowseActivity.class);
				intent.putExtra("BROWSE_MODE", 2);
				intent.putExtra("BROWSE_PATH", deviceEntry.getPath());
				startActivity(intent);
			}
		} catch (Throwable e) {
			Logger.debug("SMBDeviceBrowseActivity", "", e);
		}
	}

	/**
	 * Flattens devices and recents into one position space with two fixed rows. With 2 devices and
	 * 3 recents, getCount is 7: position 0 is the local row, 1 to 2 are devices, 3 is the
	 * add-server row and 4 to 6 are recents.
	 */
	private class DeviceAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private ArrayList<DeviceEntry> devices;
		private ArrayList<DeviceEntry> recents;

		DeviceAdapter() {
			inflater = getLayoutInflater();
			devices = new ArrayList<DeviceEntry>();
			recents = new ArrayList<DeviceEntry>();
		}

		public void addDevice(DeviceEntry deviceEntry) {
			devices.add(deviceEntry);
			notifyDataSetChanged();
		}

		public void removeDevice(DeviceEntry deviceEntry) {
			devices.remove(deviceEntry);
			notifyDataSetChanged();
		}

		/**
		 * Recents are kept newest first and without equal duplicates; a repeat leaves the list and
		 * its order untouched.
		 */
		public void addRecent(DeviceEntry deviceEntry) {
			if (!recents.contains(deviceEntry)) {
				recents.add(0, deviceEntry);
				notifyDataSetChanged();
			}
		}

		public void removeRecent(DeviceEntry deviceEntry) {
			recents.remove(deviceEntry);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// local device row, devices, add-server row, recents
			return 1 + devices.size() + 1 + recents.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for the local row (0), the add-server row (devices.size() + 1) and
			// anything out of range; callers use null to recognise the two fixed rows.
			if (position <= 0 || position == devices.size() + 1
					|| position >= getCount()) {
				return null;
			}

			if (position <= devices.size()) {
				return devices.get(position - 1);
			}

			// Subtracts the local row, all devices and the add-server row: with 2 devices,
			// position 5 maps to recents index 1.
			return recents.get(position - devices.size() - 1 - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row uses the same layout, so a recycled view from any row can be rebound to
			// any position.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.style_dlna_device_row, null);
			}

			ImageView icon = convertView
					.findViewById(R.id.icon);
			TextView tv = convertView.findViewById(R.id.text1);

			DeviceEntry deviceEntry = (DeviceEntry) getItem(position);

			// Position 0 is tested first because getItem returns null for both fixed rows; a
			// remaining null is the add-server row.
			if (position == 0) {
				icon.setImageResource(R.drawable.ic_launcher_sdcard);
				tv.setText(R.string.local_device);
			} else if (deviceEntry != null) {
				icon.setImageResource(R.drawable.ic_source);
				tv.setText(deviceEntry.getPath());
			} else {
				icon.setImageResource(R.drawable.ic_add_device);
				tv.setText(R.string.add_smb_nas_server);
			}

			return convertView;
		}
	}

	/**
	 * Forwards registry changes to the adapter, where each call updates the devices list and
	 * triggers notifyDataSetChanged.
	 */
	protected class DeviceListener implements DeviceRegistry.DeviceRegistryListener {
		@Override
		public void onDeviceRemoved(DeviceEntry deviceEntry) {
			adapter.removeDevice(deviceEntry);
		}

		@Override
		public void onDeviceAdded(DeviceEntry deviceEntry) {
			adapter.addDevice(deviceEntry);
		}
	}
}
