/*
 * A renderer view calls these in order: onSurfaceAvailable, then onVideoStarted straight after,
 * and onSurfaceDestroyed when the surface goes. Only the first has to be implemented.
 */
package render;

import android.view.Surface;

/**
 * Told by a renderer view when its Surface can take video and when it goes. Each screen implements
 * the callbacks it needs.
 */
public interface SurfaceListener {
    void onSurfaceAvailable(Surface surface);

    /** Video runs on the surface just handed over. */
    default void onVideoStarted() {
    }

    default void onSurfaceDestroyed() {
    }
}
