/*
 * Declares the accessors for app-wide services: context, content resolver, settings, image loader
 * and the two worker threads.
 */
package app.meltavo;

import android.content.ContentResolver;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;

public interface AppComponent {
    Context getContext();

    ContentResolver getContentResolver();

    VeldeRexAppConfig getSettings();

    ImageLoader getImageLoader();

    ReceiverThread getReceiverThread();

    MeltaVoThread getMeltaVoThread();
}
