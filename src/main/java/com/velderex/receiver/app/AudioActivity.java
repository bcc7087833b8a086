/*
 * Plays the static playlist handed over by start() in a full-screen player, one track at a time
 * through an AudioPlayer. onCreate copies the playlist and start index into instance fields,
 * bindViews wires the views, buttons and player listeners, and playTrack loads a track, asks for
 * audio focus, starts playback and refreshes the labels and album art. Player callbacks drive the
 * rest: onPrepared starts a once-a-second progress refresh on the Handler, and completion or error
 * moves to the next track or finishes after the last one. onDestroy releases the player, stops the
 * refresh, gives up focus and clears the static playlist.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velderex.receiver.R;

import java.util.ArrayList;

import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import audio.AudioPlayer;
import audio.AudioPlayerBase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import mediaload.MediaItem;

public class AudioActivity extends BaseActivity
	implements AudioPlayerBase.PreparedListener, AudioPlayerBase.CompletionListener, AudioPlayerBase.PlaybackErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Shared between start() and onCreate, because the Intent carries no extras. onDestroy sets it
	 * to null, so an activity created later without a new start() call finds null in onCreate and
	 * finishes at once.
	 */
	public static ArrayList<MediaItem> playlist = new ArrayList<>();
	public static int playlistStart = 0;
	
	private static final String TAG = "AudioActivity";
	
	/**
	 * The static fields must be set before onCreate reads them, which is why they are assigned
	 * before startActivity.
	 */
	public static void start(Context app, ArrayList<MediaItem> playlist, int index) {
		final Intent i = new Intent(app, AudioActivity.class);
		AudioActivity.playlist = playlist;
		AudioActivity.playlistStart = index;
		app.startActivity(i);
	}
	
	/**
	 * Splits milliseconds into whole hours, minutes and seconds and drops the remainder. For
	 * example, 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, and uses the hours format.
	 * 125000 ms gives 0 h, 2 min and 5 s, so it uses the minutes-only format.
	 */
	public static String formatTime(Context context, int ms) {
		final int seconds = ms / 1000;
		int hours = seconds / 3600;
		final int minutes = (seconds - hours * 3600) / 60;
		final int secs = seconds - (hours * 3600 + minutes * 60);
		if (hours == 0) {
			return String.format(context.getString(R.string.details_ms), minutes, secs);
		}
		return String.format(context.getString(R.string.details_hms), hours, minutes, secs);
	}

	@SuppressWarnings (
			"deprecation"
	)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Window window = getWindow();
		// Window features must be requested before setContentView at the end of this setup, or
		// Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		{
			final WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
			wlp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			window.setAttributes(wlp);
		}
		settings = ((AppComponent) getApplication()).getSettings();
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		setContentView(R.layout.audio_player);
		bindViews();
		// tracks refers to the same list object as the static field. The start index is not
		// range-checked here, because playTrack wraps it.
		tracks = playlist;
		currentIndex = playlistStart;
		// The player was already created in bindViews, so finishing here still leads to onDestroy
		// releasing it.
		if (tracks == null || tracks.size() == 0) {
			finish();
			return;
		}
		playTrack(playlistStart);
	}
	
	private void bindViews() {
		trackNameView = (TextView) findViewById(R.id.trackname);
		albumNameView = (TextView) findViewById(R.id.albumname);
		artistNameView = (TextView) findViewById(R.id.artistname);
		albumArtView = (ImageView) findViewById(R.id.album);
		currentTimeView = (TextView) findViewById(R.id.currenttime);
		totalTimeView = (TextView) findViewById(R.id.totaltime);
		seekBar = (SeekBar) findViewById(android.R.id.progress);
		// A maximum of 1000 makes progress a thousandths scale of the duration, and updateProgress
		// maps the playback position onto this same scale.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (player == null) {
					return;
				}
				// Skips changes made by setProgress in updateProgress, so the periodic refresh
				// never seeks the player to where it already is.
				if (!fromUser) {
					return;
				}
				// For a 240000 ms track at progress 250, pos is 240000 * 250 / 1000 = 60000 ms.
				// The time label is set at once instead of waiting for the next one-second
				// refresh.
				try {
					// progress is in thousandths of the track duration
					final long pos = player.getDuration() * progress / 1000;
					player.seekTo(pos);
					if (currentTimeView != null) {
						currentTimeView.setText(formatTime(AudioActivity.this, (int) pos));
					}
				} catch (Throwable t) {
					Log.e(TAG, "", t);
				}
			}
		});
		
		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playPrevious();
			}
		});
		
		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePlayPause();
			}
		});
		
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNext();
			}
		});
		
		// The player is built before onCreate checks for an empty playlist. Its type and codec use
		// come from the app settings, and all three listeners point back to this activity.
		player = new AudioPlayer(this);
		player.setPreparedListener(this);
		player.setCompletionListener(this);
		player.setPlaybackErrorListener(this);
		player.setPlayerType(settings.getPlaybackPlayer());
		player.setUseMediaCodec(settings.isUseMediacodec());
		
		imageLoader = ((AppComponent) getApplication()).getImageLoader();
		// Album art loads with placeholder and error drawables and with memory and disk caching.
		// Power-of-two downsampling and RGB_565 keep bitmap memory small, and corners are rounded
		// with radius 300.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(300))
				.build();
		applyInsets(this);
	}
	
	/**
	 * Only shifts the index by one. playTrack wraps it, so next from the last track returns to the
	 * first.
	 */
	private void playNext() {
		playTrack(currentIndex + 1);
	}
	
	/**
	 * Previous from the first track wraps to the last one through playTrack.
	 */
	private void playPrevious() {
		playTrack(currentIndex - 1);
	}
	
	/**
	 * Chooses the action from the current playing state, then refreshes the button icon to match
	 * the new state.
	 */
	private void togglePlayPause() {
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.start();
		}
		updatePauseButton();
	}
	
	/**
	 * Any negative index becomes the last track, and any index at or past the end becomes the
	 * first. With 5 tracks, -1 maps to 4 and 5 maps to 0.
	 */
	private void playTrack(int index) {
		if (tracks == null || tracks.size() == 0) {
			return;
		}
		if (index < 0) {
			index = tracks.size() - 1;
		}
		if (index >= tracks.size()) {
			index = 0;
		}
		currentIndex = index;
		// requestAudioFocus asks the system only while focus is not already held, so calling it on
		// every track change is cheap.
		requestAudioFocus();
		// Playback starts straight after the path is set. The progress display begins only once
		// onPrepared fires.
		player.setAudioPath(tracks.get(currentIndex).getUri());
		player.start();
		updateTrackInfo();
	}
	
	/**
	 * A null or empty title, album or artist shows the system unknown-name string. Missing art, or
	 * art that fails to load, shows no_album_art.
	 */
	private void updateTrackInfo() {
		final MediaItem trackInfo = tracks.get(currentIndex);
		String title = trackInfo.getName();
		String album = trackInfo.getAlbum();
		String artist = trackInfo.getArtist();
		String albumArt = trackInfo.getThumbnail();
		if (TextUtils.isEmpty(title)) {
			trackNameView.setText(android.R.string.unknownName);
		} else {
			trackNameView.setText(title);
		}
		if (TextUtils.isEmpty(album)) {
			albumNameView.setText(android.R.string.unknownName);
		} else {
			albumNameView.setText(album);
		}
		if (TextUtils.isEmpty(artist)) {
			artistNameView.setText(android.R.string.unknownName);
		} else {
			artistNameView.setText(artist);
		}
		if (TextUtils.isEmpty(albumArt)) {
			albumArtView.setImageResource(R.drawable.no_album_art);
		} else {
			imageLoader.displayImage(albumArt, albumArtView, imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					albumArtView.setImageResource(R.drawable.no_album_art);
				}
			});
		}
		// After each track change, input focus goes back to the pause button.
		pauseButton.requestFocus();
		updatePauseButton();
	}
	
	@Override
	public void onPrepared(AudioPlayerBase player) {
		Log.d(TAG, "onPrepared(" + player + ")");
		updateProgress();
	}
	
	@Override
	public void onCompletion(AudioPlayerBase player) {
		Log.d(TAG, "onCompletion(" + player + ")");
		if (currentIndex == tracks.size() - 1) {
			finish();
		} else {
			playTrack(currentIndex + 1);
		}
	}
	
	@Override
	public void onError(AudioPlayerBase player, int framework_err, int impl_err) {
		Log.e(TAG, "onError(" + player + "," + framework_err + "," + impl_err + ")");
		if (currentIndex == tracks.size() - 1) {
			finish();
		} else {
			playTrack(currentIndex + 1);
		}
	}
	
	private void updatePauseButton() {
		pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}
	
	/**
	 * Position and duration are truncated to int for display and for the seek bar.
	 */
	private void updateProgress() {
		try {
			final int curPos = (int) player.getCurrentPosition();
			final int duration = (int) player.getDuration();
			currentTimeView.setText(formatTime(this, curPos));
			totalTimeView.setText(formatTime(this, duration));
			// The multiplication is done in long so 1000 times a long position cannot overflow
			// int. For example, 60000 ms of 240000 ms gives 60000000 / 240000 = 250. A zero or
			// unknown duration sets progress to 0 instead of dividing by zero.
			final long pos = (long) seekBar.getMax() * curPos;
			if (duration > 0) {
				seekBar.setProgress((int) (pos / duration));
			} else {
				seekBar.setProgress(0);
			}
			updatePauseButton();
		} catch (Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));
		}
		// Removing first keeps at most one refresh pending, even though onPrepared restarts the
		// loop for every new track. An exception above is logged and the loop still goes on.
		handler.removeCallbacks(progressRunnable);
		handler.postDelayed(progressRunnable, 1000);
	}
	
	private void stopProgressUpdates() {
		handler.removeCallbacks(progressRunnable);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		player.release();
		stopProgressUpdates();
		abandonAudioFocus();
		// Clears the shared list so it is not held after the activity is gone.
		playlist = null;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Media next and previous keys are handled on key up and consumed; all other keys go to
		// the base class.
		if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
			playNext();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
			playPrevious();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	private void requestAudioFocus() {
		try {
			// hasAudioFocus stops repeated requests while focus is held. A refused request is only
			// logged, and playback still starts.
			if (!hasAudioFocus) {
				int ret =
					audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					Log.e(TAG, "failed to request audio focus");
				}
				hasAudioFocus = ret == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		}
	}
	
	private void abandonAudioFocus() {
		try {
			// Only abandons focus that this activity actually holds, and then clears the flag.
			if (hasAudioFocus) {
				audioManager.abandonAudioFocus(this);
				hasAudioFocus = false;
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		}
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			Log.d(TAG, "onAudioFocusChange: " + focusChange);
			// Every change other than a gain pauses playback, including transient losses.
			// Regaining focus restarts playback.
			if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
				// Focus lost for good is asked for again by the next track.
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
					hasAudioFocus = false;
				}
				player.pause();
			} else {
				player.start();
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		}
	}
	
	private AudioPlayer player;
	private SeekBar seekBar;
	private VeldeRexAppConfig settings;
	private ImageButton prevButton;
	private ImageButton pauseButton;
	private ImageButton nextButton;
	private TextView trackNameView;
	private TextView albumNameView;
	private TextView artistNameView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ArrayList<MediaItem> tracks;
	private int currentIndex;
	private ImageView albumArtView;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	/**
	 * Created while the activity is constructed, so progressRunnable runs on that thread's Looper,
	 * the main thread, and may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};
	private AudioManager audioManager;
	/**
	 * True between a granted request and either an abandon or a permanent loss.
	 */
	private boolean hasAudioFocus;

}
