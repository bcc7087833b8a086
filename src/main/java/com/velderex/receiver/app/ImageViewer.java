/*
 * Full-screen, swipeable viewer for a list of media images loaded through the application's shared
 * image loader. Callers go through launch, which parks the list and start index in static fields
 * that onCreate copies; a null or empty list finishes the activity at once. The current page is
 * tracked in currentPosition, which swipes update through the page listener and D-pad or media
 * keys move through showImage with wrap-around. System bars are hidden on start and hidden again
 * three seconds after the navigation bar reappears.
 */
package com.velderex.receiver.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velderex.receiver.R;

import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import app.meltavo.AppComponent;
import app.meltavo.ViewUtils;
import mediaload.MediaItem;

public class ImageViewer extends BaseActivity {
	
	/**
	 * Handed from launch to onCreate and cleared in onDestroy, unless the viewer is destroyed to be
	 * recreated for a configuration change. Only one viewer can be pending at a time.
	 */
	public static ArrayList<MediaItem> pendingItems = new ArrayList<MediaItem>();
	/**
	 * Read once in onCreate and never reset, so it keeps the last launched index.
	 */
	public static int startPosition = 0;
	
	private ViewPager pager;
	private ArrayList<MediaItem> pagerItems;
	/**
	 * Mirrors the pager's selected page; both the swipe listener and showImage write it, so key
	 * navigation starts from wherever the user swiped to.
	 */
	private int currentPosition;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	
	private void showNextImage() {
		showImage(currentPosition+1);
	}
	
	/**
	 * Wraps at both ends: with 5 items, position -1 becomes 4 and position 5 becomes 0. An empty
	 * list returns before touching the pager, which stays null when onCreate finished early.
	 */
	private void showImage( int position ) {
		if ( pagerItems == null || pagerItems.size() == 0 ) return;
		if ( position < 0 ) {
			position = pagerItems.size() - 1;
		}
		if ( position >= pagerItems.size() ) {
			position = 0;
		}
		currentPosition = position;
		pager.setCurrentItem( position );
	}
	
	private void showPreviousImage() {
		showImage(currentPosition-1);
	}
	
	private Handler handler = new Handler();
	/**
	 * Last visibility value seen by the listener, kept so the next callback can XOR against it to
	 * find which bits changed.
	 */
	private int systemUiFlags = 0;
	
	private Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			ViewUtils.setSystemUiVisible(pager, false);
		}
	};
	
	@TargetApi( Build.VERSION_CODES.JELLY_BEAN )
	private void setupSystemUiListener() {
		try {
			if ( !ViewUtils.supportsSystemUi ) return;
			pager.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange( int visibility ) {
					try {
						// Example: if the previous flags had HIDE_NAVIGATION set and the new
						// visibility is 0, the bit is in diff and absent from visibility, so the
						// hide is posted 3000 ms later.
						int diff = systemUiFlags ^ visibility;
						systemUiFlags = visibility;
						// Hide the navigation bar again a few seconds after it has been shown
						if ( ( diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 ) {
							if ( ( visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION ) == 0 ) {
								handler.postDelayed( hideUiRunnable, 3000 );
							}
						}
					} catch ( Throwable t ) {
					}
				}
			} );
		} catch ( Throwable t ) {
		}
	}
	
	/**
	 * The intent carries no extras; the list travels by static reference, so a second launch
	 * before the first onCreate replaces the pending items.
	 */
	public static void launch( Context context, ArrayList<MediaItem> items, int position ) {
		Intent intent = new Intent( context, ImageViewer.class );
		pendingItems = items;
		startPosition = position;
		context.startActivity( intent );
	}

	@Override
	public void onCreate( Bundle bundle ) {
		super.onCreate( bundle );
		Window window = getWindow();
		// Window features must be requested before setContentView, otherwise Android throws.
		window.requestFeature( Window.FEATURE_NO_TITLE );
		window.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		window.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		setContentView( R.layout.imageviewer );
		pagerItems = pendingItems;
		currentPosition = startPosition;
		// On an empty list the activity finishes without building the pager or loader, so the key
		// handlers fall through showImage's empty check.
		if ( pagerItems == null || pagerItems.size() == 0 ) {
			finish();
		} else {
			AppComponent app = (AppComponent)getApplication();
			imageLoader = app.getImageLoader();
			// Empty URIs show ic_empty and failed loads ic_error; images are cached on disk and in
			// memory, downsampled by an integer factor and decoded as RGB_565 at two bytes per
			// pixel, then drawn with a 300-pixel corner radius.
			displayOptions = new DisplayImageOptions.Builder()
			            .showImageForEmptyUri(R.drawable.ic_empty)
			            .showImageOnFail(R.drawable.ic_error)
			            .cacheOnDisk(true)
			            .resetViewBeforeLoading(true)
			            .cacheInMemory(true)
			            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			            .bitmapConfig(Bitmap.Config.RGB_565)
			            .displayer(new RoundedBitmapDisplayer(300))
			            .build();
			pager = findViewById(R.id.pager);
			pager.setAdapter( new ImagePagerAdapter( pagerItems ) );
			// A swipe moves the current position as the keys do.
			pager.addOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected( int position ) {
					currentPosition = position;
				}
			} );
			// Runs after the adapter is set so setCurrentItem has pages to select.
			showImage( currentPosition );

            BaseActivity.applyInsets(this);
            ViewUtils.setSystemUiVisible(pager, false);
			setupSystemUiListener();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// On rotation the activity is recreated and its new onCreate must still read pendingItems,
		// so the list is dropped only on a real exit.
		if ( !isChangingConfigurations() ) {
			pendingItems = null;
		}
	}
	
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        // Handled on key-up; returning true consumes the key, and other keys go to the base class.
        switch ( keyCode ) {
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        showPreviousImage();
		        return true;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        case KeyEvent.KEYCODE_MEDIA_NEXT:
	        	showNextImage();
	            return true;
	    }
        return super.onKeyUp( keyCode, event );
    }
    
	protected void onPause() {
		super.onPause();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	private class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<MediaItem> items;
		private LayoutInflater inflater;

		ImagePagerAdapter( ArrayList<MediaItem> items ) {
			this.items = items;
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * POSITION_NONE makes the pager treat every page as removed whenever the data set changes,
		 * so pages are rebuilt rather than reused.
		 */
		@Override
		public int getItemPosition( Object object ) {
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem( ViewGroup view, int position ) {
			// Inflated without attaching, then added explicitly at index 0 so the returned object
			// is the page view itself.
			View imageLayout = inflater.inflate( R.layout.item_pager_image, view, false );
			ImageView imageView = imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = imageLayout.findViewById(R.id.loading);
			MediaItem item = items.get( position );
			String url = item.getUri();
			// The listener only toggles the spinner and reports failures; the loader itself places
			// the bitmap or the fallback drawable into imageView.
			imageLoader.displayImage( url, imageView, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted( String imageUri, View view ) {
					spinner.setVisibility( View.VISIBLE );
				}

				@Override
				public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
					String message = null;
					switch ( failReason.getType() ) {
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
					Toast.makeText( ImageViewer.this, message, Toast.LENGTH_SHORT ).show();
					spinner.setVisibility( View.GONE );
				}

				@Override
				public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
					spinner.setVisibility( View.GONE );
				}
			});
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject( View view, Object object ) {
			// instantiateItem returns the page view as its key, so matching is a plain equality
			// check.
			return view.equals(object);
		}

		@Override
		public void restoreState( Parcelable state, ClassLoader loader ) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so pages are rebuilt from the items after recreation.
			return null;
		}

		@Override
		public void startUpdate( View container ) {
		}
	}
}
