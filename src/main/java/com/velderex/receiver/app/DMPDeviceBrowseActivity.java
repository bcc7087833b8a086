/*
 * Lists the DLNA devices known to DlnaDeviceRegistry, keeps the list current through a registry
 * listener, and opens ContentBrowseActivity for a tapped device that is online. Tapping an offline
 * device asks for confirmation, then shows a progress dialog while a Handler-driven poller sends
 * wake-up requests every 3 seconds until the device comes online or the attempts run out. Offline
 * rows also get a context menu that removes the device from both the registry and the list. The
 * poller, the progress dialog and the click handler share progressDialog, pendingDevice and
 * wakeupAttempts. Polling continues only while the dialog and the pending device are both set.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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
import media.dlna.DlnaDevice;
import media.dlna.DlnaDeviceRegistry;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import logging.Logger;

public class DMPDeviceBrowseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private DeviceAdapter adapter;
	private DeviceListenerAdapter deviceListener;
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private Handler handler = new Handler();
	private ListView listView;
	private AppComponent app;
	private ProgressDialog progressDialog;
	private DlnaDevice pendingDevice;
	private int wakeupAttempts;
	/**
	 * Each run checks the device once and either finishes (browse or error) or sends a wake-up and
	 * reposts itself. The first run is posted with no delay, so the device is checked immediately.
	 */
	private Runnable wakeupPoller = new Runnable() {
		
		@Override
		public void run() {
			try {
				final DlnaDevice device = pendingDevice;
				// Dismissing the progress dialog, or onDestroy, clears these fields. Returning
				// here without reposting ends the chain.
				if (progressDialog == null || device == null) {
					return;
				}
				
				// Check if the device is online now
				wakeupAttempts++;
				if (device.isOnline()) {
					wakeupAttempts = 0;
					progressDialog.dismiss(); progressDialog = null;
					pendingDevice = null;
					
					// Start browser
					Intent intent = new Intent(DMPDeviceBrowseActivity.this, ContentBrowseActivity.class);
					// Uses the same extras as onItemClick for an online device, so a woken device
					// is browsed exactly as if it had been tapped while online.
					intent.putExtra("BROWSE_MODE", 1);
					intent.putExtra("BROWSE_PATH", device.getUuid());
					startActivity(intent);
					return;
				}
				
				// The counter is incremented before this check. Runs 1 to 10 each send one
				// wake-up, and run 11 reports failure, about 30 seconds after the first run (ten
				// 3-second delays).
				if (wakeupAttempts > 10) {
					wakeupAttempts = 0;
					progressDialog.dismiss(); progressDialog = null;
					pendingDevice = null;
					
					// Show error
					final AlertDialog alertDialog = new AlertDialog.Builder(DMPDeviceBrowseActivity.this)
						.setTitle(device.getName())
						.setMessage(R.string.dlna_dms_wakeup_failed_message)
						.setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Ignore
							}
						})
						.create();
					alertDialog.show();
				} else {
					// Send another wake-up request
					DlnaDeviceRegistry.wakeUp(device.getMacAddress());
					
					// Post next wakeup task
					handler.postDelayed(wakeupPoller, 3000L);
				}
			} catch (Throwable ex) {
				Logger.debug("DMPDeviceBrowseActivity", "", ex);
			}
		}
	};
	
	private class DeviceAdapter extends BaseAdapter {
		
		/**
		 * Rows are in insertion order. A device's position is kept when it is replaced by UUID.
		 */
		private ArrayList<DlnaDevice> devices;
		private final LayoutInflater inflater;
		
		DeviceAdapter() {
			inflater = getLayoutInflater();
			
			devices = new ArrayList<DlnaDevice>();
		}

		/**
		 * Matches on UUID rather than object identity, so a fresh instance for a known device
		 * replaces the old one in place instead of adding a second row.
		 */
		public void addDevice(DlnaDevice device) {
			
			boolean exists = false;
			for (int i = 0, max = devices.size(); i < max; i++) {
				if (device.getUuid().equals(devices.get(i).getUuid())) {
					devices.set(i, device);
					exists = true; break;
				}
			}
			if (!exists) {
				devices.add(device);
			}
			notifyDataSetChanged();
		}
		
		/**
		 * With removeRow false the row stays and is only redrawn, so it shows the device's current
		 * online state. Only the explicit menu removal passes true.
		 */
		public void removeDevice(DlnaDevice device, boolean removeRow) {
			if (removeRow) {
				devices.remove(device);
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return devices.size();
		}

		@Override
		public Object getItem(int position) {
			return devices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids are not stable across list changes.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused, which is why the icon load is cancelled and both icon
			// branches below reset the image.
			if (view == null) {
				view = inflater.inflate(R.layout.style_dlna_device_row, null);
			}
			
			final ImageView imageView = view.findViewById(R.id.icon);
			final TextView textView = view.findViewById(R.id.text1);
			final DlnaDevice device = devices.get(position);
			
			textView.setText(device.getName());
			
			// A load still pending for the row's previous device is dropped, so it cannot
			// overwrite this device's icon.
			if (imageLoader != null) {
				imageLoader.cancelDisplayTask(imageView);
			}
			if (device.isOnline()) {
				imageView.setImageResource(R.drawable.ic_source);
				final String icon = device.getIconUrl();
				if (icon != null && imageLoader != null) {
					imageLoader.displayImage(icon, imageView, displayOptions);
				}
			} else {
				imageView.setImageResource(R.drawable.ic_source_offline);
			}
			return view;
		}
	}
	
	/**
	 * Registry events go straight to the adapter. A removal leaves the row in place so the device
	 * can still be woken or removed by hand.
	 */
	protected class DeviceListenerAdapter implements DlnaDeviceRegistry.DlnaDeviceListener {
		
		@Override
		public void onDeviceRemoved(DlnaDevice device) {
			adapter.removeDevice(device, false);
		}
		
		@Override
		public void onDeviceAdded(DlnaDevice device) {
			adapter.addDevice(device);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final int itemId = item.getItemId();
			
			final DlnaDevice device = (DlnaDevice) adapter.getItem(menuInfo.position);
			// Online devices cannot be removed. This repeats the filter in onCreateContextMenu in
			// case the state changed while the menu was open.
			if (device == null || device.isOnline()) {
				return false;
			}
			
			// Id 0 is the only menu item that onCreateContextMenu adds. Any other id falls through
			// to the superclass.
			if (itemId == 0) {
				DlnaDeviceRegistry.removeDevice(device.getUuid());
				adapter.removeDevice(device, true);
				return true;
			}
		} catch (Throwable ex) {
			Logger.debug("DMPDeviceBrowseActivity", "", ex);
		}
		// Also reached after a caught exception, so the superclass still gets the item.
		return super.onContextItemSelected(item);
	}

	@Override
	protected boolean isDoubleBackToExit() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Image loader from the application
		app = (AppComponent) getApplication();
		imageLoader = app.getImageLoader();
		
		// Display options for device icons
		displayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageForEmptyUri(R.drawable.ic_source)
		.showImageOnFail(R.drawable.ic_source)
		.build();
		
		setContentView(R.layout.layout_list);
		
		listView = findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		listView.setOnCreateContextMenuListener(this);
		
		adapter = new DeviceAdapter();
		listView.setAdapter(adapter);
		deviceListener = new DeviceListenerAdapter();
		// The listener is registered before the list is seeded. Because addDevice dedupes by UUID,
		// a device reported both by a callback and by getDevices yields one row.
		DlnaDeviceRegistry.addListener(deviceListener);
		
		for (DlnaDevice device : DlnaDeviceRegistry.getDevices()) {
			adapter.addDevice(device);
		}
		
		// Apply insets padding
		BaseActivity.applyInsetsPadding(this);
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu,
		View view,
		ContextMenu.ContextMenuInfo info
	) {
		try {
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) info;
			// Guards against a stale position if the list shrank before the menu was built.
			if (menuInfo.position < 0 || menuInfo.position >= adapter.getCount()) {
				return;
			}
			
			final DlnaDevice device = (DlnaDevice) adapter.getItem(menuInfo.position);
			if (device == null || device.isOnline()) {
				return;
			}
			
			menu.setHeaderTitle(device.getName());
			// Item id 0 here must match the check in onContextItemSelected.
			menu.add(Menu.NONE, 0, Menu.NONE, R.string.remove);
		} catch (Throwable ex) {
			Logger.debug("DMPDeviceBrowseActivity", "", ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Drops a queued poll so it cannot run after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss(); progressDialog = null;
		}
		pendingDevice = null;
		// Unregisters the listener so the registry no longer calls into this destroyed activity's
		// adapter.
		DlnaDeviceRegistry.removeListener(deviceListener);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			final DlnaDevice device = (DlnaDevice) adapter.getItem(position);
			if (device.isOnline()) {
				Intent intent = new Intent(this, ContentBrowseActivity.class);
				intent.putExtra("BROWSE_MODE", 1);
				intent.putExtra("BROWSE_PATH", device.getUuid());
				startActivity(intent);
			} else {
				// A wake-up is already in progress, so only one device can be woken at a time.
				if (progressDialog != null) {
					return;
				}
				
				AlertDialog alertDialog = new AlertDialog.Builder(DMPDeviceBrowseActivity.this)
				.setTitle(device.getName())
				.setMessage(R.string.dlna_dms_wakeup_confirm_message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Create progress dialog
						wakeupAttempts = 0;
						// Set before posting the poller, which reads it on its first run.
						pendingDevice = device;
						progressDialog = new ProgressDialog(DMPDeviceBrowseActivity.this);
						progressDialog.setTitle(device.getName());
						progressDialog.setMessage(getString(R.string.dlna_dms_wakeup_message));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(true);
						progressDialog.setButton(
							DialogInterface.BUTTON_NEGATIVE,
							getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						// Runs for the Cancel button, for Back (the dialog is cancelable) and
						// after the poller's own dismiss. Removing callbacks and clearing
						// pendingDevice stops any further polling.
						progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								handler.removeCallbacksAndMessages(null);
								// The poller may already have nulled the field before this runs,
								// hence the check.
								if (progressDialog != null) {
									progressDialog.dismiss(); progressDialog = null;
								}
								pendingDevice = null;
							}
						});
						progressDialog.show();
						
						// Start wakeup polling
						handler.post(wakeupPoller);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Ignore
					}
				})
				.create();
				alertDialog.show();
			}
		} catch (Throwable ex) {
			Logger.debug("DMPDeviceBrowseActivity", "", ex);
		}
	}

}
