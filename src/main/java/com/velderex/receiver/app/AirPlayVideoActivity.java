/*
 * Runs a full-screen video player that remote sessions control through static entry points. Each
 * static call wraps a command in a Message, posts it to the active instance's handler and blocks
 * until the command is processed or 7 s pass. One live instance is tracked in activeInstance under
 * instanceLock. startPlayback closes any current instance, starts a new activity and waits for
 * onCreate to register it. Commands run on the handler's thread, and play state, position,
 * duration and buffering are reported back to AirPlayServer, with a one-second progress loop while
 * playing. Video plays either in VideoViewEx or in an external app launched for a result.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.meltavo.AppComponent;
import app.meltavo.OemDeviceConfig;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;

import com.velderex.receiver.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import java.lang.ref.WeakReference;

import airplay.AirPlayServer;

/**
 * Most callbacks below return early once this instance is no longer activeInstance, so a closed
 * instance stops reporting to the server.
 */
public class AirPlayVideoActivity extends BaseActivity implements VideoViewEx.PreparedListener,
		VideoViewEx.BufferingListener, VideoViewEx.ErrorListener, VideoViewEx.CompletionListener,
		VideoViewEx.TimedTextListener, OverlayMediaController.OverlayListener,
		AudioManager.OnAudioFocusChangeListener {
	private static final String TAG = "AirPlayVideoActivity";
	/**
	 * These codes are passed unchanged to AirPlayServer.notifyPlayState, so their values are part
	 * of what the server receives.
	 */
	private static final int PLAYSTATE_NONE = -1;
	private static final int PLAYSTATE_PLAYING = 0;
	private static final int PLAYSTATE_PAUSED = 1;
	private static final int PLAYSTATE_STARTING = 2;
	private static final int PLAYSTATE_STOPPED = 3;

	/**
	 * Delay in milliseconds before the MSG_RELEASE armed by setIdleTimer(false) finishes the
	 * activity after a stop.
	 */
	private static final int HIDE_TIMEOUT = 7 * 1000;

	/**
	 * MSG_UPDATE_PROGRESS and MSG_RELEASE are posted only by the instance itself as delayed
	 * messages. The other codes come from the static entry points.
	 */
	private static final int MSG_PLAY = 1;
	private static final int MSG_PLAYSTATE = 2;
	private static final int MSG_STOP = 3;
	private static final int MSG_SEEK = 4;
	private static final int MSG_SETVOLUME = 5;
	private static final int MSG_UPDATE_PROGRESS = 6;
	private static final int MSG_RELEASE = 7;

	/**
	 * Currently active (running) instance or null
	 */
	private static volatile AirPlayVideoActivity activeInstance;
	/**
	 * Guards changes to activeInstance and serves as the monitor that ensureActivityRunning waits
	 * on until onCreate or releaseAndFinish calls notifyAll.
	 */
	private static final Object instanceLock = new Object();

	/**
	 * Static so the value outlives any one instance: setVolume stores it even with no instance,
	 * initViews applies it to a new view, and onDestroy copies the view's volume back.
	 */
	private static float playbackVolume = 1.0F;

	private VideoViewEx videoView;
	private View rootView;
	private View progressIndicator;
	private OverlayMediaController mediaController;
	private TextView subtitleView;
	private SubtitleFileSelectorFragment subtitleDialog;
	private VeldeRexAppConfig settings;

	private String videoUrl;
	private long sessionId;
	private boolean externalPlayer;
	/**
	 * Fraction of the duration to jump to once the stream is prepared. It is cleared after use or
	 * by an explicit seek, so it applies at most once.
	 */
	private float seekFraction;
	/**
	 * Last state reported. onPrepared starts playback only while this is still STARTING, so a
	 * pause that arrives before preparation holds.
	 */
	private int playState = PLAYSTATE_NONE;

	private boolean resumeAfterSubtitle = false;

	private AudioManager audioManager;
	/**
	 * Set after any request attempt, even one that was refused, so abandonAudioFocus still runs
	 * and focus is never requested twice.
	 */
	private boolean audioFocusHeld;

	/**
	 * Built while the activity is constructed, so the handler takes that thread's looper;
	 * dispatchAndWait compares against it.
	 */
	private final Handler handler = new ActivityHandler(this);
	/**
	 * Last system UI visibility seen, kept so the listener can tell which bits changed.
	 */
	private int systemUiFlags = 0;

	/**
	 * Closes any current instance, even for the same session, then sends MSG_PLAY with a
	 * PlayRequest that is both the payload and the wait monitor. If no instance appears, the
	 * request is dropped. Every exception is logged and swallowed.
	 */
	public static void startPlayback(long sessionId, final String url,
									 float seekFraction, String title, String tlsPsk) {
		try {
			Log.i(TAG, "airplayPlayVideo: " + url + " " + seekFraction + " "
					+ title);

			closeInstance();

			ensureActivityRunning(sessionId);
			// Read once into a local because another thread can clear the volatile field at any
			// time.
			final AirPlayVideoActivity activity = activeInstance;
			if (activity != null) {
				final PlayRequest req = new PlayRequest();
				final Message message = Message.obtain(activity.handler,
						MSG_PLAY);

				req.url = url;
				req.seekFraction = seekFraction;
				req.title = title;
				req.tlsPsk = tlsPsk;
				message.obj = req;

				dispatchAndWait(activity.handler, message);
			}
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * The position is truncated to whole seconds in arg1, and seekTo multiplies it by 1000. For
	 * example, 12.7 becomes 12 and then 12000 ms.
	 */
	public static void requestSeek(long sessionId, float position) {
		try {
			final AirPlayVideoActivity activity = activeInstance;
			if (activity == null || activity.sessionId != sessionId)
				return;

			final Message msg = Message.obtain(activity.handler,
					MSG_SEEK);
			// The fresh object is the monitor dispatchAndWait waits on. Without it the call would
			// not block.
			msg.obj = new Object();
			msg.arg1 = (int) position;
			dispatchAndWait(activity.handler, msg);
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * A value of 1 resumes playback; any other value pauses it.
	 */
	public static void setPlayingState(long sessionId, int playing) {
		try {
			final AirPlayVideoActivity activity = activeInstance;
			if (activity == null || activity.sessionId != sessionId)
				return;

			final Message msg = Message.obtain(activity.handler,
					MSG_PLAYSTATE);
			msg.arg1 = playing;
			msg.obj = new Object();
			dispatchAndWait(activity.handler, msg);
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * The volume is stored before any check so a later instance picks it up. It applies to
	 * whichever instance is active, whatever its session.
	 */
	public static void setVolume(long sessionId, float vol) {
		try {
			playbackVolume = vol;
			final AirPlayVideoActivity activity = activeInstance;
			if (activity == null)
				return;

			final Message msg = Message.obtain(activity.handler,
					MSG_SETVOLUME);
			msg.obj = new Object();
			dispatchAndWait(activity.handler, msg);
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Stops without finishing. stopPlayback arms the idle timer, which finishes the activity after
	 * HIDE_TIMEOUT.
	 */
	public static void requestStop(long sessionId) {
		try {
			final AirPlayVideoActivity activity = activeInstance;
			if (activity == null || activity.sessionId != sessionId)
				return;

			final Message msg = Message.obtain(activity.handler,
					MSG_STOP);
			msg.obj = new Object();
			dispatchAndWait(activity.handler, msg);
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	public static void closeSession(long sessionId) {
		final AirPlayVideoActivity activity = activeInstance;
		if (activity == null || activity.sessionId != sessionId)
			return;
		closeInstance();
	}

	public static void keepAlive(long sessionId) {
		// Nothing to do for video sessions.
	}

	/**
	 * On the handler's own thread the message runs inline, because waiting there would block the
	 * very looper that must process it. Otherwise the send happens while holding msg.obj, and
	 * handleMessage must take that monitor to notify. That notify therefore cannot fire before
	 * wait starts. After 7 s the caller returns even if the message was not processed.
	 */
	private static void dispatchAndWait(final Handler handler, Message msg)
			throws InterruptedException {
		if (Looper.myLooper() == handler.getLooper())
			handler.dispatchMessage(msg);
		else if (msg.obj != null) {
			// if msg contains synchronization object: wait until the handler
			// has processed the message (or the timeout elapsed)
			synchronized (msg.obj) {
				handler.sendMessage(msg);
				msg.obj.wait(7 * 1000);
			}
		} else
			handler.sendMessage(msg);
	}

	/**
	 * Needs settings and externalPlayer to be set and the layout to be inflated first, as onCreate
	 * does.
	 */
	private void initViews() {
		// Find objects
		rootView = findViewById(R.id.root);
		videoView = (VideoViewEx) rootView.findViewById(R.id.surface_view);
		progressIndicator = rootView.findViewById(R.id.progress_indicator);
		mediaController = (OverlayMediaController) rootView
				.findViewById(R.id.media_controller);

		// Assign listeners
		videoView.setOnPreparedListener(this);
		videoView.setOnBufferingUpdateListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		mediaController.setOverlayListener(this);
		videoView.setMediaController(mediaController);
		videoView.setOnTimedTextListener(this);

		// Static styling
		subtitleView = (TextView) rootView.findViewById(R.id.subtitle_view);

		videoView.setSubtitleEnabled(settings.isSubtitleEnabled());
		subtitleView.setTextSize(settings.getSubtitleSize());
		if (settings.isSubtitleBg())
			subtitleView.setBackgroundColor(settings.getSubtitleBgColor());

		// Subtitle selector
		subtitleDialog = new SubtitleFileSelectorFragment();
		mediaController.setSubtitleListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSubtitleClick();
			}
		});

		// Player type from config is not applied when an external player is used
		if (!externalPlayer)
			videoView.setPlayerType(settings.getPlaybackPlayer());
		videoView.setUseMediaCodec(settings.isUseMediacodec());
		videoView.setYouTubeHD(settings.isPlaybackYoutubeHd());
		videoView.setSurfaceView(settings.isPlaybackTextureView());

		// Finish
		videoView.requestFocus();
		setSystemUiListener();
		ViewUtils.setSystemUiVisible(videoView, false);
		BaseActivity.applyInsets(this);

		// Applies the static volume saved by setVolume or by the previous instance's onDestroy.
		videoView.setVolume(playbackVolume);
	}

	/**
	 * Pauses only if the video is playing and records that in resumeAfterSubtitle. Selecting a
	 * file or dismissing the dialog then restarts playback. The flag is cleared on the first
	 * restart, so a later onDismiss does not start it again.
	 */
	private void showSubtitleChooser() {
		boolean pausedByUs = false;
		if (videoView.isPlaying()) {
			videoView.pause();
			pausedByUs = true;
		}

		resumeAfterSubtitle = pausedByUs;
		subtitleDialog
				.setListener(new SubtitleFileSelectorFragment.OnSubtitleSelectedListener() {
					@Override
					public void onSubtitleSelected(final String uri) {
						videoView.setSubtitleEnabled(true);
						setSubtitle(uri);

						if (resumeAfterSubtitle) {
							videoView.start();
							resumeAfterSubtitle = false;
						}

						subtitleDialog.dismiss();
					}

					@Override
					public void onDismiss() {
						if (resumeAfterSubtitle) {
							videoView.start();
							resumeAfterSubtitle = false;
						}
					}
				});
		subtitleDialog.show(getSupportFragmentManager(), "subtitle");
	}

	/**
	 * State is reported before acting. With an external player only the state is reported, because
	 * the view is not playing.
	 */
	private void pausePlayback() {
		setState(PLAYSTATE_PAUSED, false);
		if (!externalPlayer)
			videoView.pause();
	}

	private void resumePlayback() {
		setState(PLAYSTATE_PLAYING, false);
		if (!externalPlayer)
			videoView.start();
	}

	/**
	 * The external player is used only when no TLS PSK is given. With a key, playback stays in
	 * VideoViewEx. The external path reports PLAYING at once. The internal path reports STARTING
	 * and leaves the start to onPrepared.
	 */
	private void loadVideo(PlayRequest req) {
		videoUrl = req.url;
		seekFraction = req.seekFraction;

		if (externalPlayer && TextUtils.isEmpty(req.tlsPsk)) {
			launchExternalPlayer();
			setState(PLAYSTATE_PLAYING, false);
		} else {
			requestAudioFocus();
			progressIndicator.setVisibility(View.VISIBLE);
			setState(PLAYSTATE_STARTING, false);
			videoView.setTlsPsk(req.tlsPsk);
			videoView.setVideoPath(videoUrl);
		}
	}

	/**
	 * Clears activeInstance only if it still points here, so a newer instance stays registered.
	 * notifyAll wakes any ensureActivityRunning waiter. Both MSG_RELEASE and onDestroy reach this,
	 * and the isFinishing check keeps finish from being repeated.
	 */
	private void releaseAndFinish() {
		synchronized (instanceLock) {
			abandonAudioFocus();

			if (!isFinishing())
				finish();

			if (activeInstance == this) {
				activeInstance = null;
				instanceLock.notifyAll();
			}
		}
	}

	/**
	 * The value is in seconds, so 30 becomes 30000 ms. Clearing seekFraction stops a pending start
	 * position from overriding this seek in onPrepared.
	 */
	private void seekTo(float value) {
		if (externalPlayer)
			return;

		seekFraction = 0.0F;
		videoView.seekTo((int) (value * 1000));
	}

	private void applyVolume() {
		videoView.setVolume(playbackVolume);
	}

	/**
	 * Request code 1 matches the one used in launchExternalPlayer. The method then reports
	 * STOPPED, which also reports position 0, and arms the idle release timer.
	 */
	private void stopPlayback() {
		if (externalPlayer)
			finishActivity(1);
		else
			videoView.stopPlayback();

		setState(PLAYSTATE_STOPPED, false);
		setIdleTimer(false);
	}

	private void onSubtitleClick() {
		showSubtitleChooser();
	}

	private void requestAudioFocus() {
		try {
			if (!audioFocusHeld) {
				if (audioManager.requestAudioFocus(this,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					Log.e(TAG, "failed to request audio focus");
				audioFocusHeld = true;
			}
		} catch (Throwable t) {
			Log.e(TAG, "", t);
		}
	}

	/**
	 * The XOR isolates changed bits. The controller is shown only when the hide-navigation bit
	 * goes from set to clear. For example, an old value with that bit and a new value without it
	 * gives a diff with the bit set and a visibility without it, so show() runs. Errors are
	 * swallowed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setSystemUiListener() {
		try {
			if (!ViewUtils.supportsSystemUi)
				return;

			videoView
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							try {
								// show the controller when the navigation bar
								// becomes visible again
								final int diff = systemUiFlags ^ visibility;
								systemUiFlags = visibility;

								if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
										&& (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									mediaController.show();
								}
							} catch (final Throwable t) {
							}
						}
					});

		} catch (final Throwable e) {
		}
	}

	/**
	 * Returns the active view's hasHardwarePlayer() result, or false when there is no instance or
	 * view.
	 */
	public static boolean isVideoPlaying() {
		synchronized (instanceLock) {
			if (activeInstance != null && activeInstance.videoView != null) {
				return activeInstance.videoView.hasHardwarePlayer();
			}

			return false;
		}
	}

	/**
	 * The weak reference keeps queued and delayed messages from holding a destroyed activity.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<AirPlayVideoActivity> activityRef;

		ActivityHandler(AirPlayVideoActivity activity) {
			this.activityRef = new WeakReference<AirPlayVideoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final AirPlayVideoActivity activity = this.activityRef.get();
			final Object syncObj = msg.obj;
			// Messages for an instance that is no longer active are dropped, but their monitor is
			// still notified so the sender does not wait the full 7 s.
			if (activity == null || activity != activeInstance) {
				if (syncObj != null) {
					synchronized (syncObj) {
						syncObj.notifyAll();
					}
				}

				return;
			}
			try {
				switch (msg.what) {
				case MSG_PLAYSTATE:
					if (msg.arg1 == 1)
						activity.resumePlayback();
					else
						activity.pausePlayback();
					break;

				case MSG_PLAY:
					// For MSG_PLAY, obj is the PlayRequest and also the monitor the sender waits
					// on.
					activity.loadVideo((PlayRequest) syncObj);
					break;

				case MSG_STOP:
					activity.stopPlayback();
					break;

				case MSG_SEEK:
					activity.seekTo(msg.arg1);
					break;

				case MSG_SETVOLUME:
					activity.applyVolume();
					break;

				case MSG_RELEASE:
					activity.releaseAndFinish();
					break;

				case MSG_UPDATE_PROGRESS:
					activity.updateProgress();
					break;

				default:
					break;
				}
			} catch (final Throwable t) {
				Log.e(TAG, "", t);
			}

			// notify final synchronized message, if we have one
			if (syncObj != null) {
				synchronized (syncObj) {
					syncObj.notifyAll();
				}
			}
		}
	}

	private static class PlayRequest {
		public String url;
		public float seekFraction;
		public String title;
		public String tlsPsk;
	}

	/**
	 * A configured value containing '/' is split into package and class for an explicit component.
	 * If starting fails, it retries without a component so the system picks a viewer. It returns
	 * false only if both attempts throw.
	 */
	private boolean launchExternalPlayer() {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			final String externalComponent = settings.getExternalPlayerCm();
			if (externalComponent != null
					&& externalComponent.indexOf('/') != -1) {
				// Looks like explicit class name, take it
				final String parts[] = externalComponent.split("/");
				final ComponentName component = new ComponentName(parts[0],
						parts[1]);
				intent.setComponent(component);
			}
			intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
			startActivityForResult(intent, 1);

			return true;
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
				startActivityForResult(intent, 1);
				return true;
			} catch (final Throwable e1) {
				Log.e(TAG, "", e1);
				return false;
			}
		}
	}

	/**
	 * Reports the position in whole seconds, so 65400 ms becomes 65. The duration is reported only
	 * when positive. If reading fails, position 0 is still sent. Removing pending updates before
	 * rescheduling keeps one update in the queue when both setState and the loop call this.
	 */
	private void updateProgress() {
		int pos = 0;
		try {
			pos = videoView.getCurrentPosition();
			final float duration = videoView.getDuration() / 1000;
			if (duration > 0)
				AirPlayServer.notifyDuration(sessionId, duration);
		} catch (final Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));
		}

		AirPlayServer.notifyPosition(sessionId, pos / 1000);

		// reschedule message for later
		handler.removeMessages(MSG_UPDATE_PROGRESS);
		final Message nextMsg = handler.obtainMessage(MSG_UPDATE_PROGRESS);
		handler.sendMessageDelayed(nextMsg, 1000);
	}

	/**
	 * Makes up to 3 launch attempts, each waiting up to 7 s on instanceLock. wait releases the
	 * lock so onCreate can take it and set activeInstance. An interrupt is logged and the loop
	 * continues. If an instance is already running, its idle release timer is cancelled instead.
	 */
	private static void ensureActivityRunning(long sessionId) {
		try {
			// try to find currently active instance of the receiver
			synchronized (instanceLock) {
				if (activeInstance == null || activeInstance.isFinishing()) {
					activeInstance = null;
					for (int i = 3; i > 0 && activeInstance == null; i--) {
						final Application application = VeldeRexAppImpl
								.getInstance();
						final Intent startIntent = new Intent(application,
								AirPlayVideoActivity.class);
						startIntent.putExtra("session_id", sessionId);
						// Required when starting an activity from an Application context.
						startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						application.startActivity(startIntent);

						try {
							instanceLock.wait(7 * 1000);
						} catch (final InterruptedException e) {
							Log.d(TAG, "", e);
						}
					}

					if (activeInstance == null) {
						Log.e(TAG, "Failed to initialize AirPlayVideoActivity");
					}
				} else
					activeInstance.setIdleTimer(true);
			}
		} catch (final Throwable e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Clears the reference at once, so the old instance's callbacks see they are inactive and its
	 * later releaseAndFinish leaves any new instance alone.
	 */
	private static void closeInstance() {
		try {
			synchronized (instanceLock) {
				if (activeInstance != null) {
					activeInstance.finish();
					activeInstance = null;
				}

			}
		} catch (final Throwable t) {
			Log.e(TAG, "", t);
		}
	}

	/**
	 * Keeps the system bars in step with the overlay controller.
	 */
	@Override
	public void onOverlayShown() {
		ViewUtils.setSystemUiVisible(videoView, true);
	}

	@Override
	public void onOverlayHidden() {
		ViewUtils.setSystemUiVisible(videoView, false);
	}

	private void stopProgressUpdates() {
		handler.removeMessages(AirPlayVideoActivity.MSG_UPDATE_PROGRESS);
	}

	/**
	 * PLAYING starts the one-second progress loop and any other state stops it. The completed flag
	 * is true only from onCompletion and onActivityResult.
	 */
	private void setState(int playState, boolean completed) {
		this.playState = playState;
		AirPlayServer.notifyPlayState(sessionId, playState, completed);

		if (playState == PLAYSTATE_PLAYING)
			updateProgress();
		else
			stopProgressUpdates();

		if (playState == PLAYSTATE_STOPPED)
			AirPlayServer.notifyPosition(sessionId, 0.0F);
	}

	@Override
	public void onCompletion(VideoViewEx video) {
		Log.d(TAG, "onCompletion(" + video + ")");
		// The spinner is hidden even on an inactive instance, before the activeInstance check.
		progressIndicator.setVisibility(View.GONE);
		if (activeInstance != this)
			return;

		setState(PLAYSTATE_STOPPED, true);
	}

	@Override
	public void onTimedText(VideoViewEx video, String text) {
		// Timed text is rendered as HTML into the subtitle view.
		subtitleView.setText(Html.fromHtml(text));
	}

	/**
	 * Any pending release is removed first. With cancel false, a fresh 7 s timer restarts from
	 * now.
	 */
	private void setIdleTimer(boolean cancel) {
		synchronized (instanceLock) {
			handler.removeMessages(AirPlayVideoActivity.MSG_RELEASE);

			if (!cancel) {
				final Message nextMsg = handler
						.obtainMessage(AirPlayVideoActivity.MSG_RELEASE);
				handler.sendMessageDelayed(nextMsg,
						AirPlayVideoActivity.HIDE_TIMEOUT);
			}

		}
	}

	@Override
	public void onBufferingUpdate(VideoViewEx video, int percent) {
		Log.d(TAG, "onBufferingUpdate(" + video + "," + percent + ")");
		if (activeInstance != this)
			return;

		// Converts a percent to a fraction, so 45 becomes 0.45.
		AirPlayServer.notifyBuffering(sessionId, percent * 1.0F / 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", "
				+ data + ")");
		if (activeInstance != this)
			return;

		// Any return from the external player, whatever the codes, is reported as a completed
		// stop.
		setState(PLAYSTATE_STOPPED, true);
	}


	@Override
	public void onAudioFocusChange(int focusChange) {
		try {
			Log.d(TAG, this + "@onAudioFocusChange: " + focusChange);
			if (this != activeInstance)
				return;

			// playState stays PLAYING after a focus-loss pause, so a later AUDIOFOCUS_GAIN resumes
			// playback.
			if (this.playState != PLAYSTATE_PLAYING)
				return;

			// resume on focus gain, pause on any other change
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (!externalPlayer)
					this.videoView.start();
			} else if (!externalPlayer) {
				this.videoView.pause();
			}
		} catch (final Throwable t) {
			Log.e(TAG, "", t);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final Window w = getWindow();
		// requestFeature must come before setContentView, which Android enforces.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		final WindowManager.LayoutParams wp = w.getAttributes();
		wp.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
		wp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		w.setAttributes(wp);
		w.setBackgroundDrawable(null);

		settings = ((AppComponent) getApplication()).getSettings();
		// player type 3 means an external player
		externalPlayer = (settings.getPlaybackPlayer() == 3);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The ID is 0 if the launch intent carries none.
		sessionId = getIntent().getLongExtra("session_id", 0L);

		setContentView(R.layout.airplay_video_player);
		initViews();

		// The instance is published last, after the views are ready, so handler commands and the
		// ensureActivityRunning waiter always find a complete instance.
		synchronized (instanceLock) {
			activeInstance = this;
			instanceLock.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The volume is saved for the next instance only while this one is current or none is
		// registered.
		if (activeInstance == this || activeInstance == null)
			playbackVolume = videoView.getVolume();

		// Drops every pending message, including progress updates and the idle release, before
		// stopping playback.
		handler.removeCallbacksAndMessages(null);
		videoView.stopPlayback();

		if (externalPlayer)
			finishActivity(1);

		releaseAndFinish();
	}

	@Override
	public boolean onError(VideoViewEx video, int what, int arg2) {
		Log.e(TAG, "onError(" + video + "," + what + "," + arg2 + ")");
		progressIndicator.setVisibility(View.GONE);
		// Returns true on every path, so the player treats the error as handled.
		if (activeInstance != this)
			return true;
		// For the two listed codes, the state is left unchanged. A broadcast is sent or a dialog
		// is shown whose button finishes the activity. Any other code reports STOPPED.
		switch (what) {
		case -1094995529:
		case -1330794744:
			// DRM content, it cannot be played
			if (OemDeviceConfig.shouldBroadcastDrmError()) {
				final Intent it = new Intent(
						"com.velderex.receiver.DRM_CONTENT_NOT_SUPPORT");
				Log.d(TAG, it.toString());
				sendBroadcast(it);
			} else {
				new AlertDialog.Builder(this)
						.setMessage(R.string.drm_file_not_supported)
						.setPositiveButton(
								android.R.string.VideoView_error_button,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										AirPlayVideoActivity.this.finish();
									}
								}).setCancelable(false).show();

			}
			break;
		default:
			setState(PLAYSTATE_STOPPED, false);
			break;
		}
		return true;
	}

	@Override
	public void onPrepared(VideoViewEx video) {
		Log.d(TAG, "onPrepared(" + video + ")");
		progressIndicator.setVisibility(View.GONE);
		if (activeInstance != this)
			return;

		// Seeks before starting so playback begins at the requested position.
		seekToSavedPosition();
		if (this.playState == PLAYSTATE_STARTING)
			resumePlayback();
	}

	/**
	 * The duration is converted to whole seconds before scaling, and only a fraction strictly
	 * between 0 and 1 is used. For example, 90500 ms becomes 90, times 0.5 gives 45, so
	 * seekTo(45000).
	 */
	private void seekToSavedPosition() {
		try {

			final int duration = videoView.getDuration();
			AirPlayServer.notifyDuration(sessionId, duration / 1000);

			if (seekFraction > 0.0F && seekFraction < 1.0F) {
				final int seekSeconds = (int) (duration / 1000 * seekFraction);
				videoView.seekTo(seekSeconds * 1000);
				seekFraction = 0.0F;
			}
		} catch (final Throwable t) {
			Log.e(TAG, Log.getStackTraceString(t));
		}
	}

	private void abandonAudioFocus() {
		try {
			if (audioFocusHeld) {
				audioManager.abandonAudioFocus(this);
				audioFocusHeld = false;
			}
		} catch (final Throwable t) {
			Log.e(TAG, "", t);
		}
	}

	/**
	 * Old cue text is cleared first. A null URL hides the view and unloads subtitles.
	 */
	private void setSubtitle(String url) {
		subtitleView.setText("");
		if (url != null) {
			subtitleView.setVisibility(View.VISIBLE);
			videoView.loadSubtitles(Uri.parse(url),
					settings.getSubtitleCharset());
		} else {
			subtitleView.setVisibility(View.GONE);
			videoView.loadSubtitles(null);
		}
	}

}
