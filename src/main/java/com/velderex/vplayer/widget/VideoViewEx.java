/*
 * Wraps either the platform MediaPlayer or the software player from the same package behind one
 * playback view, drawing onto a SurfaceView or TextureView child that setSurfaceView creates.
 * Playback opens only once both a URI and a surface exist, so openVideo is reached from
 * setVideoWithHeaders and from the surface callbacks, and whichever arrives last starts the
 * player. currentState tracks what the active player has reached, while targetState records what
 * the caller asked for, so start, pause and seekTo issued during preparation can be replayed by
 * the prepared listeners. Subtitle cues are shown through a self-rescheduling handler message that
 * looks up the cue for the current position and reports text changes to a TimedTextListener.
 * Callbacks from either engine are mapped onto this view's own listener interfaces and onto the
 * attached MediaController.
 */
package com.velderex.vplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.meltavo.OemDeviceConfig;

import subtitles.SubtitleCue;
import subtitles.SubtitleDocument;

public class VideoViewEx extends FrameLayout implements MediaController.MediaPlayerControl {

	/**
	 * Playback states kept in currentState and targetState; with a player present, only PREPARED
	 * and the states after it count as playable in isStatePlayable.
	 */
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Handler message that drives the periodic subtitle refresh; postSubtitleUpdate keeps at most
	 * one chain of these queued.
	 */
	private static final int EVENT_SUBTITLE_UPDATE = 1;

	public interface BufferingListener {
		void onBufferingUpdate(VideoViewEx vw, int percent);
	}

	public interface CompletionListener {
		void onCompletion(VideoViewEx vw);
	}

	public interface ErrorListener {
		boolean onError(VideoViewEx vw, int what, int extra);
	}

	public interface InfoListener {
		boolean onInfo(VideoViewEx vw, int what, int extra);
	}

	public interface PreparedListener {
		void onPrepared(VideoViewEx vw);
	}

	public interface TimedTextListener {
		void onTimedText(VideoViewEx vw, String text);
	}

	/**
	 * Holds the view weakly so queued subtitle messages do not keep a detached view alive; a
	 * message arriving after the view is collected is dropped.
	 */
	private static class EventHandler extends Handler {
		private final WeakReference<VideoViewEx> vw;

		EventHandler(VideoViewEx vw) {
			this.vw = new WeakReference<VideoViewEx>(vw);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoViewEx vw = this.vw.get();
			if (vw == null)
				return;
			switch (msg.what) {
				case EVENT_SUBTITLE_UPDATE:
					vw.updateSubtitles();
					break;
			}
		}
	}

	private EventHandler eventHandler;
	private BufferingListener bufferingListener;
	private CompletionListener completionListener;
	private ErrorListener errorListener;
	private InfoListener infoListener;
	private TimedTextListener timedTextListener;
	private PreparedListener preparedListener;

	/**
	 * currentState is what the active player has reached; targetState is what the caller last
	 * requested, and the prepared listeners read it to decide whether to start.
	 */
	private int currentState;
	private int targetState;

	private View surfaceView;
	private SurfaceHolder surfaceHolder;
	private Surface surface;
	private Uri videoUri;
	private Map<String, String> headers;
	private Uri pendingUri;
	/**
	 * Seek requested before the player was playable, in ms, with zero meaning none; the prepared
	 * listeners replay it through seekTo, which clears it.
	 */
	private int pendingSeekPosition;
	private int videoWidth;
	private int videoHeight;
	private int surfaceWidth;
	private int surfaceHeight;
	private int bufferPercentage;
	/**
	 * Set only by the software player's size callback and reset to null by the platform one;
	 * onMeasure only logs it.
	 */
	private int[] sampleAspectRatio;
	/**
	 * At most one of mediaPlayer and swMediaPlayer is non-null, because both are released before
	 * either is opened; most methods test mediaPlayer first.
	 */
	private MediaPlayer mediaPlayer;
	private com.velderex.vplayer.MediaPlayer swMediaPlayer;
	private MediaController mediaController;
	private CaptionExtractor captionExtractor;
	/**
	 * Cues in array order; findCueIndex needs them sorted by start time and not overlapping.
	 */
	private SubtitleCue[] subtitleCaptions;
	/**
	 * Interval in ms between subtitle refreshes, default 500; it is not an offset applied to cue
	 * times.
	 */
	private int subtitleSyncDelay;
	/**
	 * Index of the cue last reported to the TimedTextListener, or -1 when none is showing; it is
	 * compared on each refresh to detect changes.
	 */
	private int currentCaptionIndex;
	private boolean subtitlesEnabled;
	/**
	 * Chooses the engine in openVideo: 2 forces the software player, and 0 lets a platform-player
	 * error fall back to the software player.
	 */
	private int playerType;
	private boolean youTubeHd;
	private String tlsPsk;
	private boolean useMediaCodec;

	public boolean hasHardwarePlayer() {
		return mediaPlayer != null;
	}

	private boolean canPause;
	private boolean canSeekBackward;
	private boolean canSeekForward;
	private boolean keepAspectRatio;
	/**
	 * Cached duration in ms; -1 means not known yet, and getDuration refills it from the player.
	 */
	private int duration;
	/**
	 * Kept so that a newly opened player gets the last volume passed to setVolume.
	 */
	private float volume;

	public VideoViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	/**
	 * Defaults are subtitles on with a 500 ms refresh, aspect ratio kept, full volume and no
	 * player. No surface child is added here, so nothing can play until setSurfaceView has created
	 * one.
	 */
	public VideoViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		subtitleSyncDelay = 500;
		currentCaptionIndex = -1;
		subtitlesEnabled = true;
		playerType = 0;
		youTubeHd = false;

		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		keepAspectRatio = true;
		volume = 1.0f;
		mediaPlayer = null;
		swMediaPlayer = null;

		init();
	}

	/**
	 * Clears any pending seek, so a seekTo issued before this call is lost, then tries to open at
	 * once; with no surface yet, the open happens later from the surface callback. headers reach
	 * only the software player.
	 */
	public void setVideoWithHeaders(Uri uri, Map<String, String> headers) {
		this.videoUri = uri;
		this.headers = headers;
		pendingSeekPosition = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	/**
	 * Does nothing until both a player and a controller exist, which is why it runs again after
	 * each open and from setMediaController; while preparing, the controller is set disabled.
	 */
	private void attachMediaController() {
		if (mediaPlayer == null && swMediaPlayer == null)
			return;
		if (mediaController == null)
			return;
		mediaController.setMediaPlayer(this);
		mediaController.setEnabled(isStatePlayable());
	}

	void cancelSubtitleUpdates() {
		eventHandler.removeMessages(EVENT_SUBTITLE_UPDATE);
	}

	/**
	 * Binary search over captions[lo..hi] for the cue whose closed range from..to contains time,
	 * returning its index, or -1 when time falls in a gap. Example with cues 0-1000, 2000-3000 and
	 * 4000-5000: time 2500 matches mid 1 at once; time 1500 checks mid 1, sets hi to 0, then mid 0
	 * ends at 1000, so lo becomes 1, passes hi, and -1 is returned.
	 */
	int findCueIndex(int time, int lo, int hi, SubtitleCue[] captions) {
		while (hi >= lo) {
			// Written as lo + (hi - lo) / 2 so that the midpoint sum cannot overflow int.
			int mid = lo + (hi - lo) / 2;
			int from = captions[mid].from.getTimePosition();
			int to = captions[mid].to.getTimePosition();
			if (time >= from && time <= to) {
				return mid;
			} else if (time < from) {
				hi = mid - 1;
			} else {
				lo = mid + 1;
			}
		}
		return -1;
	}

	/**
	 * Makes the view focusable so onKeyDown receives media keys, and creates the handler on the
	 * looper of the thread that builds the view.
	 */
	private void init() {
		videoWidth = 0;
		videoHeight = 0;
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		eventHandler = new EventHandler(this);
	}

	/**
	 * True only when a player exists and the state is PREPARED, PLAYING, PAUSED or
	 * PLAYBACK_COMPLETED; every call into a player is gated on this.
	 */
	private boolean isStatePlayable() {
		return (mediaPlayer != null //
				|| swMediaPlayer != null) //
				&& currentState != STATE_ERROR //
				&& currentState != STATE_IDLE //
				&& currentState != STATE_PREPARING;
	}

	private void onBeforeOpen() {
	}

	/**
	 * Builds the software player, wires its callbacks to the sw listeners and starts asynchronous
	 * preparation, whose outcome arrives in swPreparedListener or swErrorListener.
	 */
	private void openSoftwarePlayer() {
		try {
			// Extra options passed alongside the headers to the software player's setDataSource.
			Map<String, String> params = new HashMap<String, String>();

			onBeforeOpen();
			swMediaPlayer = new com.velderex.vplayer.MediaPlayer();
			swMediaPlayer.setUseMediaCodec(useMediaCodec);
			swMediaPlayer.setOnPreparedListener(swPreparedListener);
			swMediaPlayer.setOnVideoSizeChangedListener(swSizeListener);
			// Reset so getDuration asks the new player instead of returning the previous video's
			// length.
			duration = -1;
			swMediaPlayer.setOnCompletionListener(swCompletionListener);
			swMediaPlayer.setOnErrorListener(swErrorListener);
			swMediaPlayer.setOnInfoListener(swInfoListener);
			swMediaPlayer.setOnBufferingUpdateListener(swBufferingListener);
			bufferPercentage = 0;

			// Only URIs that start with this loopback prefix, and only with youTubeHd set, get the
			// fixed user-agent and the youtube_hd option.
			if (videoUri.toString().startsWith("http://127.0.0.1:311") == true) {
				if (youTubeHd == true) {
					params.put(
							"user-agent",
							"AppleCoreMedia/1.0.0.12B435 (Apple TV; U; CPU OS 8_1_1 like Mac OS X; en_US)");
					params.put("youtube_hd", "1");
				}
			}
			// A non-empty pre-shared key is passed as the tls_psk option; openVideo also uses it
			// to force this player.
			if (TextUtils.isEmpty(tlsPsk) == false) {
				params.put("tls_psk", tlsPsk);
			}
			swMediaPlayer.setDataSource(getContext(), videoUri, headers, params);
			swMediaPlayer.setSurface(surface);
			swMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			swMediaPlayer.setVolume(volume, volume);
			swMediaPlayer.prepareAsync();
			// State becomes PREPARING only after prepareAsync returns; if an earlier step throws,
			// the catch below reports the failure instead.
			currentState = STATE_PREPARING;
			attachMediaController();
		} catch (IOException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			// Reports the failure as MEDIA_ERROR_UNKNOWN through the same listener as a player
			// error, so the state ends as ERROR.
			swErrorListener.onError(swMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			swErrorListener.onError(swMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Same sequence for the platform MediaPlayer, without headers or extra options, and catching
	 * any Throwable. Failures go to hwErrorListener, which with playerType 0 switches to the
	 * software player.
	 */
	private void openSystemPlayer() {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(hwPreparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(hwSizeListener);
			duration = -1;
			mediaPlayer.setOnCompletionListener(hwCompletionListener);
			mediaPlayer.setOnErrorListener(hwErrorListener);
			mediaPlayer.setOnInfoListener(hwInfoListener);
			mediaPlayer.setOnBufferingUpdateListener(hwBufferingListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(getContext(), videoUri);
			mediaPlayer.setSurface(surface);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setVolume(volume, volume);
			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
			attachMediaController();
		} catch (IOException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			hwErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IllegalArgumentException ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			hwErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (Throwable ex) {
			Log.w("VideoViewEx", "Unable to open content: " + videoUri, ex);
			hwErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void openVideo() {
		// Returns quietly until both a URI and a surface exist; the other of the two calls this
		// again when it arrives.
		if (videoUri == null || surface == null) {
			return;
		}

		// Broadcasts a pause command on the music service command action before playback starts.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "pause");
		getContext().sendBroadcast(intent);

		// Releases the earlier player as a reopen, not an exit, so targetState and the subtitle
		// refresh survive.
		releasePlayers(false);

		// player type 2 forces the software player
		if (TextUtils.isEmpty(tlsPsk) == false //
				|| playerType == 2 //
				|| (videoUri.toString().startsWith("http://127.0.0.1:311") //
				&& OemDeviceConfig.isOemDevice() == true)) {
			// Taken when a TLS pre-shared key is set, when playerType is 2, or when the URI has
			// the loopback prefix and OemDeviceConfig.isOemDevice returns true; every other case
			// tries the platform player first.
			openSoftwarePlayer();
		} else {
			openSystemPlayer();
		}
	}

	/**
	 * Removes any queued refresh and sends one immediately, so repeated calls leave a single
	 * self-rescheduling chain rather than several.
	 */
	void postSubtitleUpdate() {
		Message msg = Message.obtain(eventHandler, EVENT_SUBTITLE_UPDATE);
		eventHandler.removeMessages(EVENT_SUBTITLE_UPDATE);
		eventHandler.sendMessage(msg);
	}

	/**
	 * isExiting is true when the surface is being destroyed: the surface is then not detached,
	 * targetState is reset and the subtitle refresh stops. On a reopen, the surface is first
	 * detached from the old player, since openVideo hands the same surface to the new one.
	 */
	private void releasePlayers(boolean isExiting) {
		if (mediaPlayer != null) {
			if (isExiting == false) {
				mediaPlayer.setSurface(null);
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (swMediaPlayer != null) {
			if (isExiting == false) {
				swMediaPlayer.setSurface(null);
			}
			swMediaPlayer.reset();
			swMediaPlayer.release();
			swMediaPlayer = null;
		}
		// Both cases leave currentState IDLE, which makes isStatePlayable false until the next
		// preparation completes.
		currentState = STATE_IDLE;
		if (isExiting) {
			targetState = STATE_IDLE;
			cancelSubtitleUpdates();
		}
	}

	private void toggleController() {
		// Callers check mediaController for null before calling; this method does not.
		if (mediaController.isShowing()) {
			mediaController.hide();
		} else {
			mediaController.show();
		}
	}

	/**
	 * Drops the cues and the extractor reference without telling the TimedTextListener; the
	 * refresh chain ends at its next tick because no cues remain.
	 */
	void clearSubtitles(Uri uri) {
		currentCaptionIndex = -1;
		captionExtractor = null;
		subtitleCaptions = null;
	}

	/**
	 * Takes the document's captions in their map iteration order, which findCueIndex needs to be
	 * by start time; a null document clears them. The index resets to -1, so the next refresh
	 * reports text even if the index matches the old one. A refresh starts at once only when
	 * playable; otherwise the prepared listeners start it.
	 */
	void onSubtitlesLoaded(Uri uri, SubtitleDocument document) {
		currentCaptionIndex = -1;
		if (document != null) {
			subtitleCaptions = document.captions.values().toArray(new SubtitleCue[0]);
		} else {
			subtitleCaptions = null;
		}
		captionExtractor = null;
		if (isStatePlayable()) {
			postSubtitleUpdate();
		}
	}

	/**
	 * Unlike releasePlayers, stops each player before releasing it and does not detach the
	 * surface; both states return to IDLE and the subtitle refresh stops.
	 */
	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (swMediaPlayer != null) {
			swMediaPlayer.stop();
			swMediaPlayer.release();
			swMediaPlayer = null;
		}
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;
		cancelSubtitleUpdates();
	}

	/**
	 * Runs on the handler's thread every subtitleSyncDelay ms. It returns without rescheduling
	 * when subtitles are off or no cues exist, which ends the chain until postSubtitleUpdate
	 * restarts it.
	 */
	void updateSubtitles() {
		try {
			if (subtitlesEnabled == false) {
				return;
			}
			if (subtitleCaptions == null || subtitleCaptions.length == 0) {
				return;
			}

			// Position is 0 whenever the player is not playable, so cues starting after 0 resolve
			// to no text.
			int ms = getCurrentPosition();

			if (currentCaptionIndex >= 0 && currentCaptionIndex < subtitleCaptions.length
					&& subtitleCaptions[currentCaptionIndex].from.getTimePosition() >= ms
					&& subtitleCaptions[currentCaptionIndex].to.getTimePosition() <= ms) {
				Message msg = Message.obtain(eventHandler, EVENT_SUBTITLE_UPDATE);
				eventHandler.sendMessageDelayed(msg, subtitleSyncDelay);
				return;
			}

			// The search runs only when the position lies between the first cue's start and the
			// last cue's end; outside that span the result is -1 without searching.
			SubtitleCue firstCaption = subtitleCaptions[0];
			SubtitleCue lastCaption =
					subtitleCaptions[subtitleCaptions.length - 1];
			int i;
			if (firstCaption.from.getTimePosition() <= ms
					&& lastCaption.to.getTimePosition() >= ms) {
				i = findCueIndex(ms, 0, subtitleCaptions.length - 1, subtitleCaptions);
			} else {
				i = -1;
			}

			// The listener hears only changes: a new cue's text, or an empty string when moving
			// into a gap. Example with cues 2000-3000 and 4000-5000: at 2500 ms the index becomes
			// 0 and its text is sent; at 3500 ms the index becomes -1 and empty text is sent once.
			if (currentCaptionIndex != i) {
				currentCaptionIndex = i;

				String text;
				if (currentCaptionIndex >= 0 && currentCaptionIndex < subtitleCaptions.length) {
					text = subtitleCaptions[currentCaptionIndex].text;
				} else {
					text = "";
				}

				if (timedTextListener != null) {
					timedTextListener.onTimedText(this, text);
				}
			}
		} catch (Throwable ex) {
			// A failure is logged and the next refresh is still scheduled below, so one bad cue
			// does not end the chain.
			Log.e("VideoViewEx", "", ex);
		}
		Message msg = Message.obtain(eventHandler, EVENT_SUBTITLE_UPDATE);
		eventHandler.sendMessageDelayed(msg, subtitleSyncDelay);
	}

	@Override
	public boolean canPause() {
		return canPause;
	}

	@Override
	public boolean canSeekBackward() {
		return canSeekBackward;
	}

	@Override
	public boolean canSeekForward() {
		return canSeekForward;
	}

	@Override
	public int getBufferPercentage() {
		// Last percent reported by either player's buffering callback, or 0 when no player exists.
		return mediaPlayer != null || swMediaPlayer != null ? bufferPercentage : 0;
	}

	@Override
	public int getCurrentPosition() {
		// Returns 0 whenever the state is not playable, including while preparing and after an
		// error.
		if (isStatePlayable()) {
			if (mediaPlayer != null) {
				return mediaPlayer.getCurrentPosition();
			} else if (swMediaPlayer != null) {
				return swMediaPlayer.getCurrentPosition();
			}
		}
		return 0;
	}

	@Override
	public int getDuration() {
		// Returns the cached value once it is positive; otherwise it asks the active player and
		// caches the answer, and a non-positive answer is asked for again on the next call. When
		// not playable, the cache resets to -1 and -1 is returned.
		if (isStatePlayable()) {
			if (duration > 0) {
				return duration;
			} else {
				if (mediaPlayer != null) {
					duration = mediaPlayer.getDuration();
				} else if (swMediaPlayer != null) {
					duration = swMediaPlayer.getDuration();
				}
				return duration;
			}
		}
		duration = -1;
		return duration;
	}

	public int getPlayerType() {
		return playerType;
	}

	public int getSubtitleSyncDelay() {
		return subtitleSyncDelay;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	@Override
	public boolean isPlaying() {
		// Asks the player as well as the state, so a STATE_PLAYING value alone does not make this
		// true.
		if (mediaPlayer != null) {
			return isStatePlayable() && mediaPlayer.isPlaying();
		} else if (swMediaPlayer != null) {
			return isStatePlayable() && swMediaPlayer.isPlaying();
		}
		return false;
	}

	@Override
	public float getVolume() {
		return volume;
	}

	@Override
	public void pause() {
		// targetState becomes PAUSED even before preparation, so the prepared listeners will not
		// auto-start; currentState changes only if the player was actually playing.
		if (isStatePlayable()) {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
					currentState = STATE_PAUSED;
				}
			} else if (swMediaPlayer != null && swMediaPlayer.isPlaying()) {
				swMediaPlayer.pause();
				currentState = STATE_PAUSED;
			}
		}
		targetState = STATE_PAUSED;
	}

	@Override
	public void seekTo(int msec) {
		// When playable, the seek reaches the player at once and the pending value is cleared to
		// 0; otherwise msec is kept for the prepared listener. Example: seekTo(30000) while
		// preparing stores 30000, then onPrepared calls seekTo(30000), which now reaches the
		// player and stores 0.
		if (isStatePlayable()) {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(msec);
				msec = 0;
			} else if (swMediaPlayer != null) {
				swMediaPlayer.seekTo(msec);
				msec = 0;
			}
		}

		pendingSeekPosition = msec;
	}

	@Override
	public void start() {
		// Before preparation this only records targetState PLAYING, and the prepared listener then
		// calls start again.
		if (isStatePlayable()) {
			if (mediaPlayer != null) {
				mediaPlayer.start();
			} else if (swMediaPlayer != null) {
				swMediaPlayer.start();
			}
			currentState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	@Override
	public void toggleAspectRatio() {
		// Flips keepAspectRatio; requestLayout makes onMeasure run again with the new mode.
		keepAspectRatio = !keepAspectRatio;
		requestLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, volume, menu and call keys skip all handling and go to super. Other keys are
		// handled only when playable with a controller: play/pause and headset hook toggle, play
		// starts if not playing, stop and pause pause if playing, and any other key toggles the
		// controller and still falls through to super.
		boolean isKeyCodeSupported = //
				keyCode != KeyEvent.KEYCODE_BACK //
						&& keyCode != KeyEvent.KEYCODE_VOLUME_UP //
						&& keyCode != KeyEvent.KEYCODE_VOLUME_DOWN //
						&& keyCode != KeyEvent.KEYCODE_VOLUME_MUTE //
						&& keyCode != KeyEvent.KEYCODE_MENU //
						&& keyCode != KeyEvent.KEYCODE_CALL //
						&& keyCode != KeyEvent.KEYCODE_ENDCALL;

		if (isStatePlayable() //
				&& isKeyCodeSupported == true //
				&& mediaController != null //
		) {
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK //
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						pause();
						mediaController.show();
						return true;
					}
				} else {
					if (swMediaPlayer != null) {
						if (swMediaPlayer.isPlaying()) {
							pause();
							mediaController.show();
							return true;
						}
					} else {
						return true;
					}
				}

				start();
				mediaController.hide();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						return true;
					}
				} else {
					if (swMediaPlayer != null) {
						if (swMediaPlayer.isPlaying()) {
							return true;
						}
					} else {
						return true;
					}
				}

				start();
				mediaController.hide();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP //
					|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying() == false) {
						return true;
					}
				} else {
					if (swMediaPlayer != null) {
						if (swMediaPlayer.isPlaying() == false) {
							return true;
						}
					} else {
						return true;
					}
				}

				pause();
				mediaController.show();
				return true;
			} else {
				toggleController();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Log.i("VideoViewEx",
				"onLayout (" + changed //
						+ ", " + left //
						+ ", " + top //
						+ ", " + (right - left) //
						+ ", " + (bottom - top) + ")");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.i("VideoViewEx", "onMeasure (" + videoWidth + ", " + videoHeight + ")");
		Log.i("VideoViewEx", //
				"onMeasure (" + MeasureSpec.toString(widthMeasureSpec) + ", "
						+ MeasureSpec.toString(heightMeasureSpec) + ")");

		int width = videoWidth;
		int height = videoHeight;
		if (sampleAspectRatio != null && sampleAspectRatio[0] != 0) {
			Log.i("VideoViewEx", //
					"onMeasure aspect " + sampleAspectRatio[0] + "/" + sampleAspectRatio[1]);
		}

		// getDefaultSize gives the spec size for AT_MOST and EXACTLY, and the video size for
		// UNSPECIFIED.
		width = getDefaultSize(width, widthMeasureSpec);
		height = getDefaultSize(height, heightMeasureSpec);

		if (videoWidth > 0 && videoHeight > 0) {
			// With keepAspectRatio false and the view larger than the video in both directions,
			// the video's own pixel size is used unscaled; every other case fits the video's ratio
			// inside the box.
			if (keepAspectRatio == false && width > videoWidth && height > videoHeight) {
				width = videoWidth;
				height = videoHeight;

				Log.i("VideoViewEx", "not fullscreen, fixed to video w/h");
			} else {
				// Cross-multiplication compares the two ratios without division. Example: a
				// 1920x1080 video in a 1000x1000 box gives 1920*1000 > 1000*1080, so height
				// becomes 1000*1080/1920 = 562 and width stays 1000.
				if (videoWidth * height > width * videoHeight) {
					Log.i("VideoViewEx", "image too tall, correcting");
					height = width * videoHeight / videoWidth;
				} else if (videoWidth * height < width * videoHeight) {
					Log.i("VideoViewEx", "image too wide, correcting");
					// Example: a 640x480 video in a 1920x1080 box gives 640*1080 < 1920*480, so
					// width becomes 1080*640/480 = 1440 and height stays 1080.
					width = height * videoWidth / videoHeight;
				} else {
					Log.i("VideoViewEx", "aspect ratio is correct: " + //
							width + "/" + height + "=" + videoWidth + "/" + videoHeight);
				}
			}
		} else {
			/**
			 * no size yet, just adopt the given spec sizes
			 **/
		}
		Log.i("VideoViewEx", "setting size: " + width + "x" + height);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Platform-player callbacks follow; each updates this view's state and forwards to the
	 * matching public listener, passing this view in place of the player.
	 */
	private MediaPlayer.OnBufferingUpdateListener hwBufferingListener =
			new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					bufferPercentage = percent;
					if (bufferingListener != null) {
						bufferingListener.onBufferingUpdate(VideoViewEx.this, percent);
					}
				}
			};

	private MediaPlayer.OnCompletionListener hwCompletionListener =
			new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// PLAYBACK_COMPLETED still counts as playable, so position and duration keep
					// being read from the player after the end.
					currentState = STATE_PLAYBACK_COMPLETED;
					targetState = STATE_PLAYBACK_COMPLETED;
					if (mediaController != null) {
						mediaController.hide();
					}
					if (completionListener != null) {
						completionListener.onCompletion(VideoViewEx.this);
					}
				}
			};

	private MediaPlayer.OnErrorListener hwErrorListener =
			new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
					Log.d("VideoViewEx", "Error: " + framework_err + "," + impl_err);

					// With playerType 0, any platform error is absorbed and the same URI is
					// reopened on the software player; the public error listener is not told.
					if (playerType == 0) {
						Log.d("VideoViewEx", "trying SW MediaPlayer....");
						releasePlayers(false);
						openSoftwarePlayer();
						return true;
					}

					// Otherwise both states become ERROR, so later start or pause requests are not
					// replayed. A public listener that returns true suppresses the dialog below.
					currentState = STATE_ERROR;
					targetState = STATE_ERROR;
					if (mediaController != null) {
						mediaController.hide();
					}
					if (errorListener != null) {
						if (errorListener.onError(VideoViewEx.this, framework_err, impl_err)) {
							return true;
						}
					}

					// The dialog needs a window, so it is shown only while the view is attached;
					// its button reports completion to the CompletionListener.
					if (getWindowToken() != null) {
						int messageId;
						if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
							messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
						} else {
							messageId = android.R.string.VideoView_error_text_unknown;
						}
						new AlertDialog.Builder(getContext()).setMessage(messageId) //
								.setPositiveButton(android.R.string.VideoView_error_button,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface, int whichButton) {
												// inform them that the video is over
												if (completionListener != null) {
													completionListener
															.onCompletion(VideoViewEx.this);
												}
											}
										}) //
								.setCancelable(false).show();
					}
					return true;
				}
			};

	private MediaPlayer.OnInfoListener hwInfoListener =
			new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					// Logged and passed on; returns the public listener's answer, or false when
					// none is set.
					Log.i("VideoViewEx", "onInfo(" + what + ", " + extra + ")");
					if (infoListener != null) {
						return infoListener.onInfo(VideoViewEx.this, what, extra);
					}
					return false;
				}
			};

	private MediaPlayer.OnPreparedListener hwPreparedListener =
			new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Marks the player prepared before anything else, so the seekTo, start and
					// isPlaying calls below pass isStatePlayable.
					currentState = STATE_PREPARED;

					// Always set true; these capability flags are not read from the player.
					canSeekBackward = canPause = canSeekForward = true;

					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();

					Log.i("VideoViewEx", "video size: " + videoWidth + "/" + videoHeight);

					// Starts the subtitle refresh here only if cues were loaded before preparation
					// finished.
					if (subtitleCaptions != null) {
						postSubtitleUpdate();
					}

					if (preparedListener != null) {
						preparedListener.onPrepared(VideoViewEx.this);
					}
					if (mediaController != null) {
						mediaController.setEnabled(true);
					}

					// Copied first because seekTo resets pendingSeekPosition to 0, while the
					// original value is still needed below for the controller decision.
					int seekToPosition = pendingSeekPosition;
					if (seekToPosition != 0) {
						seekTo(seekToPosition);
					}

					if (videoWidth != 0 && videoHeight != 0) {
						// setFixedSize applies only to the SurfaceView path; a TextureView leaves
						// surfaceHolder null.
						if (surfaceHolder != null) {
							/**
							 * Now that we know the aspect ratio, tell surfaceHolder to fix
							 * surfaceholder size to confirm with video.
							 **/
							surfaceHolder.setFixedSize(videoWidth, videoHeight);
						}

						// A start requested during preparation is carried out here. Without that
						// request, a paused video at a non-zero position shows the controller with
						// show(0).
						if (targetState == STATE_PLAYING) {
							start();
							if (mediaController != null) {
								mediaController.show();
							}
						} else if (!isPlaying() //
								&& (seekToPosition != 0 || getCurrentPosition() > 0)) {
							if (mediaController != null) {
								mediaController.show(0);
							}
						}
					} else {
						/**
						 * We don't know the video size yet, but should start anyway. The
						 * video size might be reported to us later.
						 **/
						if (targetState == STATE_PLAYING) {
							start();
						}
					}
				}
			};

	private MediaPlayer.OnVideoSizeChangedListener hwSizeListener =
			new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					// Reads the size from the player rather than the callback arguments, then
					// relays out so onMeasure applies the new ratio; a 0x0 report changes the
					// fields but triggers no layout.
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();

					// The platform player supplies no sample aspect ratio, so any value left by
					// the software player is cleared.
					sampleAspectRatio = null;

					if (videoWidth != 0 && videoHeight != 0) {
						if (surfaceHolder != null) {
							surfaceHolder
									.setFixedSize(videoWidth, videoHeight);
						}
						requestLayout();
					}
				}
			};

	public void loadSubtitles(Uri uri) {
		loadSubtitles(uri, null);
	}

	/**
	 * Any running extraction is cancelled first. A null uri cancels and drops the loaded cues.
	 */
	public void loadSubtitles(Uri uri, String charset) {
		if (captionExtractor != null) {
			captionExtractor.cancel(true);
			captionExtractor = null;
		}

		pendingUri = uri;

		// A non-null uri starts a new CaptionExtractor with the optional charset; a null one
		// clears the cues at once.
		if (uri != null) {
			captionExtractor = new CaptionExtractor(this, pendingUri, charset);
			captionExtractor.execute();
		} else {
			clearSubtitles(null);
		}
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Any trackball event toggles the controller when playable; returning false leaves the
		// event unconsumed.
		if (isStatePlayable() && mediaController != null) {
			toggleController();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false means this view does not claim the gesture, so only the down event
		// arrives here and each tap toggles the controller once.
		if (isStatePlayable() && mediaController != null) {
			toggleController();
		}
		return false;
	}

	public void setMediaController(MediaController mediaController) {
		// Hides the old controller before the swap, then binds the new one to this view if a
		// player already exists.
		if (this.mediaController != null) {
			this.mediaController.hide();
		}

		this.mediaController = mediaController;
		attachMediaController();
	}

	public void setOnBufferingUpdateListener(BufferingListener bufferingListener) {
		this.bufferingListener = bufferingListener;
	}

	public void setOnCompletionListener(CompletionListener completionListener) {
		this.completionListener = completionListener;
	}

	public void setOnErrorListener(ErrorListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setOnInfoListener(InfoListener infoListener) {
		this.infoListener = infoListener;
	}

	public void setOnPreparedListener(PreparedListener preparedListener) {
		this.preparedListener = preparedListener;
	}

	public void setOnTimedTextListener(TimedTextListener timedTextListener) {
		this.timedTextListener = timedTextListener;
	}

	public void setPlayerType(int playerType) {
		// Read at the next openVideo and by hwErrorListener; changing it does not reopen the
		// current video.
		this.playerType = playerType;
	}

	public void setSubtitleEnabled(boolean subtitleEnabled) {
		// Re-enabling restarts the refresh chain at once; disabling lets the next scheduled
		// refresh return without rescheduling.
		if (this.subtitlesEnabled == subtitleEnabled) {
			return;
		}
		this.subtitlesEnabled = subtitleEnabled;

		if (this.subtitlesEnabled && subtitleCaptions != null) {
			postSubtitleUpdate();
		}
	}

	public void setSubtitleSyncDelay(int ms) {
		// Takes effect when a refresh is next scheduled; a message already queued keeps its old
		// delay.
		subtitleSyncDelay = ms;
	}

	/**
	 * Replaces the rendering child. Both paths call openVideo once their surface is ready and
	 * releasePlayers(true) when it goes away.
	 */
	public void setSurfaceView(boolean textureView) {
		if (surfaceView != null) {
			removeView(surfaceView);
		}
		if (textureView) {
			surfaceView = new TextureView(getContext());
			surfaceHolder = null;

			((TextureView) surfaceView)
					.setSurfaceTextureListener(
							new TextureView.SurfaceTextureListener() {
								@Override
								public void onSurfaceTextureAvailable(
										SurfaceTexture surfaceTexture, int width, int height) {
									Log.i("VideoViewEx",
											"onSurfaceTextureAvailable(" //
													+ surfaceTexture + ", " //
													+ width + ", " //
													+ height + ")");

									// The TextureView path creates its own Surface and must
									// release it, which onSurfaceTextureDestroyed does.
									surface = new Surface(surfaceTexture);
									surfaceWidth = width;
									surfaceHeight = height;

									openVideo();
								}

								@Override
								public boolean onSurfaceTextureDestroyed(
										SurfaceTexture surfaceTexture) {
									Log.i("VideoViewEx",
											"onSurfaceTextureDestroyed(" //
													+ surfaceTexture + ")");

									if (mediaController != null) {
										mediaController.hide();
									}
									// Players are released before the Surface they draw into.
									releasePlayers(true);

									if (surface != null) {
										surface.release();
										surface = null;
									}
									// Returning true lets the TextureView release the
									// SurfaceTexture itself.
									return true;
								}

								@Override
								public void onSurfaceTextureSizeChanged(
										SurfaceTexture surfaceTexture, int width, int height) {
									Log.i("VideoViewEx",
											"onSurfaceTextureSizeChanged(" //
													+ surfaceTexture + ", " //
													+ width + ", " //
													+ height + ")");

									surfaceWidth = width;
									surfaceHeight = height;
								}

								@Override
								public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
								}
							});
		} else {
			surfaceView = new SurfaceView(getContext());
			// The SurfaceView path borrows the holder's Surface and never releases it; the holder
			// owns it.
			surfaceHolder = ((SurfaceView) surfaceView).getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder
					.addCallback(
							new SurfaceHolder.Callback() {
								@Override
								public void surfaceChanged(SurfaceHolder holder, int format,
														   int width, int height) {
									Log.i("VideoViewEx",
											"surfaceChanged(" //
													+ holder + ", " //
													+ format + ", " //
													+ width + ", " //
													+ height + ")");

									surfaceWidth = width;
									surfaceHeight = height;
								}

								@Override
								public void surfaceCreated(SurfaceHolder holder) {
									Log.i("VideoViewEx", "surfaceCreated(" //
											+ holder + ")");

									// Opens the video if a URI is already set.
									surface = holder.getSurface();
									openVideo();
								}

								@Override
								public void surfaceDestroyed(SurfaceHolder holder) {
									Log.i("VideoViewEx", "surfaceDestroyed(" //
											+ holder + ")");

									// Cleared first so that a later openVideo waits for the next
									// surfaceCreated.
									surface = null;
									if (mediaController != null) {
										mediaController.hide();
									}
									releasePlayers(true);
								}
							});
		}

		LayoutParams params =
				new LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
		// Added at index 0 so that any other children of this layout draw above the video.
		addView(surfaceView, 0, params);
	}

	public void setTlsPsk(String tlsPsk) {
		this.tlsPsk = tlsPsk;
	}

	public void setUseMediaCodec(boolean useMediaCodec) {
		this.useMediaCodec = useMediaCodec;
	}

	public void setVideoPath(String uri) {
		setVideoURI(Uri.parse(uri));
	}

	public void setVideoURI(Uri uri) {
		setVideoWithHeaders(uri, null);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only a SurfaceView child is hidden along with this view, since its surface is drawn in a
		// layer separate from the view hierarchy.
		if (surfaceView instanceof SurfaceView) {
			surfaceView.setVisibility(visibility);
		}
	}

	@Override
	public void setVolume(float volume) {
		try {
			// Stored before touching the player, so the value survives a failing call; any
			// exception from the player is ignored.
			this.volume = volume;
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(volume, volume);
			} else if (swMediaPlayer != null) {
				swMediaPlayer.setVolume(volume, volume);
			}
		} catch (Throwable ex) {
		}
	}

	public void setYouTubeHD(boolean youTubeHd) {
		this.youTubeHd = youTubeHd;
	}

	// Listeners

	private com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener //
	swBufferingListener =
			new com.velderex.vplayer.MediaPlayer.OnBufferingUpdateListener() {
				// Software-player callbacks mirror the platform ones above, except that errors
				// have no fallback and the size callback also records the sample aspect ratio.
				@Override
				public void onBufferingUpdate(com.velderex.vplayer.MediaPlayer mp, int percent) {
					bufferPercentage = percent;
					if (bufferingListener != null) {
						bufferingListener.onBufferingUpdate(VideoViewEx.this, percent);
					}
				}
			};

	private com.velderex.vplayer.MediaPlayer.OnCompletionListener //
	swCompletionListener =
			new com.velderex.vplayer.MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(com.velderex.vplayer.MediaPlayer mp) {
					currentState = STATE_PLAYBACK_COMPLETED;
					targetState = STATE_PLAYBACK_COMPLETED;
					if (mediaController != null) {
						mediaController.hide();
					}
					if (completionListener != null) {
						completionListener.onCompletion(VideoViewEx.this);
					}
				}
			};

	private com.velderex.vplayer.MediaPlayer.OnErrorListener //
	swErrorListener =
			new com.velderex.vplayer.MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(com.velderex.vplayer.MediaPlayer mp, int framework_err,
								 int impl_err) {
					Log.d("VideoViewEx", "Error: " + framework_err + "," + impl_err);

					// No fallback here: any software-player error, including one raised from
					// openSoftwarePlayer's catch, ends in ERROR.
					currentState = STATE_ERROR;
					targetState = STATE_ERROR;
					if (mediaController != null) {
						mediaController.hide();
					}
					if (errorListener != null) {
						if (errorListener.onError(VideoViewEx.this, framework_err, impl_err)) {
							return true;
						}
					}

					if (getWindowToken() != null) {
						int messageId;
						if (framework_err == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
							messageId = android.R.string.VideoView_error_text_invalid_progressive_playback;
						} else {
							messageId = android.R.string.VideoView_error_text_unknown;
						}
						new AlertDialog.Builder(getContext()).setMessage(messageId) //
								.setPositiveButton(android.R.string.VideoView_error_button,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialogInterface, int whichButton) {
												// inform them that the video is over
												if (completionListener != null) {
													completionListener
															.onCompletion(VideoViewEx.this);
												}
											}
										}) //
								.setCancelable(false).show();
					}
					return true;
				}
			};

	private com.velderex.vplayer.MediaPlayer.OnInfoListener //
	swInfoListener =
			new com.velderex.vplayer.MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(com.velderex.vplayer.MediaPlayer mp, int what, int extra) {
					Log.i("VideoViewEx", "onInfo(" + what + ", " + extra + ")");
					if (infoListener != null) {
						return infoListener.onInfo(VideoViewEx.this, what, extra);
					}
					return false;
				}
			};

	private com.velderex.vplayer.MediaPlayer.OnPreparedListener //
	swPreparedListener =
			new com.velderex.vplayer.MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(com.velderex.vplayer.MediaPlayer mp) {
					// Same steps as hwPreparedListener, so start, pause and seek requests made
					// during preparation are honoured by either engine.
					currentState = STATE_PREPARED;

					canSeekBackward = canPause = canSeekForward = true;

					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();

					Log.i("@@@@", "video size: " + videoWidth + "/" + videoHeight);

					if (subtitleCaptions != null) {
						postSubtitleUpdate();
					}

					if (preparedListener != null) {
						preparedListener.onPrepared(VideoViewEx.this);
					}
					if (mediaController != null) {
						mediaController.setEnabled(true);
					}

					// As in the platform listener, the pending seek runs before start, so playback
					// begins at the requested position.
					int seekToPosition = pendingSeekPosition;
					if (seekToPosition != 0) {
						seekTo(seekToPosition);
					}

					if (videoWidth != 0 && videoHeight != 0) {
						if (surfaceHolder != null) {
							// Now that we know the aspect ratio, tell
							// surfaceHolder to fix surfaceholder size to
							// confirm with video.
							surfaceHolder.setFixedSize(videoWidth, videoHeight);
						}

						if (targetState == STATE_PLAYING) {
							start();
							if (mediaController != null) {
								mediaController.show();
							}
						} else if (!isPlaying() //
								&& (seekToPosition != 0 || getCurrentPosition() > 0)) {
							if (mediaController != null) {
								mediaController.show(0);
							}
						}
					} else {
						/**
						 * We don't know the video size yet, but should start anyway. The
						 * video size might be reported to us later.
						 **/
						if (targetState == STATE_PLAYING) {
							start();
						}
					}
				}
			};

	private com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener //
	swSizeListener =
			new com.velderex.vplayer.MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(com.velderex.vplayer.MediaPlayer mp, int width, int height) {
					Log.i("VideoViewEx", "onVideoSizeChanged(" //
							+ width + ", " //
							+ height + ")");

					// As with the platform listener, a 0x0 report updates the fields without a
					// relayout.
					videoWidth = mp.getVideoWidth();
					videoHeight = mp.getVideoHeight();
					sampleAspectRatio = mp.getSampleAspectRatio();

					if (videoWidth != 0 && videoHeight != 0) {
						if (surfaceHolder != null) {
							surfaceHolder
									.setFixedSize(videoWidth, videoHeight);
						}
						requestLayout();
					}
				}
			};
}
