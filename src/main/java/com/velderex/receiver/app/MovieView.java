/*
 * Full-screen video player activity. start() hands the playlist and start index to onCreate
 * through static fields, and onCreate wraps the root view in a MovieViewController. Playback is
 * restored only when the activity is both resumed and focused, tracked by flags set in onResume
 * and onWindowFocusChanged, and state is saved on pause. The controller is released in onDestroy,
 * and the activity finishes at playback end unless the intent sets finish-on-completion to false.
 */
package com.velderex.receiver.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velderex.receiver.R;

import java.util.ArrayList;

import mediaload.MediaItem;

public class MovieView extends BaseActivity {

	private static ArrayList<MediaItem> playlist = new ArrayList<>();
	private static int playlistStart;

	private MovieViewController playbackController;
	
	private boolean resumed = false;
	private boolean hasWindowFocus = false;
	/**
	 * Guards against restoring twice, since both onResume and a focus gain can trigger
	 * restoreState.
	 */
	private boolean playing = false;
	private boolean finishOnCompletion;

	public static void start( Context context, ArrayList<MediaItem> items, int index ) {
		playlist = items;
		playlistStart = index;
		context.startActivity( new Intent( context, MovieView.class ) );
	}

	@Override
	public void onCreate( Bundle bundle ) {
		super.onCreate( bundle );
		// Volume controls should always be used for media
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		Window window = getWindow();
		window.requestFeature( Window.FEATURE_NO_TITLE );
		window.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		// Turns off the button backlight while a video plays.
		layoutParams.buttonBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		window.setAttributes( layoutParams );
		// Without a window background nothing is drawn underneath the video.
		window.setBackgroundDrawable( null );
		
		setContentView( R.layout.movie_view );
		final View view = findViewById( R.id.root );
		final Intent intent = getIntent();
		if ( intent.hasExtra( MediaStore.EXTRA_SCREEN_ORIENTATION ) ) {
			final int orientation = intent.getIntExtra( MediaStore.EXTRA_SCREEN_ORIENTATION,
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
			// Changing the requested orientation can recreate the activity, so it is set only when
			// it differs.
			if ( orientation != getRequestedOrientation() ) {
				setRequestedOrientation( orientation );
			}
		}
		// Defaults to true, so the player closes at the end unless the caller opts out.
		finishOnCompletion = intent.getBooleanExtra( MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
		playbackController = new MovieViewController( view, this, playlist, playlistStart ) {
			@Override
			public void onPlaybackEnded() {
				if ( finishOnCompletion ) {
					MovieView.this.finish();
				}
			}
		};
	}

	protected void onDestroy() {
		super.onDestroy();
		playbackController.release();
	}
	protected void onPause() {
		super.onPause();
		resumed = false;
		if ( playing ) {
			playbackController.saveState();
			playing = false;
		}
	}
	
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Example: resume arrives before focus, so nothing happens here; the later focus gain sees
		// resumed true and starts playback.
		if ( hasWindowFocus && !playing ) {
			playbackController.restoreState();
			playing = true;
		}
	}
	
	public void onWindowFocusChanged( boolean hasFocus ) {
		hasWindowFocus = hasFocus;
		if ( hasFocus ) {
			if ( resumed && !playing ) {
				playbackController.restoreState();
				playing = true;
			}
		}
	}
}
