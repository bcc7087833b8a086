/*
 * Runs a full-screen renderer screen that plays audio, shows images or plays video on behalf of
 * MediaRendererService, which drives it only through the static request methods. Each request is
 * turned into a numbered message for the activity's handler. The caller's thread blocks on a
 * per-request object until the main thread handles it or seven seconds pass. The shared lock and
 * the volatile instance field publish the one live activity: ensureActivityRunning launches it and
 * waits for onCreate, and releaseAndFinish clears it. State changes go back to the service as
 * play-state, duration and position reports, with a one-second progress tick while playing and a
 * seven-second auto-close after stop, error or completion.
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

import audio.AudioPlayer;
import audio.AudioPlayerBase;
import com.velderex.receiver.R;
import com.velderex.vplayer.widget.OverlayMediaController;
import com.velderex.vplayer.widget.VideoViewEx;
import app.meltavo.AppComponent;
import app.meltavo.VeldeRexAppConfig;
import app.meltavo.DlnaMediaUtils;
import app.meltavo.ViewUtils;
import org.jupnp.support.model.item.Item;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import media.dlna.MediaRendererService;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import java.lang.ref.WeakReference;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DMRActivity extends BaseActivity implements VideoViewEx.PreparedListener, VideoViewEx.ErrorListener, VideoViewEx.CompletionListener, VideoViewEx.TimedTextListener, OverlayMediaController.OverlayListener, AudioPlayerBase.PreparedListener, AudioPlayerBase.CompletionListener, AudioPlayerBase.PlaybackErrorListener, AudioManager.OnAudioFocusChangeListener {
  /**
   * Volume as a 0..1 gain shared by every instance, set from the service's 0..100 scale and saved
   * from the video view on destroy so the next activity starts at the same level.
   */
  private static float volumeLevel = 1.0f;
  /**
   * Mute flag shared across instances; while true both players are held at zero gain and
   * volumeLevel is kept for unmuting.
   */
  private static boolean audioMuted = false;
  /**
   * The one activity that handler messages and player callbacks act on; callbacks from any other
   * instance are ignored, and it is written only while holding lock.
   */
  private static volatile DMRActivity instance = null;
  /**
   * Guards instance and the auto-close message, and is the monitor ensureActivityRunning waits on
   * until onCreate or releaseAndFinish calls notifyAll.
   */
  private static final Object lock = new Object();

  /**
   * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
   */
  private final Handler handler = new MessageHandler(this);
  private ImageLoader imageLoader;
  private DisplayImageOptions imageOptions;

  private View rootView;
  private AudioPlayer audioPlayer;
  private VideoViewEx videoView;
  private TextView subtitleView;
  private OverlayMediaController mediaController;
  private View audioPanel;
  private ImageView albumArtView;

  private TextView trackNameView;
  private TextView albumNameView;
  private TextView artistNameView;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private ProgressBar audioProgressBar;
  private View imagePanel;
  private ImageView imageView;
  private ProgressBar imageProgressBar;
  private View videoPanel;
  private View videoProgressIndicator;

  // kind of the current item: 1 audio, 2 image, 3 video
  private int mediaType = 0;
  // state reported to the renderer service: 0 playing, 1 paused, 2 loading, 3 stopped, -1 none
  private int playState = -1;

  private String mediaUri;
  private String mimeType;
  private Item mediaItem;
  /**
   * True when the playback-player setting is 3; video is then handed to another app by intent
   * instead of the built-in view.
   */
  private boolean externalPlayer;
  private AudioManager audioManager;
  /**
   * Tracks whether focus was requested, so repeated play requests do not request it again and
   * abandonAudioFocus only runs after a request.
   */
  private boolean audioFocusHeld;
  
  private VeldeRexAppConfig settings;
  private SubtitleFileSelectorFragment subtitleDialog;
  /**
   * Set when the subtitle dialog paused running video; it is cleared after the first resume so
   * selecting a file and the later dismiss do not both call start.
   */
  private boolean resumeAfterSubtitle = false;

  /**
   * Last system UI visibility flags seen, kept so the listener can XOR old and new flags to find
   * which ones changed.
   */
  private int systemUiVisibility = 0;

  /**
   * Clears any subtitle text still on screen, then either loads the given URL with the charset
   * from settings and shows the view, or unloads subtitles and hides it when the URL is null.
   */
  private void setSubtitleSource(String subtitleUrl) {
    subtitleView.setText("");
    if (subtitleUrl != null) {
      subtitleView.setVisibility(View.VISIBLE);
      videoView.loadSubtitles(Uri.parse(subtitleUrl), settings.getSubtitleCharset());
    } else {
      subtitleView.setVisibility(View.GONE);
      videoView.loadSubtitles(null);
    }
  }

  /**
   * Posts msg to the handler and blocks until MessageHandler calls notifyAll on msg.obj or seven
   * seconds pass. On the handler's own looper it dispatches inline, because waiting there would
   * stall the thread that must run the message. Sending while already holding the object's monitor
   * means the notify cannot come before wait starts: the handler has to take the same monitor, and
   * wait releases it. A message with a null obj is only posted and not waited for.
   */
  private static void sendMessageAndWait(Handler targetHandler, Message msg) throws InterruptedException {
    if (Looper.myLooper() == targetHandler.getLooper()) {
      targetHandler.dispatchMessage(msg);
      return;
    }
    Object requestObj = msg.obj;
    if (requestObj != null) {
      synchronized (requestObj) {
        targetHandler.sendMessage(msg);
        msg.obj.wait(7000);
      }
    } else {
      targetHandler.sendMessage(msg);
    }
  }

  public static void requestPause() {
    try {
      DMRActivity activity = DMRActivity.instance;
      if (activity != null) {
        // A fresh Object serves only as the monitor the caller waits on; any non-null obj makes
        // sendMessageAndWait block.
        Message msg = Message.obtain(activity.handler, 3);
        msg.obj = new Object();
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  public static void requestPlay() {
    try {
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 2);
        msg.obj = new Object();
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  /**
   * The time is in seconds and is cut to a whole number in arg1; handleSeek turns it back into
   * milliseconds, so 12.7 becomes 12 and then a seek to 12000 ms.
   */
  public static void requestSeek(float time) {
    try {
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 5);
        msg.obj = new Object();
        msg.arg1 = (int)time;
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  /**
   * For video (type 3) any existing activity is finished and a new one is started before the load.
   * Other types reuse a live activity. The request itself is the message obj, so it is both the
   * payload and the monitor waited on.
   */
  public static void requestLoad(MediaRendererService.PlaybackRequest request) {
    try {
      if (request.mediaType == 3) {
        finishInstance();
      }
      ensureActivityRunning();
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 1);
        msg.obj = request;
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  public static void setMuted(int muteValue) {
    try {
      // The flag is updated even when no activity exists, so a later onCreate applies it in
      // bindViews.
      audioMuted = muteValue == 1;
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 7);
        msg.obj = new Object();
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  public static void setVolume(float newVolume) {
    try {
      // Converts the service's 0..100 scale to a player gain: 50 becomes 0.5f.
      volumeLevel = newVolume / 100;
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 6);
        msg.obj = new Object();
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  public static void requestStop() {
    try {
      DMRActivity activity = instance;
      if (activity != null) {
        Message msg = Message.obtain(activity.handler, 4);
        msg.obj = new Object();
        sendMessageAndWait(activity.handler, msg);
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  /**
   * Splits a millisecond time into hours, minutes and seconds, and omits hours when they are zero.
   * For 75000 ms: 75 s gives 0 h, 1 min, 15 s and uses details_ms. For 3725000 ms: 3725 s gives 1
   * h, (3725 - 3600) / 60 = 2 min and 3725 - 3720 = 5 s, using details_hms.
   */
  public static String formatTime(Context context, int time) {
    int hours = (time / 1000) / 3600;
    int minutes = (((time / 1000) - (hours*3600)) / 60);
    int seconds = ((time / 1000) - ((hours*3600) + (minutes*60)));
    if (hours == 0) {
      return String.format(context.getString(R.string.details_ms), minutes, seconds);
    }
    return String.format(context.getString(R.string.details_hms), hours, minutes, seconds);
  }

  /**
   * Looks up the three panels and wires both players' listeners back to this activity. It relies
   * on settings and externalPlayer already being set by onCreate. It ends by hiding the system UI,
   * choosing the panel for the current mediaType and applying the shared mute or volume state.
   */
  private void bindViews() {
    rootView = findViewById(R.id.root);
    audioPanel = findViewById(R.id.audio_root);
    trackNameView = (TextView)audioPanel.findViewById(R.id.trackname);
    albumNameView = (TextView)audioPanel.findViewById(R.id.albumname);
    artistNameView = (TextView)audioPanel.findViewById(R.id.artistname);
    albumArtView = (ImageView)audioPanel.findViewById(R.id.album);
    currentTimeView = (TextView)audioPanel.findViewById(R.id.currenttime);
    totalTimeView = (TextView)audioPanel.findViewById(R.id.totaltime);
    audioProgressBar = (ProgressBar)audioPanel.findViewById(android.R.id.progress);
    audioPlayer = new AudioPlayer(this);
    audioPlayer.setPreparedListener(this);
    audioPlayer.setPlaybackErrorListener(this);
    audioPlayer.setCompletionListener(this);
    // When the external player is selected, the built-in players keep their default type instead
    // of receiving that setting value.
    if (!externalPlayer) {
      audioPlayer.setPlayerType(settings.getPlaybackPlayer());
    }
    audioPlayer.setUseMediaCodec(settings.isUseMediacodec());
    imagePanel = findViewById(R.id.image_root);
    imageView = (ImageView)imagePanel.findViewById(R.id.image);
    imageProgressBar = (ProgressBar)imagePanel.findViewById(android.R.id.progress);
    imageLoader = ((AppComponent)getApplication()).getImageLoader();
    imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(300))
            .build();

    videoPanel = findViewById(R.id.video_root);
    videoView = (VideoViewEx)videoPanel.findViewById(R.id.surface_view);
    videoProgressIndicator = videoPanel.findViewById(R.id.progress_indicator);
    mediaController = (OverlayMediaController)videoPanel.findViewById(R.id.media_controller);
    videoView.setOnPreparedListener(this);
    videoView.setOnErrorListener(this);
    videoView.setOnCompletionListener(this);
    mediaController.setOverlayListener(this);
    videoView.setMediaController(mediaController);
    videoView.setOnTimedTextListener(this);
    subtitleView = (TextView)videoPanel.findViewById(R.id.subtitle_view);
    videoView.setSubtitleEnabled(settings.isSubtitleEnabled());
    subtitleView.setTextSize(settings.getSubtitleSize());
    if (settings.isSubtitleBg()) {
      subtitleView.setBackgroundColor(settings.getSubtitleBgColor());
    }
    subtitleDialog = new SubtitleFileSelectorFragment();
    mediaController.setSubtitleListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onSubtitleButtonClicked();
      }
    });
    if (!externalPlayer) {
      videoView.setPlayerType(settings.getPlaybackPlayer());
    }
    videoView.setUseMediaCodec(settings.isUseMediacodec());
    videoView.setSurfaceView(settings.isPlaybackTextureView());
    setupSystemUiListener();
    // Starts with the system bars hidden; they come back only while the overlay controller is
    // shown.
    ViewUtils.setSystemUiVisible(rootView, false);
    applyInsets(this);
    updateViewVisibility();
    if (audioMuted) {
      audioPlayer.setVolume(0);
      videoView.setVolume(0);
    } else {
      audioPlayer.setVolume(volumeLevel);
      videoView.setVolume(volumeLevel);
    }
  }

  /**
   * Pauses running video while the file picker is open and remembers whether to resume it. Both
   * listener callbacks restart playback at most once.
   */
  private void showSubtitleDialog() {
    boolean isPlaying = videoView.isPlaying();
    if (isPlaying) videoView.pause();
    resumeAfterSubtitle = isPlaying;
    subtitleDialog.setListener(new SubtitleFileSelectorFragment.OnSubtitleSelectedListener() {
      @Override
      public void onSubtitleSelected(String path) {
        videoView.setSubtitleEnabled(true);
        setSubtitleSource(path);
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
   * The paused state is reported even for images or externally played video, where no player is
   * touched.
   */
  private void handlePause() {
    setPlayState(1);
    if (mediaType == 1) {
      audioPlayer.pause();
    } else if (mediaType == 3) {
      videoView.pause();
    }
  }

  /**
   * Reports playing and takes audio focus before starting the audio player or the built-in video
   * view. Images and external video return before scheduling ticks, though setPlayState(0) has
   * still been reported.
   */
  private void handlePlay() {
    setPlayState(0);
    if (mediaType == 1) {
      requestAudioFocus();
      audioPlayer.start();
    } else if (mediaType == 3 && !externalPlayer) {
      requestAudioFocus();
      videoView.start();
    } else {
      return;
    }
    scheduleProgressUpdate();
  }

  /**
   * Under lock it gives up audio focus and finishes the activity. Only if this is still the
   * published instance does it report state -1, clear instance and wake any thread blocked in
   * ensureActivityRunning, so an older activity cannot clear a newer one.
   */
  private void releaseAndFinish() {
    synchronized(lock) {
      abandonAudioFocus();
      if (!isFinishing()) {
        finish();
      }
      if (instance == this) {
        setPlayState(-1);
        instance = null;
        lock.notifyAll();
      }
    }
  }

  /**
   * relTime is in seconds and both players take milliseconds; audio seeks take a long and video
   * seeks an int.
   */
  private void handleSeek(float relTime) {
    if (mediaType == 1) {
      audioPlayer.seekTo((long)(1000 * relTime));
    } else if (mediaType == 3 && !externalPlayer) {
      videoView.seekTo((int)(relTime * 1000));
    }
  }

  /**
   * Stores the request and shows the matching panel. Audio is reported as loading until
   * onPrepared. An image is reported as stopped straight away and loaded through the image loader.
   * Video either goes to the external player or to the built-in view with subtitles taken from the
   * DIDL item.
   */
  private void handleLoad(MediaRendererService.PlaybackRequest request) {
    mediaUri = request.uri;
    mimeType = request.mimeType;
    mediaItem = request.item;
    // mediaType must be set before updateViewVisibility so the matching panel is shown.
    mediaType = request.mediaType;
    updateViewVisibility();
    if (mediaType == 1) {
      setPlayState(2);
      audioPlayer.setAudioPath(mediaUri);
    } else if (mediaType == 2) {
      setPlayState(3);
      // The loader callbacks toggle the spinner; on failure a toast names the failure type and the
      // screen closes seven seconds later.
      imageLoader.displayImage(mediaUri, imageView, imageOptions, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
          imageProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLoadingStarted(String s, View view) {
          imageProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failure) {
          String message = null;
          switch (failure.getType()) {
            case IO_ERROR:
              message = "Input/Output error";
              break;
            case DECODING_ERROR:
              message = "Image can't be decoded";
              break;
            case NETWORK_DENIED:
              message = "Downloads are denied";
              break;
            case OUT_OF_MEMORY:
              message = "Out Of Memory error";
              break;
            case UNKNOWN:
              message = "Unknown error";
              break;
          }
          Toast.makeText(DMRActivity.this, message, Toast.LENGTH_SHORT).show();
          imageProgressBar.setVisibility(View.GONE);
          setAutoFinish(false);
        }
      });
    } else if (mediaType == 3) {
      if (externalPlayer) {
        launchExternalPlayer();
        setPlayState(3);
      } else {
        videoProgressIndicator.setVisibility(View.VISIBLE);
        // Reported as loading, and the progress indicator stays up until onPrepared or onError
        // hides it.
        setPlayState(2);
        videoView.setVideoPath(mediaUri);
        String subtitleUrl = null;
        if (mediaItem != null) {
          subtitleUrl = DlnaMediaUtils.getSubtitleUri(mediaItem);
        }
        setSubtitleSource(subtitleUrl);
      }
    }
  }

  /**
   * Applied on a mute message; unmuting restores the last stored volumeLevel rather than full
   * gain.
   */
  private void applyMuteState() {
    if (audioMuted) {
      audioPlayer.setVolume(0);
      videoView.setVolume(0);
    } else {
      audioPlayer.setVolume(volumeLevel);
      videoView.setVolume(volumeLevel);
    }
  }

  /**
   * While muted the new level is only stored in volumeLevel, so the players stay silent until
   * unmuted.
   */
  private void applyVolumeLevel() {
    if (!audioMuted) {
      audioPlayer.setVolume(volumeLevel);
      videoView.setVolume(volumeLevel);
    }
  }

  /**
   * Stops the active player or closes the external player started with request code 1. It then
   * reports stopped (position 0) and schedules the seven-second auto-close.
   */
  private void handleStop() {
    if (mediaType == 1) {
      audioPlayer.stopPlayback();
    } else if (mediaType == 3) {
      if (externalPlayer) {
        finishActivity(1);
      } else {
        videoView.stopPlayback();
      }
    }
    setPlayState(3);
    setAutoFinish(false);
  }

  private void onSubtitleButtonClicked() {
    showSubtitleDialog();
  }

  /**
   * Focus is requested for the music stream with AUDIOFOCUS_GAIN; a refused request is only
   * logged.
   */
  private void requestAudioFocus() {
    try {
      if (!audioFocusHeld) {
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          Log.e("DMRActivity", "failed to request audio focus");
        }
        audioFocusHeld = true;
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  @Override
  public void onOverlayShown() {
    ViewUtils.setSystemUiVisible(rootView, true);
  }

  @Override
  public void onOverlayHidden() {
    ViewUtils.setSystemUiVisible(rootView, false);
  }

  /**
   * Registers the listener only when ViewUtils reports system UI support; errors from the listener
   * are swallowed so the activity keeps running.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private void setupSystemUiListener() {
    try {
      if (!ViewUtils.supportsSystemUi) return;
      rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int systemUiVisibility) {
          try {
            // XOR of old and new flags leaves only the bits that changed. The controller is shown
            // when HIDE_NAVIGATION has just been cleared, meaning the navigation bar came back.
            int diff = DMRActivity.this.systemUiVisibility ^ systemUiVisibility;
            DMRActivity.this.systemUiVisibility = systemUiVisibility;
            if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
              mediaController.show();
            }
          } catch (Throwable e) {
          }
        }
      });
    } catch (Throwable e) {
    }
  }

  /**
   * If a live, non-finishing instance exists, its pending auto-close is cancelled and it is
   * reused. Otherwise it starts the activity as a new task up to three times, waiting up to seven
   * seconds each time on lock. wait releases lock, which lets onCreate publish instance and
   * notifyAll; the loop stops as soon as instance is set.
   */
  private static void ensureActivityRunning() {
    try {
      synchronized(lock) {
        if (instance != null && !instance.isFinishing()) {
          instance.setAutoFinish(true);
          return;
        }
        instance = null;
        for (int i = 0; i < 3 && instance == null; i++) {
          final Application app = VeldeRexAppImpl.getInstance();
          Intent intent = new Intent(app, DMRActivity.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          app.startActivity(intent);
          try {
            lock.wait(7000);
          } catch (InterruptedException e) {
            Log.d("DMRActivity", "", e);
          }
        }
        if (instance == null) {
          Log.e("DMRActivity", "Failed to initialize DMRActivity");
        }
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.d("DMRActivity", "onActivityResult(" + requestCode + "," + resultCode + ", " + data + ")");
    if (mediaType != 3) return;
    if (instance != this) return;
    setPlayState(3);
    setAutoFinish(false);
  }

  @Override
  public void onAudioFocusChange(int focusChange) {
    try {
      Log.d("DMRActivity", "onAudioFocusChange: " + focusChange);
      if (playState != 0) {
        return;
      }
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        if (mediaType == 1) {
          audioPlayer.start();
        } else if (mediaType == 3 && !externalPlayer) {
          videoView.start();
        }
      } else {
        if (mediaType == 1) {
          audioPlayer.pause();
        } else if (mediaType == 3 && !externalPlayer) {
          videoView.pause();
        }
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  @Override
  public void onCompletion(VideoViewEx videoViewEx) {
    Log.d("DMRActivity", "onCompletion(" + videoViewEx + ")");
    videoProgressIndicator.setVisibility(View.GONE);
    if (mediaType != 3) return;
    if (instance != this) return;
    setPlayState(3);
    setAutoFinish(false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    final Window window = getWindow();
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
    layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    window.setAttributes(layoutParams);
    window.setBackgroundDrawable(null);
    settings = ((AppComponent)getApplication()).getSettings();
    // Player value 3 selects the external player.
    externalPlayer = settings.getPlaybackPlayer() == 3;
    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    setContentView(R.layout.dmr);
    bindViews();
    synchronized(lock) {
      instance = this;
      lock.notifyAll();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (!audioMuted && mediaType == 3 && (instance == this || instance == null)) {
      volumeLevel = videoView.getVolume();
    }
    handler.removeCallbacksAndMessages(null);
    audioPlayer.stopPlayback();
    videoView.stopPlayback();
    if (mediaType == 3 && externalPlayer) {
      finishActivity(1);
    }
    releaseAndFinish();
  }

  @Override
  public void onCompletion(AudioPlayerBase audioPlayerBase) {
    Log.d("DMRActivity", "onCompletion(" + audioPlayerBase + ")");
    if (mediaType != 1) return;
    if (instance != this) return;
    setPlayState(3);
    setAutoFinish(false);
  }

  @Override
  public boolean onError(VideoViewEx videoViewEx, int what, int extra) {
    Log.e("DMRActivity", "onError(" + videoViewEx + "," + what + "," + extra + ")");
    videoProgressIndicator.setVisibility(View.GONE);
    if (mediaType != 3) return true;
    if (instance != this) return true;
    setPlayState(3);
    setAutoFinish(false);
    return true;
  }

  @Override
  public void onPrepared(AudioPlayerBase audioPlayerBase) {
    Log.d("DMRActivity", "onPrepared(" + audioPlayerBase + ")");
    if (mediaType != 1) return;
    if (instance != this) return;
    if (playState == 2) {
      setPlayState(3);
    }
    updateDurationReport();
  }

  @Override
  public void onPrepared(VideoViewEx videoViewEx) {
    Log.d("DMRActivity", "onPrepared(" + videoViewEx + ")");
    videoProgressIndicator.setVisibility(View.GONE);
    if (mediaType != 3) return;
    if (instance != this) return;
    if (playState == 2) {
      setPlayState(3);
    }
    updateDurationReport();
  }

  @Override
  public void onError(AudioPlayerBase audioPlayerBase, int what, int extra) {
    Log.e("DMRActivity", "onError(" + audioPlayerBase + "," + what + "," + extra + ")");
    if (mediaType != 1) return;
    if (instance != this) return;
    setPlayState(3);
    setAutoFinish(false);
  }

  /**
   * Clears instance without waiting, so the next ensureActivityRunning always launches a new
   * activity.
   */
  private static void finishInstance() {
    try {
      synchronized(lock) {
        if (instance != null) {
          instance.finish();
          instance = null;
        }
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  @Override
  public void onTimedText(VideoViewEx videoViewEx, String html) {
    subtitleView.setText(Html.fromHtml(html));
  }

  /**
   * First tries the component from settings in "package/class" form, split on '/'. If that launch
   * throws, it retries with a plain ACTION_VIEW intent so the system picks a handler. Request code
   * 1 is what finishActivity(1) and onActivityResult rely on.
   */
  private boolean launchExternalPlayer() {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      final String playerCn = settings.getExternalPlayerCm();
      if (playerCn != null && playerCn.indexOf('/') != -1) {
        final String[] pc = playerCn.split("/");
        intent.setComponent(new ComponentName(pc[0], pc[1]));
      }
      intent.setDataAndType(Uri.parse(mediaUri), mimeType);
      startActivityForResult(intent, 1);
      return true;
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(mediaUri), mimeType);
      startActivityForResult(intent, 1);
      return true;
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
      return false;
    }
  }

  private void cancelProgressUpdate() {
    if (mediaType == 3 || mediaType == 1) {
      handler.removeMessages(8);
    }
  }

  /**
   * For audio or video it reports the position in whole seconds and the duration when positive,
   * and updates the audio time labels and bar. It then keeps exactly one tick (message 8) queued a
   * second later. For example, max 1000, position 30000 ms and duration 120000 ms give 1000 *
   * 30000 / 120000 = 250. A failing player call is logged and position 0 is still reported.
   */
  private void scheduleProgressUpdate() {
    if (mediaType == 3 || mediaType == 1) {
      int curTime = 0;
      try {
        int totalTime;
        if (mediaType == 1) {
          curTime = (int)audioPlayer.getCurrentPosition();
          totalTime = (int)audioPlayer.getDuration();
          currentTimeView.setText(formatTime(this, curTime));
          totalTimeView.setText(formatTime(this, totalTime));
          int max = audioProgressBar.getMax();
          if (totalTime > 0) {
            audioProgressBar.setProgress(max * curTime / totalTime);
          } else {
            audioProgressBar.setProgress(0);
          }
        } else {
          curTime = videoView.getCurrentPosition();
          totalTime = videoView.getDuration();
        }
        if (totalTime > 0) {
          MediaRendererService.reportDuration(totalTime / 1000);
        }
      } catch (Throwable e) {
        Log.e("DMRActivity", Log.getStackTraceString(e));
      }
      MediaRendererService.reportPosition(curTime / 1000);
      // Removing first keeps a single pending tick even when play requests and ticks overlap.
      handler.removeMessages(8);
      Message msg = handler.obtainMessage(8);
      handler.sendMessageDelayed(msg, 1000);
    }
  }

  /**
   * Fills the audio panel from the DIDL item and shows the platform's unknown-name string for each
   * missing or empty field. Album art falls back to no_album_art when there is no URI or loading
   * fails.
   */
  private void updateAudioInfo() {
    String trackName = null;
    String albumName = null;
    String artistName = null;
    String image = null;
    if (mediaItem != null) {
      trackName = DlnaMediaUtils.getTitle(mediaItem);
      albumName = DlnaMediaUtils.getAlbum(mediaItem);
      artistName = DlnaMediaUtils.getArtist(mediaItem);
      image = DlnaMediaUtils.getImageUri(mediaItem);
    }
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
    if (TextUtils.isEmpty(image)) {
      albumArtView.setImageResource(R.drawable.no_album_art);
    } else {
      imageLoader.displayImage(image, albumArtView, imageOptions, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingFailed(String s, View view, FailReason failure) {
          albumArtView.setImageResource(R.drawable.no_album_art);
        }
      });
    }
  }

  private void abandonAudioFocus() {
    try {
      if (audioFocusHeld) {
        audioManager.abandonAudioFocus(this);
        audioFocusHeld = false;
      }
    } catch (Throwable e) {
      Log.e("DMRActivity", "", e);
    }
  }

  /**
   * True only cancels a pending auto-close. False replaces any pending one with a new one that
   * runs releaseAndFinish after seven seconds.
   */
  private void setAutoFinish(boolean cancel) {
    synchronized(lock) {
      handler.removeMessages(9);
      if (!cancel) {
        Message msg = handler.obtainMessage(9);
        handler.sendMessageDelayed(msg, 7000);
      }
    }
  }

  /**
   * Shows exactly one panel for audio, image or built-in video. External video and no media hide
   * all three. Showing the audio panel also refreshes its track details.
   */
  private void updateViewVisibility() {
    if (mediaType == 1) {
      audioPanel.setVisibility(View.VISIBLE);
      imagePanel.setVisibility(View.GONE);
      videoPanel.setVisibility(View.GONE);
      updateAudioInfo();
    } else if (mediaType == 2) {
      audioPanel.setVisibility(View.GONE);
      imagePanel.setVisibility(View.VISIBLE);
      videoPanel.setVisibility(View.GONE);
    } else if (mediaType == 3 && !externalPlayer) {
      audioPanel.setVisibility(View.GONE);
      imagePanel.setVisibility(View.GONE);
      videoPanel.setVisibility(View.VISIBLE);
      videoView.requestFocus();
    } else {
      audioPanel.setVisibility(View.GONE);
      imagePanel.setVisibility(View.GONE);
      videoPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Reports the duration in whole seconds; if the player call fails, 0 is reported.
   */
  private void updateDurationReport() {
    if (mediaType == 3 || mediaType == 1) {
      int totalTime = 0;
      try {
        if (mediaType == 1) {
          totalTime = (int)audioPlayer.getDuration();
        } else {
          totalTime = videoView.getDuration();
        }
      } catch (Throwable e) {
        Log.e("DMRActivity", Log.getStackTraceString(e));
      }
      MediaRendererService.reportDuration(totalTime / 1000);
    }
  }

  /**
   * Records and reports the state. Progress ticks run only while playing (0) and are cancelled for
   * any other state. Stopped (3) also resets the reported position to 0.
   */
  private void setPlayState(int state) {
    this.playState = state;
    MediaRendererService.reportState(state);
    if (state == 0) {
      scheduleProgressUpdate();
    } else {
      cancelProgressUpdate();
    }
    if (state == 3) {
      MediaRendererService.reportPosition(0);
    }
  }

  /**
   * Runs each request on the main thread and always notifies the request's monitor afterwards,
   * even when the handler throws or the activity is gone. Because of that, callers blocked in
   * sendMessageAndWait return without waiting out the full seven seconds.
   */
  private static class MessageHandler extends Handler {
    private final WeakReference<DMRActivity> activityRef;

    MessageHandler(DMRActivity activity) {
      activityRef = new WeakReference<DMRActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      DMRActivity activity = activityRef.get();
      Object syncObj = msg.obj;
      // Messages for a collected or replaced activity are dropped, but their waiters are still
      // woken.
      if (activity == null || activity != instance) {
        if (syncObj != null) {
          synchronized (syncObj) {
            syncObj.notifyAll();
          }
        }
        return;
      }
      try {
        switch (msg.what) {
          case 1: // load
            // For load messages obj is the PlaybackRequest itself, used as both payload and
            // monitor.
            activity.handleLoad((MediaRendererService.PlaybackRequest) syncObj);
            break;
          case 2: // play
            activity.handlePlay();
            break;
          case 3: // pause
            activity.handlePause();
            break;
          case 4: // stop
            activity.handleStop();
            break;
          case 5: // seek
            activity.handleSeek(msg.arg1);
            break;
          case 6: // volume
            activity.applyVolumeLevel();
            break;
          case 7: // mute
            activity.applyMuteState();
            break;
          case 8: // progress tick
            activity.scheduleProgressUpdate();
            break;
          case 9: // auto close
            activity.releaseAndFinish();
            break;
        }
      } catch (Throwable e) {
        Log.e("DMRActivity", "", e);
      }
      if (syncObj != null) {
        synchronized (syncObj) {
          syncObj.notifyAll();
        }
      }
    }
  }
}
