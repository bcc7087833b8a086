package app.meltavo;

import android.content.ContentResolver;
import android.content.Context;

import image.ImageLoader;

/**
 * Accessors for objects shared across the app.
 */
public interface AppComponent {
    Context getContext();

    ContentResolver getContentResolver();

    VeldeRexAppConfig getSettings();

    ImageLoader getAccount();

    ReceiverThread getReceiverThread();

    MeltaVoThread getConfig();
}
