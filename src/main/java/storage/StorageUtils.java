/*
 * Resolves the Cast receiver's private directory; Context.getDir creates it when it is missing.
 */
package storage;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    /** The app's private working directory of the Cast receiver. */
    public static File getCastDir(Context context) {
        return context.getDir("cast", Context.MODE_PRIVATE);
    }
}
