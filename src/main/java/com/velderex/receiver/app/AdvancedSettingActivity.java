/*
 * Presents the receiver's advanced preferences screen and keeps each widget, the shared settings
 * object and the running services in step. onCreate loads the preference XML, registers this
 * activity as change listener, and seeds many summaries by calling onPreferenceChange with the
 * value already stored, so one handler serves both start-up display and user edits.
 * onPreferenceChange dispatches on the preference key, writes the value into the settings object
 * taken from the application, and for many keys asks the controller thread to re-apply that
 * setting. Resolution and playback-player choices can open dialogs whose callbacks later finish or
 * roll back the change. A task posted at creation runs an update check one second later, and
 * onDestroy drops pending handler work.
 */
package com.velderex.receiver.app;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.velderex.receiver.R;

import app.meltavo.MeltaVoThread;
import app.meltavo.AppComponent;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;

import logging.Logger;

import app.chooser.ChooserDialog;
import app.chooser.ChooserMode;
import app.chooser.RetentionPeriod;
import app.chooser.UpdateConfig;

import java.nio.charset.Charset;
import java.util.SortedMap;

/**
 * PreferenceActivity and its addPreferencesFromResource and findPreference calls are deprecated
 * APIs, which this annotation silences for the whole class.
 */
@SuppressWarnings("deprecation")
public class AdvancedSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	private static final String TAG = "AdvancedSettingActivity";

	/**
	 * Display names for the subtitle charset list, kept statically so the charset scan runs only
	 * while it is still null; each index lines up with charsetValues, and index 0 is the automatic
	 * entry.
	 */
	private static String[] charsetNames;

	/**
	 * Stored values matching charsetNames index by index; these are what the settings object
	 * receives.
	 */
	private static String[] charsetValues;

	/**
	 * Both fields are taken from the application in onCreate and stay null until then, so no
	 * handler may run earlier.
	 */
	private VeldeRexAppConfig settings;
	private MeltaVoThread controller;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity.
	 */
	private Handler handler = new Handler();
	private int tapCount;
	private long lastTapTime;
	private String configPath;

	/**
	 * Posted one second after onCreate; it resets tapCount before running the update check.
	 */
	private Runnable updateCheckTask = new Runnable() {
		@Override
		public void run() {
			tapCount = 0;
			checkForUpdate();
		}
	};

	/**
	 * Checks only when the device config supplies an update URL, with an interval of zero.
	 */
	private void checkForUpdate() {
		String updateUrl = OemDeviceConfig.getUpdateUrl();
		UpdateConfig cfg;
		if (null != updateUrl) {
			// The dialog and the config builder both use this activity as their context.
			ChooserDialog dialog = new ChooserDialog(this);
			cfg = new UpdateConfig.Builder(this).setChannel(updateUrl)
					.setFormat(ChooserMode.XML).setInterval(new RetentionPeriod(0))
					.setShowTips(true).build();
			dialog.show(this, cfg);
		}
	}

	/**
	 * Builds the charset lists from every charset the runtime reports plus a leading auto entry;
	 * with 40 reported charsets both arrays hold 41 entries. If the scan throws before the arrays
	 * are assigned, or finds no charsets, the resource arrays are used instead.
	 */
	private void loadCharsets() {
		Resources res = getResources();

		try {

			if (charsetNames == null) {
				SortedMap<String, Charset> sets = Charset.availableCharsets();

				charsetNames = new String[sets.size() + 1];
				charsetValues = new String[sets.size() + 1];
				charsetNames[0] = res.getString(R.string.auto);
				charsetValues[0] = "auto";
				int i = 1;
				for (Charset charset : sets.values()) {
					charsetNames[i] = charset.displayName();
					charsetValues[i] = charset.name();
					i++;
				}

			}

			// A length of 1 means only the auto entry exists; clearing both arrays lets the
			// fallback below replace them.
			if (charsetNames.length == 1) {
				charsetNames = null;
				charsetValues = null;
			}
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
		if (charsetNames == null) {
			charsetNames = res.getStringArray(R.array.subtitles_encoding_list);
			charsetValues = res.getStringArray(R.array.subtitles_encoding_values);
		}

	}

	/**
	 * Restarts each enabled service. All stops are issued before any start, so every service comes
	 * back up with the changed settings, while disabled services are neither stopped nor started.
	 */
	private void applyChanges() {

		if (settings.isRendererEnabled()) {
			controller.requestStopMediaRenderer();
		}
		if (settings.isAirPlayEnabled()) {
			controller.requestStopAirplay();
		}
		if (settings.isAirTunesEnabled()) {
			controller.requestStopAirtunes();
		}
		if (settings.isChromecastEnabled()) {
			controller.requestStopCast();
		}
		if (settings.isOpenDialEnabled()) {
			controller.requestStopOpenDial();
		}
		if (settings.isRendererEnabled()) {
			controller.requestStartMediaRenderer();
		}
		if (settings.isAirPlayEnabled()) {
			controller.requestStartAirplay();
		}
		if (settings.isAirTunesEnabled()) {
			controller.requestStartAirtunes();
		}
		if (settings.isChromecastEnabled()) {
			controller.requestStartCast();
		}
		if (settings.isOpenDialEnabled()) {
			controller.requestStartOpenDial();
		}
	}

	/**
	 * Reads the stored resolution index and its width and height, then enables the rotation
	 * checkbox only when ViewUtils accepts that size. A null pref refreshes just the checkbox.
	 * With index 9 at 1280 by 720, the summary becomes the entry text followed by "(1280x720)".
	 */
	private void updateResolutionSummary(ListPreference pref) {
		try {
			int which = settings.getResolution();
			int[] resolution = new int[2];
			settings.fillResolution(resolution);
			Preference supportRotation = findPreference("airmirror_setting_support_rotation");
			if (supportRotation != null) {
				supportRotation.setEnabled(ViewUtils.isRotationSupported(resolution[0],
						resolution[1]));
			}
			if (pref != null) {
				String[] values = getResources().getStringArray(
						R.array.airmirror_resolution_array);
				// An index beyond the array throws; the catch below logs it and the summary is
				// left as it was.
				String summary = values[which];
				// index 9 is the custom resolution entry
				if (which == 9) {
					summary += "(" + Integer.toString(resolution[0]) + "x"
							+ Integer.toString(resolution[1]) + ")";
				}
				pref.setSummary(summary);
			}
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
	}

	/**
	 * Also moves the list widget to the stored index, so after a chooser is dismissed the list
	 * shows the restored choice. With index 3 and a stored name, the name is appended in brackets;
	 * an empty name leaves the plain entry text.
	 */
	private void updatePlayerSummary(ListPreference pref) {
		try {
			int which = settings.getPlaybackPlayer();
			String[] values = getResources().getStringArray(
					R.array.dlna_setting_playback_player_array);
			String summary = values[which];
			pref.setValueIndex(which);
			// index 3 is the user-chosen external player
			if (which == 3) {
				String name = settings.getExternalPlayerName();
				if (!TextUtils.isEmpty(name)) {
					summary += "(" + name + ")";
				}
			}
			pref.setSummary(summary);
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
	}

	/**
	 * Sets both the widget index and the summary from the stored UI style; an out-of-range index
	 * is logged and nothing changes.
	 */
	private void updateUiStyleSummary(ListPreference pref) {
		try {
			int which = settings.getUiStyle();
			String[] values = getResources().getStringArray(
					R.array.meltavo_ui_style_array);
			String summary = values[which];
			pref.setValueIndex(which);
			pref.setSummary(summary);
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the application object implements AppComponent; the cast fails otherwise.
		controller = ((AppComponent)getApplication()).getMeltaVoThread();
		settings = ((AppComponent)getApplication()).getSettings();
		configPath = OemDeviceConfig.getUpdateUrl();
		// The delayed task is removed in onDestroy, so closing the screen within the first second
		// skips the update check.
		handler.postDelayed(updateCheckTask, 1000);
		// Must come before every findPreference call, which return null until the XML is loaded.
		addPreferencesFromResource(R.xml.dlna_advanced_setting);

		Preference pref = findPreference("meltavo_subtitle");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSubtitleEnabled());
			// Calling the handler directly sets the on or off summary and writes the same value
			// back into settings.
			onPreferenceChange(pref, settings.isSubtitleEnabled());
		}

		pref = findPreference("meltavo_subtitle_size");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Passed as a string because the handler parses it with Integer.parseInt.
			onPreferenceChange(pref, String.valueOf(settings.getSubtitleSize()));
		}
		pref = findPreference("meltavo_subtitle_bg");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSubtitleBg());
		}

		pref = findPreference("meltavo_subtitle_charset");
		if (pref != null) {
			ListPreference list = (ListPreference) pref;
			// The arrays must be loaded before they are handed to the list and before the handler
			// below searches them.
			loadCharsets();
			list.setEntries(charsetNames);
			list.setEntryValues(charsetValues);
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, settings.getSubtitleCharset());
		}
		pref = findPreference("dlna_broadcast_tweaks");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isBroadcastTweaks());
		}

		pref = findPreference("airtunes_setting_audio_latency");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getAudioLatency()));
		}

		pref = findPreference("meltavo_horizontal_overscan_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getHorizontalOverscan()));
		}
		pref = findPreference("meltavo_vertical_overscan_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			onPreferenceChange(pref, String.valueOf(settings.getVerticalOverscan()));
		}
		pref = findPreference("dlna_setting_playback_player");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Uses the summary helper instead of the handler, since the handler with index 3 would
			// open the player chooser at start-up.
			updatePlayerSummary((ListPreference)pref);
		}
		pref = findPreference("dlna_setting_playback_youtube_hd");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isPlaybackYoutubeHd());
		}
		
		pref = findPreference("airmirror_setting_orientation_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// The handler also stores the same orientation again while it sets the summary.
			onPreferenceChange(pref, String.valueOf(settings.getOrientation()));
		}

		pref = findPreference("airmirror_setting_record_path");
		// The path and audio widgets are usable only while recording is on; the record handler
		// keeps that in step on later changes.
		if (pref != null) {
			((EditTextPreference) pref).setText(settings.getRecordPath());
			pref.setSummary(settings.getRecordPath());
			pref.setOnPreferenceChangeListener(this);
			pref.setEnabled(settings.isRecord());
		}

		pref = findPreference("airmirror_setting_record_audio");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			pref.setEnabled(settings.isRecord());
			((CheckBoxPreference) pref).setChecked(settings.isRecordAudio());
		}

		pref = findPreference("airmirror_setting_record");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Going through the handler also calls applyRecordSettings once when the screen opens.
			onPreferenceChange(pref, settings.isRecord());
		}

		pref = findPreference("airplay_setting_block_new_connection");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isBlockNewConnection());
		}

		pref = findPreference("airmirror_setting_use_mediacodec");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isUseMediacodec());
		}

		pref = findPreference("airmirror_setting_use_textureview");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isUseTextureView());
		}

		pref = findPreference("airmirror_setting_support_rotation");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isSupportRotation());
		}

		pref = findPreference("airmirror_setting_force_30fps");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isForce30fps());
		}
		pref = findPreference("airmirror_setting_resolution_v3");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			// Uses the summary helper instead of the handler, since the handler with index 9 would
			// open the custom size dialog at start-up.
			updateResolutionSummary((ListPreference)pref);
		}
		pref = findPreference("enable_protocol_suffix");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			((CheckBoxPreference) pref).setChecked(settings.isProtocolSuffixEnabled());
		}
		
		pref = findPreference("meltavo_ui_style");
		if (pref != null) {
			pref.setOnPreferenceChangeListener(this);
			updateUiStyleSummary((ListPreference)pref);
		}

		pref = findPreference("dlna_setting_version");
		if (pref != null) {
			// The title text is Base64-decoded at runtime and turned into a string with the
			// platform default charset.
			byte[] conv = Base64.decode("0JxvZGRlZCBieSBTdHLQsG5uaWsgd2l0aCDwn5uh", Base64.DEFAULT);
			pref.setTitle(new String(conv));
			// Clicking opens an address in a browser; which address is chosen depends on whether
			// the device reports the television UI mode.
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String url;
					Context ctx = AdvancedSettingActivity.this;
					UiModeManager uiModeManager = (UiModeManager)
							ctx.getSystemService(Context.UI_MODE_SERVICE);
					if (Configuration.UI_MODE_TYPE_TELEVISION !=
							uiModeManager.getCurrentModeType()) {
						url = new String(Base64.decode(
								"aHR0cHM6Ly90Lm1lL2FsZXhzdHJhbm5pa2xpdGU=", Base64.DEFAULT));
					} else {
						url = new String(Base64.decode(
								"aHR0cHM6Ly9zdHJhbm5pa21vZHoubWUv", Base64.DEFAULT));
					}
					Uri uri = Uri.parse(url);
					Intent browse = new Intent(Intent.ACTION_VIEW).setData(uri);
					// Added so the view intent starts in its own task, separate from this settings
					// screen.
					browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(browse);
					return true;
				}
			});
		}

		// Applied last, after every preference is in place.
		BaseActivity.applyInsetsPadding(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending callbacks such as updateCheckTask are dropped so they do not run after the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			String key = preference.getKey();
			if (key.equals("meltavo_subtitle")) {
				if ((Boolean) newValue) {
					settings.setSubtitleEnabled(true);
					preference.setSummary(R.string.subtitles_on);
				} else {
					settings.setSubtitleEnabled(false);
					preference.setSummary(R.string.subtitles_off);
				}
				return true;
			}
			if (key.equals("meltavo_subtitle_size")) {
				ListPreference pref = (ListPreference) preference;
				String[] sizeEntries = getResources().getStringArray(
						R.array.subtitles_size_entries);
				String[] sizeValues = getResources().getStringArray(
						R.array.subtitles_size_values);
				// A value that does not parse throws here; the outer catch logs it and the widget
				// still takes the value.
				settings.setSubtitleSize(Integer.parseInt((String) newValue));
				// Finds the matching size to show its entry text; with no match the summary stays
				// unchanged but true is still returned.
				int i = 0;
				for (String size : sizeValues) {
					if (size.equals(newValue)) {
						pref.setValue(sizeValues[i]);
						pref.setSummary(sizeEntries[i]);
						return true;
					}
					i++;
				}
				return true;
			}
			if (key.equals("meltavo_subtitle_bg")) {
				settings.setSubtitleBg((Boolean) newValue);
				return true;
			}
			if (key.equals("meltavo_subtitle_charset")) {
				ListPreference pref = (ListPreference) preference;
				settings.setSubtitleCharset((String) newValue);

				int i = 0;
				// Same lookup as for sizes; charsetValues is non-null once onCreate has run
				// loadCharsets.
				for (String charset : charsetValues) {
					if (charset.equals(newValue)) {
						pref.setValue(charsetValues[i]);
						pref.setSummary(charsetNames[i]);
						return true;
					}
					i++;
				}

				return true;
			}

			if (key.equals("dlna_broadcast_tweaks")) {
				settings.setBroadcastTweaks((Boolean) newValue);
				// Broadcast changes need every running service restarted to take effect.
				applyChanges();
				return true;
			}

			if (key.equals("airmirror_setting_orientation_v3")) {
				ListPreference pref = (ListPreference) preference;
				int which = Integer.parseInt((String) newValue);

				String[] values = getResources().getStringArray(
						R.array.airmirror_orientation_array);
				// The stored value is used directly as an index into the orientation labels.
				String summary = values[which];
				pref.setSummary(summary);

				settings.setOrientation(which);
				return true;
			}

			if (key.equals("airtunes_setting_audio_latency")) {
				// Input that does not parse is refused, so the widget keeps the current latency too.
				// The summary reads back from settings, so it shows the value that was stored.
				int latency = settings.getAudioLatency();
				try {
					latency = Integer.parseInt((String) newValue);
				} catch (Throwable ignored) {
					return false;
				}
				settings.setAudioLatency(latency);
				controller.applyAudioLatencySetting();
				preference.setSummary(settings.getAudioLatency() + " (ms)");
				return true;
			}

			if (key.equals("airmirror_setting_record")) {
				boolean enabled = (Boolean) newValue;
				settings.setRecord(enabled);
				controller.applyRecordSettings();
				// Recording state gates the audio and path options, as set up in onCreate.
				findPreference("airmirror_setting_record_audio").setEnabled(
						enabled);
				findPreference("airmirror_setting_record_path").setEnabled(
						enabled);
				return true;
			}

			if (key.equals("airmirror_setting_record_audio")) {
				boolean enabled = (Boolean) newValue;
				settings.setRecordAudio(enabled);
				controller.applyRecordSettings();
				return true;
			}

			if (key.equals("airmirror_setting_record_path")) {
				settings.setRecordPath((String) newValue);
				// The summary shows the raw path exactly as typed.
				preference.setSummary((String) newValue);
				controller.applyRecordSettings();
				return true;
			}

			if (key.equals("airplay_setting_block_new_connection")) {
				boolean on = (Boolean) newValue;
				settings.setBlockNewConnection(on);
				controller.applyBlockNewConnectionSetting();
				return true;
			}

			if (key.equals("airmirror_setting_use_mediacodec")) {
				boolean on = (Boolean) newValue;
				settings.setUseMediacodec(on);
				controller.applyMediacodecSetting();
				return true;
			}

			if (key.equals("airmirror_setting_use_textureview")) {
				boolean on = (Boolean) newValue;
				settings.setUseTextureView(on);
				return true;
			}

			// The rotation setting is applied before the resolution, the same order used when the
			// resolution changes.
			if (key.equals("airmirror_setting_support_rotation")) {
				boolean on = (Boolean) newValue;
				settings.setSupportRotation(on);
				controller.applyRotationSetting();
				controller.applyResolutionSettings();
				return true;
			}

			if (key.equals("airmirror_setting_force_30fps")) {
				boolean on = (Boolean) newValue;
				settings.setForce30fps(on);
				controller.applyFrameRateSetting();
				return true;
			}

			if (key.equals("airmirror_setting_resolution_v3")) {
				ListPreference pref = (ListPreference) preference;
				// Captured before anything changes so either dialog button can restore it.
				final int previous = settings.getResolution();
				final int which = Integer.parseInt((String) newValue);
				// index 9 asks the user for a custom width and height
				if (which == 9) {
					LayoutInflater inflater = this.getLayoutInflater();
					View layout = inflater.inflate(R.layout.resolution, null, true);
					final EditText widthEdit = layout.findViewById(R.id.editTextWidth);
					final EditText heightEdit = layout.findViewById(R.id.editTextHeight);

					AlertDialog dialog = new AlertDialog.Builder(this).setView(layout)
							.setTitle(R.string.dlna_setting_airmirror_resolution)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int button) {
											// Zero defaults make empty or non-numeric input fail
											// the range check below, so "abc" keeps the previous
											// resolution.
											int width = 0;
											int height = 0;
											try {
												width = Integer.parseInt(widthEdit.getText()
														.toString());
												height = Integer.parseInt(heightEdit.getText()
														.toString());
											} catch (Throwable ignored) {
											}
											// Both sides must lie between 128 and 8192 inclusive;
											// a width of 100 restores the previous index and
											// nothing is applied.
											if (width < 128 || width > 8192 || height < 128
													|| height > 8192) {
												settings.setResolution(previous);
												pref.setValueIndex(previous);
											} else {
												settings.setResolution(which);
												settings.setCustomResolution(width, height);
												// Same rotation-then-resolution order as the
												// non-custom branch.
												controller.applyRotationSetting();
												controller.applyResolutionSettings();
											}
											// Runs on both outcomes, so the summary shows either
											// the new custom size or the restored choice.
											updateResolutionSummary(pref);
										}
									})
							.setNegativeButton(android.R.string.cancel,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Cancel restores the earlier index in both the
											// settings and the widget.
											settings.setResolution(previous);
											pref.setValueIndex(previous);
											updateResolutionSummary(pref);
										}
									}).setCancelable(false).create();
					// The fields start with the width and height currently in effect.
					int[] resolution = new int[2];
					settings.fillResolution(resolution);
					widthEdit.setText(Integer.toString(resolution[0]));
					heightEdit.setText(Integer.toString(resolution[1]));
					dialog.show();

				} else {
					settings.setResolution(which);
					controller.applyRotationSetting();
					controller.applyResolutionSettings();
					updateResolutionSummary(pref);
					return true;
				}
				// Returning true lets the widget take index 9 at once; the dialog buttons later
				// keep it or put the previous index back.
				return true;
			}
			if (key.equals("enable_protocol_suffix")) {
				boolean on = ((Boolean) newValue).booleanValue();
				settings.setProtocolSuffixEnabled(on);
				// Like broadcast tweaks, this needs each enabled service restarted.
				applyChanges();
				return true;
			}

			if (key.equals("meltavo_ui_style")) {
				ListPreference pref = (ListPreference) preference;
				int which = Integer.parseInt((String) newValue);

				String[] values = getResources().getStringArray(
						R.array.meltavo_ui_style_array);
				// The stored style is written only after the label lookup succeeds, so an
				// out-of-range index leaves settings unchanged.
				String summary = values[which];
				pref.setSummary(summary);

				settings.setUiStyle(which);
				return true;
			}
			if (key.equals("meltavo_horizontal_overscan_v3")) {
				// Input that does not parse is refused and keeps the current overscan.
				int overscan = settings.getHorizontalOverscan();
				try {
					overscan = Integer.parseInt((String) newValue);
				} catch (Throwable ignored) {
					return false;
				}
				settings.setHorizontalOverscan(overscan);
				// With input "12" the value 12 is stored and the summary reads "12 (px)".
				preference.setSummary(overscan + " (px)");
				return true;
			}
			if (key.equals("meltavo_vertical_overscan_v3")) {
				// Same rule as horizontal overscan: input that does not parse is refused.
				int overscan = settings.getVerticalOverscan();
				try {
					overscan = Integer.parseInt((String) newValue);
				} catch (Throwable ignored) {
					return false;
				}
				settings.setVerticalOverscan(overscan);
				preference.setSummary(overscan + " (px)");
				return true;
			}
			if (key.equals("dlna_setting_playback_player")) {
				ListPreference pref = (ListPreference) preference;
				final int previous = settings.getPlaybackPlayer();
				final int which = Integer.parseInt((String) newValue);
				// Index 3 opens a player chooser. The setting is written only when a player is
				// picked; dismissing restores the previous index and, unless that index is the
				// external player, clears the stored external player.
				if (which == 3) {
					// Returning true below lets the widget show index 3 while the chooser is open;
					// the callbacks settle the final choice.
					PlayerChooserDialog.show(this, new PlayerChooserDialog.Listener() {
						@Override
						public void onPlayerSelected(ResolveInfo playerInfo) {
							String humanReadableName = playerInfo.loadLabel(
								getPackageManager()).toString();
							// Stored as package name and activity class joined by a slash.
							String classComponent = playerInfo.activityInfo.packageName + "/" +
									playerInfo.activityInfo.name;
							settings.setPlaybackPlayer(which);
							settings.setExternalPlayerName(
									humanReadableName);
							settings.setExternalPlayerCm(
									classComponent);
							updatePlayerSummary(pref);
						}

						@Override
						public void onDismiss() {
							settings.setPlaybackPlayer(previous);
							// When the previous choice was already the external player, its stored
							// name and component are kept.
							if (previous != 3) {
								settings.setExternalPlayerCm("");
								settings.setExternalPlayerName("");
							}
							pref.setValueIndex(previous);
							updatePlayerSummary(pref);
						}
					});
				} else {
					settings.setPlaybackPlayer(which);
					// Any choice other than index 3 clears the stored external player.
					settings.setExternalPlayerCm("");
					settings.setExternalPlayerName("");
					updatePlayerSummary(pref);
				}
				return true;
			}
			if (key.equals("dlna_setting_playback_youtube_hd")) {
				boolean on = ((Boolean) newValue).booleanValue();
				// Only stored; no controller call follows this change.
				settings.setPlaybackYoutubeHd(on);
				return true;
			}
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
		return true;
	}
}
