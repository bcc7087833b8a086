/*
 * Runs a full-screen receiver screen that plays audio, shows images or plays video for a cast
 * session, reporting each state change through CastReceiverControl.sendState. Other threads call
 * the static entry points (startPlayback, pausePlayback, seekTo and so on). These find or start
 * the single live instance in currentInstance, post a Message to its ActivityHandler and block for
 * up to 7 seconds until the handler runs on the activity's thread and notifies the message's obj.
 * The handler then calls instance methods that drive AudioPlayer, ImageLoader, VideoViewEx or an
 * external player started by intent. Player callbacks report completion or error and schedule an
 * auto-finish 7 seconds later, which closes the activity and clears currentInstance under
 * instanceLock.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.receiver.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;

import audio.AudioPlayer;
import audio.AudioPlayerBase;
import cast.CastReceiverControl;
import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.ViewUtils;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renderer activity class.
 */
public class CastDMRActivity extends BaseActivity
    implements VideoViewEx.PreparedListener, VideoViewEx.ErrorListener, VideoViewEx.CompletionListener,
    VideoViewEx.TimedTextListener, OverlayMediaController.OverlayListener, AudioPlayerBase.PreparedListener,
    AudioPlayerBase.CompletionListener, AudioPlayerBase.PlaybackErrorListener,
    AudioManager.OnAudioFocusChangeListener
{
  private static final String TAG = "CastDMRActivity";

  /**
   * Monitor for currentInstance; its wait/notifyAll lets ensureActivityStarted block until
   * onCreate publishes a newly started activity.
   */
  private static final Object instanceLock = new Object();
  /**
   * The one activity that static entry points and handler messages act on. It is volatile so
   * static getters on other threads read it without the lock; callbacks compare against it so a
   * replaced activity stops reporting state.
   */
  private static volatile CastDMRActivity currentInstance;

  /**
   * Static so the level outlives any one activity; a new instance picks it up in initViews.
   */
  private static float volume = 1.0f;
  /**
   * When true, both players get volume 0 regardless of the stored level.
   */
  private static boolean muted;

  /**
   * Sent with every state report; read from the intent extra (0 if absent) and replaced when
   * ensureActivityStarted reuses a running instance.
   */
  private long sessionId;

  private VeldeRexAppConfig settings;
  /**
   * True when the playback player setting equals 3: video is then handed to another app by intent,
   * and the in-activity video view is hidden and not played, sought or focus-controlled.
   */
  private boolean externalPlayer;
  private AudioManager audioManager;
  /**
   * Set after the first request even when focus is not granted, so repeated play calls issue only
   * one request until focus is abandoned.
   */
  private boolean hasAudioFocus;

  /**
   * Duration in seconds.
   */
  private int durationSeconds;
  /**
   * Whole seconds, refreshed by updateProgress and reset to 0 whenever state 0 is reported; read
   * by getPositionSeconds.
   */
  private int positionSeconds;

  /**
   * Created while the activity is constructed, so it is bound to the main looper and every message
   * runs on the UI thread.
   */
  private final Handler handler = new ActivityHandler(this);

  /**
   * Media type
   * 0 none
   * 1 audio
   * 2 image
   * 3 video
   */
  private int mediaType = 0;

  /**
   * Playback state
   * 0 -- stopped
   * 1 -- playing
   * 2 -- buffering
   * 3 -- paused
   */
  private int playbackState = 0;

  /**
   * contentId url.
   */
  private String contentId;

  /**
   * Content type ("audio/mpeg")
   */
  private String contentType;

  /**
   * Start position in milliseconds.
   */
  private int startPositionMs;

  /**
   * Automatically play after load.
   */
  private boolean autoPlay;

  /**
   * Track metadata JSON object.
   */
  private JSONObject contentJson;

  /**
   * Whether the video was playing when the subtitle dialog opened; cleared on the first resume so
   * selection and dismissal together restart playback only once.
   */
  private boolean resumeAfterSubtitle = false;

  /**
   * Last reported system UI visibility flags.
   */
  private int systemUiFlags = 0;

  private View rootView;

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Audio view block
  // ////////////////////////////////////////////////////////////////////////////////////////////

  private View audioRootView;
  private TextView trackNameView;
  private TextView albumNameView;
  private TextView artistNameView;
  private ImageView albumImageView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Filled by updateProgress as a fraction of its own max.
   */
  private ProgressBar audioProgressBar;

  private AudioPlayer audioPlayer;

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Image view block
  // ////////////////////////////////////////////////////////////////////////////////////////////

  private View imageRootView;
  private ImageView imageView;
  private ProgressBar imageProgressBar;

  private ImageLoader imageLoader;
  private DisplayImageOptions imageDisplayOptions;

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Video view block
  // ////////////////////////////////////////////////////////////////////////////////////////////

  private View videoRootView;
  private VideoViewEx videoView;
  private View progressIndicator;
  private OverlayMediaController mediaController;
  private TextView subtitleView;
  /**
   * One dialog instance reused for every subtitle click; its listener is replaced each time it is
   * shown.
   */
  private SubtitleFileSelectorFragment subtitleDialog;

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // VideoViewEx callback block
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onTimedText(VideoViewEx player, String text)
  {
    // Cue text is parsed as HTML so markup inside subtitles is rendered rather than shown raw.
    subtitleView.setText(Html.fromHtml(text));
  }

  /**
   * Shows subtitles from the given uri, or hides them when the uri is null.
   */
  private void setSubtitleUri(String uri)
  {
    // Clears the previous cue first so stale text is not left on screen while the new track loads
    // or after subtitles are turned off.
    subtitleView.setText("");
    if (uri != null) {
      subtitleView.setVisibility(View.VISIBLE);
      videoView.loadSubtitles(Uri.parse(uri), this.settings.getSubtitleCharset());
    } else {
      subtitleView.setVisibility(View.GONE);
      videoView.loadSubtitles(null);
    }
  }

  @Override
  public void onPrepared(VideoViewEx player)
  {
    Log.d(TAG, "onPrepared(" + player + ")");
    this.progressIndicator.setVisibility(View.GONE);
    // Ignore the event when video is not the active media, or when this activity has been
    // replaced, e.g. a late prepare after loadMedia switched to audio.
    if (this.mediaType != 3) {
      return;
    }
    if (currentInstance != this) {
      return;
    }

    this.updateDuration();
    // Acts only if the load is still in buffering (2); if a stop already reported 0, the prepared
    // video is left idle.
    if (playbackState == 2) {

      // Seek happens before start; 0 means play from the beginning.
      if (this.startPositionMs > 0) {
        player.seekTo(this.startPositionMs);
      }

      // Without autoPlay the item is reported paused (3), and a later PLAY_MSG starts it.
      if (this.autoPlay) {
        requestAudioFocus();
        player.start();
        reportState(1, "");
      } else {
        reportState(3, "");
      }
    }
  }

  @Override
  public void onCompletion(VideoViewEx player)
  {
    Log.d(TAG, "onCompletion(" + player + ")");
    this.progressIndicator.setVisibility(View.GONE);
    if (this.mediaType != 3) {
      return;
    }
    if (currentInstance != this) {
      return;
    }

    // Auto-finish closes the activity after 7 seconds unless a new load cancels it first.
    reportState(0, "FINISHED");
    scheduleAutoFinish(false);
  }

  @Override
  public boolean onError(VideoViewEx player, int what, int extra)
  {
    Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
    this.progressIndicator.setVisibility(View.GONE);
    if (this.mediaType != 3) {
      return true;
    }
    if (currentInstance != this) {
      return true;
    }

    reportState(0, "ERROR");
    scheduleAutoFinish(false);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the external player is started for a result, so any return, whatever the codes, is
    // treated as that player ending.
    super.onActivityResult(requestCode, resultCode, data);

    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
    if (this.mediaType != 3) {
      return;
    }
    if (currentInstance != this) {
      return;
    }

    reportState(0, "FINISHED");
    scheduleAutoFinish(false);
  }

  private void showSubtitleDialog()
  {
    // Playback pauses while the user picks a file.
    boolean playing = this.videoView.isPlaying();
    if (playing) {
      this.videoView.pause();
    }

    resumeAfterSubtitle = playing;

    subtitleDialog.setListener(new SubtitleFileSelectorFragment.OnSubtitleSelectedListener() {
      @Override
      public void onSubtitleSelected(String uri)
      {
        // Picking a file turns subtitles on even if the settings had them disabled.
        videoView.setSubtitleEnabled(true);
        setSubtitleUri(uri);

        if (resumeAfterSubtitle) {
          videoView.start();
          resumeAfterSubtitle = false;
        }

        // The resume flag is already cleared above, so a dismiss callback that follows does not
        // start playback a second time.
        subtitleDialog.dismiss();
      }

      @Override
      public void onDismiss()
      {
        if (resumeAfterSubtitle) {
          videoView.start();
          resumeAfterSubtitle = false;
        }
      }
    });

    subtitleDialog.show(getSupportFragmentManager(), "subtitle");
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Audio view callback block
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onPrepared(AudioPlayerBase player)
  {
    Log.d(TAG, "onPrepared(" + player + ")");
    // Same guards as the video callback: only act when audio is active and this is still the
    // current activity.
    if (this.mediaType != 1) {
      return;
    }
    if (currentInstance != this) {
      return;
    }

    this.updateDuration();
    // Only a load still in buffering (2) is started or reported paused; a stopped load stays idle.
    if (playbackState == 2) {
      if (this.startPositionMs > 0) {
        player.seekTo(this.startPositionMs);
      }
      if (this.autoPlay) {
        requestAudioFocus();
        player.start();
        reportState(1, "");
      } else {
        reportState(3, "");
      }
    }
  }

  @Override
  public void onCompletion(AudioPlayerBase player)
  {
    Log.d(TAG, "onCompletion(" + player + ")");
    if (this.mediaType != 1) {
      return;
    }
    if (currentInstance != this) {
      return;
    }

    // Reports FINISHED and lets the activity close after the auto-finish delay.
    reportState(0, "FINISHED");
    scheduleAutoFinish(false);
  }

  @Override
  public void onError(AudioPlayerBase player, int what, int extra)
  {
    Log.e(TAG, "onError(" + player + "," + what + "," + extra + ")");
    if (this.mediaType != 1) {
      return;
    }
    if (currentInstance != this) {
      return;
    }
    // Errors end the session the same way as completion, with ERROR as the message.
    reportState(0, "ERROR");
    scheduleAutoFinish(false);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Audio focus callback methods
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onAudioFocusChange(int focusChange)
  {
    try {
      Log.d(TAG, "onAudioFocusChange: " + focusChange);
      // Only reacts while playing, so regaining focus never starts paused or stopped media;
      // playbackState is not changed here, so after a loss the state stays 1 and a later gain
      // resumes.
      if (playbackState != 1) {
        return;
      }
      // Every change other than a full gain, including transient loss and ducking, pauses the
      // player.
      if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
        if (this.mediaType == 1) {
          this.audioPlayer.start();
        } else if (this.mediaType == 3) {
          // An external player manages its own audio, so nothing is paused or resumed for it.
          if ( !this.externalPlayer ) {
            this.videoView.start();
          }
        }
      } else {
        if (this.mediaType == 1) {
          this.audioPlayer.pause();
        } else if (this.mediaType == 3) {
          if ( !this.externalPlayer ) {
            this.videoView.pause();
          }
        }
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Overlay callbacks
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onOverlayShown()
  {
    // Showing the controller overlay also shows the system bars; hiding it hides them again.
    ViewUtils.setSystemUiVisible(rootView, true);
  }

  @Override
  public void onOverlayHidden()
  {
    ViewUtils.setSystemUiVisible(rootView, false);
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Common methods
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // setVolumeControlStream makes the hardware volume keys adjust the music stream while this
    // screen is in front.
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Window window = getWindow();
    // Window features must be requested before setContentView below, or the platform throws.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    WindowManager.LayoutParams layout = window.getAttributes();
    // Turns off hardware button backlights while media is shown.
    layout.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
    layout.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(layout);

    window.setBackgroundDrawable(null);

    // 0 when the activity was started without the session_id extra.
    this.sessionId = getIntent().getLongExtra("session_id", 0L);
    this.settings = ((AppComponent) getApplication()).getSettings();
    // Setting value 3 selects an external player for video.
    this.externalPlayer = (settings.getPlaybackPlayer() == 3);
    this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    setContentView(R.layout.dmr);
    initViews();

    // Published only after the views and players exist, so messages posted by a waiting caller
    // find them ready; notifyAll wakes ensureActivityStarted.
    synchronized (instanceLock) {
      currentInstance = this;
      instanceLock.notifyAll();
    }
  }

  private void initViews()
  {
    // Audio reproduction specific
    rootView = findViewById(R.id.root);
    audioRootView = findViewById(R.id.audio_root);
    trackNameView = audioRootView.findViewById(R.id.trackname);
    albumNameView = audioRootView.findViewById(R.id.albumname);
    artistNameView = audioRootView.findViewById(R.id.artistname);
    albumImageView = audioRootView.findViewById(R.id.album);
    currentTimeView = audioRootView.findViewById(R.id.currenttime);
    totalTimeView = audioRootView.findViewById(R.id.totaltime);
    audioProgressBar = audioRootView.findViewById(android.R.id.progress);

    // The activity receives prepare, completion and error events from the audio player.
    audioPlayer = new AudioPlayer(this);
    audioPlayer.setCompletionListener(this);
    audioPlayer.setPlaybackErrorListener(this);
    audioPlayer.setPreparedListener(this);
    // With the external setting (3) the player type is not passed on; audio still plays inside the
    // activity.
    if (!this.externalPlayer) {
      this.audioPlayer.setPlayerType(this.settings.getPlaybackPlayer());
    }
    audioPlayer.setUseMediaCodec(this.settings.isUseMediacodec());

    // Image reproduction specific
    imageRootView = findViewById(R.id.image_root);
    imageView = imageRootView.findViewById(R.id.image);
    imageProgressBar = imageRootView.findViewById(android.R.id.progress);

    imageLoader = ((AppComponent) getApplication()).getImageLoader();
    // Images are cached in memory and on disk, downsampled by an integer factor, decoded as
    // RGB_565 (2 bytes per pixel instead of 4) and drawn with rounded corners of radius 300.
    imageDisplayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .displayer(new RoundedBitmapDisplayer(300))
        .build();

    // Video reproduction specific
    videoRootView = findViewById(R.id.video_root);
    videoView = videoRootView.findViewById(R.id.surface_view);
    progressIndicator = videoRootView.findViewById(R.id.progress_indicator);
    mediaController = videoRootView.findViewById(R.id.media_controller);
    videoView.setOnPreparedListener(this);
    videoView.setOnErrorListener(this);
    videoView.setOnCompletionListener(this);
    mediaController.setOverlayListener(this);
    videoView.setMediaController(mediaController);
    videoView.setOnTimedTextListener(this);
    subtitleView = videoRootView.findViewById(R.id.subtitle_view);
    // Initial subtitle state comes from settings; choosing a file in the dialog enables it.
    videoView.setSubtitleEnabled(this.settings.isSubtitleEnabled());
    subtitleView.setTextSize(this.settings.getSubtitleSize());
    // Without the background option the view keeps its layout background.
    if ( this.settings.isSubtitleBg() ) {
      subtitleView.setBackgroundColor(this.settings.getSubtitleBgColor());
    }

    subtitleDialog = new SubtitleFileSelectorFragment();
    mediaController.setSubtitleListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onSubtitleClick();
      }
    });

    if (!this.externalPlayer) {
      videoView.setPlayerType(this.settings.getPlaybackPlayer());
    }
    videoView.setUseMediaCodec(this.settings.isUseMediacodec());
    videoView.setSurfaceView(this.settings.isPlaybackTextureView());

    setupSystemUiListener();
    // The screen starts with system bars hidden; the overlay callbacks toggle them afterwards.
    ViewUtils.setSystemUiVisible(rootView, false);
    applyInsets(this);

    // mediaType is still 0 here, so all three roots start hidden until the first load.
    this.updateVisibility();
    // Volume set through the static setters before this activity existed is applied now.
    if (muted) {
      this.audioPlayer.setVolume(0.0f);
      this.videoView.setVolume(0.0f);
    } else {
      this.audioPlayer.setVolume(volume);
      this.videoView.setVolume(volume);
    }
  }

  /**
   * Throws JSONException when contentId or contentType is missing. The handler catches it, reports an
   * error and still wakes the caller.
   */
  private void loadMedia(JSONObject json, boolean autoPlay, int startPosMs)
      throws JSONException
  {
    this.contentJson = json;
    // A missing contentId or contentType throws before any state or view changes.
    this.contentId = json.getString("contentId");
    this.contentType = json.getString("contentType");
    // Type is chosen by MIME prefix; anything unmatched is treated as video, e.g.
    // "application/x-mpegURL" gives 3.
    if (this.contentType.startsWith("video")) {
      this.mediaType = 3;
    } else if (this.contentType.startsWith("audio")) {
      this.mediaType = 1;
    } else if (this.contentType.startsWith("image")) {
      this.mediaType = 2;
    } else {
      this.mediaType = 3;
    }
    this.autoPlay = autoPlay;
    this.startPositionMs = startPosMs;

    // A reused activity stops the player of the previous media when the new one is of another type.
    if (this.mediaType != 1) {
      audioPlayer.stopPlayback();
    }
    if (this.mediaType != 3) {
      this.videoView.stopPlayback();
    }
    // Shows only the root for the new media type and hides the others.
    this.updateVisibility();
    if (this.mediaType == 1) {
      // Buffering is reported before loading starts so the prepare callback's check for state 2
      // passes.
      reportState(2, "");
      audioPlayer.setAudioPath(this.contentId);
    } else if (this.mediaType == 2) {
      reportState(2, "");
      // Images have no prepare step: buffering until the bitmap arrives, then playing (1).
      imageLoader.displayImage(this.contentId,
          imageView,
          imageDisplayOptions,
          new SimpleImageLoadingListener()
          {
            @Override
            public void onLoadingStarted(String uri, View view)
            {
              imageProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason reason)
            {
              String text = null;
              switch (reason.getType()) {
                case IO_ERROR:
                  text = "Input/Output error";
                  break;
                case DECODING_ERROR:
                  text = "Image can't be decoded";
                  break;
                case NETWORK_DENIED:
                  text = "Downloads are denied";
                  break;
                case OUT_OF_MEMORY:
                  text = "Out Of Memory error";
                  break;
                case UNKNOWN:
                  text = "Unknown error";
                  break;
              }
              Toast.makeText(CastDMRActivity.this, text, Toast.LENGTH_SHORT).show();

              imageProgressBar.setVisibility(View.GONE);
              // The state is left at buffering; the activity closes after the auto-finish delay.
              scheduleAutoFinish(false);
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bmp)
            {
              imageProgressBar.setVisibility(View.GONE);
              reportState(1, "");
            }
          });
    } else if (this.mediaType == 3) {

      // External playback is reported as playing as soon as the intent is sent; its position is
      // not tracked, and its return arrives in onActivityResult.
      if (this.externalPlayer) {
        launchExternalPlayer();
        reportState(1, "");
      } else {
        // The spinner stays until onPrepared, onError or onCompletion hides it.
        progressIndicator.setVisibility(View.VISIBLE);
        reportState(2, "");
        this.videoView.setVideoPath(this.contentId);
      }
    }
  }

  private void play()
  {
    // State 1 is reported for every media type; for images and external video nothing else
    // happens.
    reportState(1, "");
    if (this.mediaType == 1) {
      requestAudioFocus();
      audioPlayer.start();
    } else if (this.mediaType == 3 && !this.externalPlayer) {
      requestAudioFocus();
      this.videoView.start();
    } else {
      return;
    }
    // Called again after start so the first progress reading reflects the running player.
    updateProgress();
  }

  private void pause()
  {
    // Images only change the reported state to paused.
    reportState(3, "");
    if (this.mediaType == 1) {
      audioPlayer.pause();
    } else if (this.mediaType == 3) {
      this.videoView.pause();
    }
  }

  private void finishSession()
  {
    // Runs under instanceLock so ensureActivityStarted never sees a half-cleared instance.
    synchronized (instanceLock) {
      abandonAudioFocus();

      // May be reached from onDestroy when the activity is already finishing.
      if (!isFinishing()) {
        finish();
      }
      // Only the current activity reports FINISHED and clears the slot; if a newer one has already
      // been published, it is left alone.
      if (currentInstance == this) {
        reportState(0, "FINISHED");
        currentInstance = null;
        instanceLock.notifyAll();
      }
    }
  }

  private void stopPlayback()
  {
    if (this.mediaType == 1) {
      audioPlayer.stopPlayback();
    } else if (this.mediaType == 3) {
      if (this.externalPlayer) {
        // Request code 1 matches the one used in launchExternalPlayer, so this closes the external
        // player.
        finishActivity(1);
      } else {
        this.videoView.stopPlayback();
      }
    }
    reportState(0, "");
    // A stop also ends the session after the auto-finish delay unless new media is loaded.
    scheduleAutoFinish(false);
  }

  private void seekToSeconds(float to)
  {
    // Seconds to milliseconds; callers pass whole seconds, e.g. 12 becomes 12000 ms.
    if (this.mediaType == 1) {
      audioPlayer.seekTo((long) (to * 1000));
    } else if (this.mediaType == 3 && !this.externalPlayer) {
      this.videoView.seekTo((int) (to * 1000));
    }
  }

  private void applyVolume()
  {
    // Used by MUTED_MSG: either silences both players or restores the stored level.
    if (muted) {
      this.audioPlayer.setVolume(0.0f);
      this.videoView.setVolume(0.0f);
    } else {
      this.audioPlayer.setVolume(volume);
      this.videoView.setVolume(volume);
    }
  }

  private void restoreVolume()
  {
    // Used by VOLUME_MSG: while muted, a new level is only stored and takes effect when muting
    // ends.
    if (!muted) {
      this.audioPlayer.setVolume(volume);
      this.videoView.setVolume(volume);
    }
  }

  private void onSubtitleClick()
  {
    showSubtitleDialog();
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Audio focus methods
  // ////////////////////////////////////////////////////////////////////////////////////////////

  private void requestAudioFocus() {
    try {
      if ( !this.hasAudioFocus ) {
        // Requests lasting focus on the music stream; changes arrive in onAudioFocusChange.
        int status = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (status != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          Log.e(TAG, "failed to request audio focus");
        }
        hasAudioFocus = true;
      }
    } catch ( Throwable x ) {
      Log.e(TAG, "", x);
    }
  }

  private void abandonAudioFocus() {
    try {
      // Only abandons focus that was requested, so repeated session ends are harmless.
      if (this.hasAudioFocus) {
        this.audioManager.abandonAudioFocus(this);
        this.hasAudioFocus = false;
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Common methods
  // ////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Drops pending progress polls and auto-finish messages so none run against a destroyed
    // activity.
    this.handler.removeCallbacksAndMessages(null);
    this.audioPlayer.stopPlayback();
    this.videoView.stopPlayback();
    // Closes an external player that is still open for this activity.
    if (this.mediaType == 3 && this.externalPlayer) {
      finishActivity(1);
    }

    finishSession();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupSystemUiListener()
  {
    try {
      // Does nothing on platforms without system UI visibility support.
      if (!ViewUtils.supportsSystemUi) {
        return;
      }

      rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
      {
        @Override
        public void onSystemUiVisibilityChange(int flags)
        {
          try {
            // XOR leaves only the bits that changed; e.g. previous flags with HIDE_NAVIGATION and
            // new flags 0 give a diff with that bit, and since it is now clear the controller is
            // shown.
            int diff = systemUiFlags ^ flags;
            systemUiFlags = flags;
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
              if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                mediaController.show(); // If system UI just appeared (nav bar)
                // then also show video media controller
              }
            }
          } catch (Throwable x) {
          }
        }
      });
    } catch (Throwable x) {
    }
  }

  // ////////////////////////////////////////////////////////////////////////////////////////////
  // Handler message constants.
  // ////////////////////////////////////////////////////////////////////////////////////////////

  private static final int LOAD_MEDIA_MSG = 1;
  /**
   * Message ids run consecutively from 1 to 9.
   */
  private static final int PLAY_MSG = LOAD_MEDIA_MSG + 1;
  private static final int PAUSE_MSG = PLAY_MSG + 1;
  private static final int STOP_MSG = PAUSE_MSG + 1;
  private static final int SEEK_TO_MSG = STOP_MSG + 1;
  private static final int VOLUME_MSG = SEEK_TO_MSG + 1;
  private static final int MUTED_MSG = VOLUME_MSG + 1;
  private static final int UPDATE_PROGRESS_MSG = MUTED_MSG + 1;
  private static final int AUTOFINISH_MSG = UPDATE_PROGRESS_MSG + 1;

  /**
   * Holds the activity weakly so queued messages do not keep a destroyed activity alive.
   */
  private static class ActivityHandler extends Handler
  {
    private final WeakReference<CastDMRActivity> activityRef;

    ActivityHandler(CastDMRActivity activity)
    {
      this.activityRef = new WeakReference<CastDMRActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg)
    {
      CastDMRActivity activity = activityRef.get();
      // obj is both payload and lock: a fresh Object for most commands, the media JSON itself for
      // LOAD_MEDIA_MSG.
      Object lock = msg.obj;
      // Messages for a collected or replaced activity are dropped, but the waiter is still
      // notified so it does not block for the full timeout.
      if (activity != null && activity == currentInstance) {
        try {
          switch (msg.what) {
            case LOAD_MEDIA_MSG:
              activity.loadMedia((JSONObject) msg.obj,
                  msg.arg1 == 1,
                  msg.arg2);
              break;
            case PLAY_MSG:
              activity.play();
              break;
            case PAUSE_MSG:
              activity.pause();
              break;
            case SEEK_TO_MSG:
              // arg1 holds whole seconds.
              activity.seekToSeconds(msg.arg1);
              break;
            case STOP_MSG:
              activity.stopPlayback();
              break;
            case VOLUME_MSG:
              activity.restoreVolume();
              break;
            case MUTED_MSG:
              activity.applyVolume();
              break;
            case AUTOFINISH_MSG:
              activity.finishSession();
              break;
            case UPDATE_PROGRESS_MSG:
              activity.updateProgress();
              break;
          }
        } catch (Throwable x) {
          Log.e(TAG, "", x);
          // Only a failed load is reported as ERROR and ends the session; other failures are just
          // logged.
          if (msg.what == LOAD_MEDIA_MSG) {
            activity.reportState(0, "ERROR");
            activity.scheduleAutoFinish(false);
          }
        }
        // The waiter is woken after handling, whether it succeeded or threw.
        if (lock != null) {
          synchronized (lock) {
            lock.notifyAll();
          }
        }
      } else {
        if (lock != null) {
          synchronized (lock) {
            lock.notifyAll();
          }
        }
      }
    }
  }

  private void updateProgress() {
    // Only audio and video have a position to poll.
    if (this.mediaType == 3 ||
        this.mediaType == 1
        )
    {
      int pos = 0, duration = 0;
      try {
        if (this.mediaType == 1) {
          pos = (int) this.audioPlayer.getCurrentPosition();
          duration = (int) this.audioPlayer.getDuration();

          currentTimeView.setText(formatTime(this, pos));
          totalTimeView.setText(formatTime(this, duration));
          int max = audioProgressBar.getMax();
          if (duration > 0) {
            // Scales the position onto the bar, e.g. max 1000, pos 30000, duration 120000 gives
            // 250.
            audioProgressBar.setProgress(max * pos / duration);
          } else {
            audioProgressBar.setProgress(0);
          }
        } else {
          // Video only updates the stored seconds; its on-screen controller shows its own times.
          pos = this.videoView.getCurrentPosition();
          duration = this.videoView.getDuration();
        }
        // A duration of 0 keeps the previously stored value.
        if (duration > 0) {
          this.durationSeconds = duration / 1000;
        }
      } catch (Throwable x) {
        Log.e(TAG, Log.getStackTraceString(x));
      }
      // If the player threw before returning a position, pos stays 0 here.
      this.positionSeconds = pos / 1000;
      // Poll the position again in one second
      this.handler.removeMessages(UPDATE_PROGRESS_MSG);
      // The removal before this keeps at most one pending poll even when several paths call this
      // method.
      Message msg = this.handler.obtainMessage(UPDATE_PROGRESS_MSG);
      this.handler.sendMessageDelayed(msg, 1000);
    }
  }

  private boolean launchExternalPlayer()
  {
    boolean success = false;
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      String cm = this.settings.getExternalPlayerCm();
      // The setting has the form "pkg/cls", giving ComponentName("pkg", "cls"); only the first two
      // parts are used.
      if ((cm != null) && (cm.indexOf('/') != -1)) {
        String[] parts = cm.split("/");
        intent.setComponent(new ComponentName(parts[0], parts[1]));
      }
      intent.setDataAndType(Uri.parse(this.contentId), this.contentType);
      // Request code 1 is what stopPlayback and onDestroy close with finishActivity(1).
      startActivityForResult(intent, 1);
      success = true;
    } catch (Throwable t) {
      Log.e(TAG, "", t);
      // If the explicit component cannot be started, the same intent is sent without a component
      // so the system picks a viewer.
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(this.contentId), this.contentType);
        startActivityForResult(intent, 1);
        success = true;
      } catch (Throwable x) {
        Log.e(TAG, "", x);
      }
    }
    return success;
  }

  private static void finishActivityInstance() {
    try {
      synchronized (instanceLock) {
        if (currentInstance != null) {
          // Clearing the slot here means the finishing activity's finishSession no longer sees
          // itself as current and does not report FINISHED.
          currentInstance.finish();
          currentInstance = null;
        }
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  private static void ensureActivityStarted(long sessionId) {
    try {
      synchronized (instanceLock) {
        // A finishing activity counts as absent and a new one is started.
        if (currentInstance == null || currentInstance.isFinishing()) {
          currentInstance = null;
          Application app = VeldeRexAppImpl.getInstance();
          Intent intent = new Intent(app, CastDMRActivity.class);
          // Starting from the Application context requires a new task.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.putExtra("session_id", sessionId);
          app.startActivity(intent);

          // Up to three waits of 7 seconds each (21 seconds in all); wait releases instanceLock so
          // onCreate can publish, and the loop rechecks after each wake.
          int i = 3;
          while (currentInstance == null && i-- > 0) {
            try {
              instanceLock.wait(7000);
            } catch (InterruptedException x) {
              Log.d(TAG, "", x);
            }
          }
          if (currentInstance == null) {
            Log.e(TAG, "Failed to initialize DMRActivity");
          }
        } else {
          // An existing activity is being reused for new media: it reports for the new session,
          // and any pending auto-finish from the last completion is cancelled.
          currentInstance.sessionId = sessionId;
          currentInstance.scheduleAutoFinish(true);
        }
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  /**
   * Under instanceLock so reuse in ensureActivityStarted and scheduling here do not interleave.
   */
  private void scheduleAutoFinish(boolean cancel) {
    synchronized (instanceLock) {
      // Auto finish activity
      this.handler.removeMessages(AUTOFINISH_MSG);
      // Any earlier schedule was removed above, so only the latest counts; e.g. completion at time
      // t finishes the session at t + 7 s unless a new load cancels it.
      if (!cancel) {
        Message msg = this.handler.obtainMessage(AUTOFINISH_MSG);
        this.handler.sendMessageDelayed(msg, 7000);
      }
    }
  }

  /**
   * The values are fixed to null here, so each text view shows the platform unknown-name string
   * and the album view shows the placeholder art.
   */
  private void showDefaultMetadata() {
    String trackName = null;
    String albumName = null;
    String artistName = null;

    if (TextUtils.isEmpty(trackName)) {
      trackNameView.setText(android.R.string.unknownName);
    } else {
      trackNameView.setText(trackName);
    }

    if (TextUtils.isEmpty(albumName)) {
      albumNameView.setText(android.R.string.unknownName);
    } else {
      albumNameView.setText(albumName);
    }

    if (TextUtils.isEmpty(artistName)) {
      artistNameView.setText(android.R.string.unknownName);
    } else {
      artistNameView.setText(artistName);
    }

    String imageUrl = null;

    if (TextUtils.isEmpty(imageUrl)) {
      albumImageView.setImageResource(R.drawable.no_album_art);
    } else {
      imageLoader.displayImage(null, albumImageView, imageDisplayOptions, new SimpleImageLoadingListener()
      {
        @Override
        public void onLoadingFailed(String uri, View view, FailReason reason)
        {
          albumImageView.setImageResource(R.drawable.no_album_art);
        }
      });
    }
  }

  private void updateDuration() {
    // Only audio and video have a duration.
    if (this.mediaType == 3 || this.mediaType == 1) {
      int duration = 0;
      try {
        if (this.mediaType == 1) {
          duration = (int) this.audioPlayer.getDuration();
        } else {
          duration = this.videoView.getDuration();
        }
      } catch (Throwable x) {
        Log.e(TAG, Log.getStackTraceString(x));
      }
      // Truncates to whole seconds, e.g. 125900 ms gives 125; a player error leaves 0.
      this.durationSeconds = duration / 1000;
    }
  }

  private void updateVisibility() {
    if (this.mediaType == 1) { // if audio is active
      audioRootView.setVisibility(View.VISIBLE);
      imageRootView.setVisibility(View.GONE);
      videoRootView.setVisibility(View.GONE);

      showDefaultMetadata();
    } else if (this.mediaType == 2) { // if image active
      audioRootView.setVisibility(View.GONE);
      imageRootView.setVisibility(View.VISIBLE);
      videoRootView.setVisibility(View.GONE);

    } else if (this.mediaType == 3) { // if video active
      audioRootView.setVisibility(View.GONE);
      imageRootView.setVisibility(View.GONE);
      if (!this.externalPlayer) {
        videoRootView.setVisibility(View.VISIBLE);
        // Focus goes to the video view so key events reach its controller.
        videoView.requestFocus();
      } else {
        videoRootView.setVisibility(View.GONE);
      }
    } else {
      audioRootView.setVisibility(View.GONE);
      imageRootView.setVisibility(View.GONE);
      videoRootView.setVisibility(View.GONE);
    }
  }

  /**
   * Central state change: stores the code, reports it with this session's id, and starts or stops
   * progress polling.
   */
  private void reportState(int state, String message) {
    this.playbackState = state;
    CastReceiverControl.sendState(this.sessionId, state, message);

    // Playing (1) starts the one-second poll; every other state stops it.
    if (state == 1) {
      updateProgress();
    } else {
      stopProgressUpdates();
    }
    // A stop resets the reported position to 0.
    if (state == 0) {
      this.positionSeconds = 0;
    }
  }

  private void stopProgressUpdates() {
    if (this.mediaType == 3 || this.mediaType == 1) {
      this.handler.removeMessages(UPDATE_PROGRESS_MSG);
    }
  }

  /**
   * Called from other threads; currentInstance is read once into a local so a concurrent clear
   * cannot null it between the check and the read. Returns 0 when no activity is current.
   */
  public static double getDurationSeconds() {
    double durationSeconds = 0;
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        durationSeconds = activity.durationSeconds;
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
    return durationSeconds;
  }

  public static double getPositionSeconds() {
    double positionSeconds = 0;
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        positionSeconds = activity.positionSeconds;
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
    return positionSeconds;
  }

  private static void dispatchMessageAndWait(Handler handler, Message msg)
      throws InterruptedException
  {
    // On the handler's own thread the message runs directly, since waiting there would block the
    // thread that must handle it.
    if (Looper.myLooper() == handler.getLooper()) {
      handler.dispatchMessage(msg);
    } else {
      if (msg.obj != null) {
        // Holding the monitor while sending means the handler's notifyAll cannot happen before
        // wait starts, because the handler must take the same monitor.
        synchronized (msg.obj) {
          handler.sendMessage(msg);
          // Wait is bounded to 7 seconds; the caller returns afterwards whether or not the message
          // was handled.
          msg.obj.wait(7000);
        }
      } else {
        // Without a lock object the message is only posted.
        handler.sendMessage(msg);
      }
    }
  }

  public static void startPlayback(long sessionId, String mediaJson, boolean autoPlay, double startTs) {
    try {
      JSONObject json = new JSONObject(mediaJson);
      // A missing contentType throws here and is reported as ERROR.
      String contentType = json.getString("contentType");
      if (contentType.startsWith("video")) {
        // Video always gets a fresh activity: the current one is closed before
        // ensureActivityStarted runs.
        finishActivityInstance();
      }
      ensureActivityStarted(sessionId);
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, LOAD_MEDIA_MSG);
        msg.arg1 = autoPlay ? 1 : 0;
        // startTs is truncated to int, and loadMedia uses it as the start position in
        // milliseconds.
        msg.arg2 = (int) startTs;
        // The JSON object also serves as the lock the caller waits on.
        msg.obj = json;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
      CastReceiverControl.sendState(sessionId, 0, "ERROR");
    }
  }

  public static void pausePlayback() {
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        // A fresh lock per call, so concurrent callers wait only on their own message.
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, PAUSE_MSG);
        msg.obj = lock;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static void resumePlayback() {
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, PLAY_MSG);
        msg.obj = lock;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static void seekTo(double ts) {
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, SEEK_TO_MSG);
        msg.obj = lock;
        // Fractional seconds are dropped, e.g. 12.7 becomes 12.
        msg.arg1 = (int) ts;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static void setMuted(boolean muted) {
    try {
      // Stored before checking for an activity so a later instance also applies it.
      CastDMRActivity.muted = muted;
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, MUTED_MSG);
        msg.obj = lock;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static void setVolume(float volume) {
    try {
      // Stored before checking for an activity; initViews applies it to the next instance.
      CastDMRActivity.volume = volume;
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, VOLUME_MSG);
        msg.obj = lock;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static void stopPlaybackRequest() {
    try {
      CastDMRActivity activity = currentInstance;
      if (activity != null) {
        Object lock = new Object();
        Message msg = Message.obtain(activity.handler, STOP_MSG);
        msg.obj = lock;
        dispatchMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable x) {
      Log.e(TAG, "", x);
    }
  }

  public static String formatTime(Context context, int position) {

    // Splits milliseconds into hours, minutes and seconds, e.g. 3725000 gives 1 h, 2 min, 5 s;
    // under an hour the minutes-and-seconds format is used.
    int secs = position / 1000;
    int hr = secs / 3600;
    secs = secs - hr * 3600;
    int min = secs / 60;
    secs = secs - min * 60;

    String text;

    if (hr == 0) {
      text = String.format(context.getString(R.string.details_ms), min, secs);
    } else {
      text = String.format(context.getString(R.string.details_hms), hr, min, secs);
    }

    return text;
  }
}
