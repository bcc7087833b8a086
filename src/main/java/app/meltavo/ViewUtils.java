/*
 * Stateless helpers: a TV check from the UI mode, toggling a fixed set of system-UI flags, running
 * AsyncTasks on the shared thread pool, calling optional setters by reflection, and size checks
 * against the display and a 1920-pixel decoder limit.
 */
package app.meltavo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import java.lang.reflect.Method;

import logging.Logger;

/**
 * Static helpers for views, the system UI, the screen and background tasks.
 */
public final class ViewUtils {

    /** Debug override: start the TV UI on any device. */
    public static boolean forceTv = false;

    /** Whether the system-UI visibility API is there. */
    public static final boolean supportsSystemUi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    /**
     * The layout flags keep the content laid out as if the bars were hidden, so showing them again
     * does not resize the view.
     */
    private static final int HIDDEN_UI_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    private ViewUtils() {
    }

    public static boolean isTelevision(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Shows the status and navigation bars over the view, or hides them. The hiding is not sticky,
     * so that the visibility listeners see the navigation bar come back on user input.
     */
    public static void setSystemUiVisible(View view, boolean visible) {
        if (!supportsSystemUi || view == null) return;
        int flags = view.getSystemUiVisibility();
        // Only the bits in HIDDEN_UI_FLAGS change; other flags already set on the view are kept.
        view.setSystemUiVisibility(visible ? flags & ~HIDDEN_UI_FLAGS : flags | HIDDEN_UI_FLAGS);
    }

    @SafeVarargs
    public static <P> void executeTask(AsyncTask<P, ?, ?> task, P... params) {
        // The thread pool lets tasks run in parallel instead of one after another on the default
        // serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** Calls a one-argument method by name; a method that this platform lacks is skipped. */
    public static void invokeSetter(Object target, String methodName, Object arg) {
        for (Method method : target.getClass().getMethods()) {
            // The first public method with this name and one parameter, inherited ones included,
            // is called, and the search stops there even if the call fails; with no match nothing
            // happens.
            if (method.getName().equals(methodName) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(target, arg);
                } catch (Exception e) {
                    Logger.warn("ViewUtils", methodName + " failed", e);
                }
                return;
            }
        }
    }

    /** Fills out with the width and height of the display. */
    public static void getScreenSize(int[] out) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        out[0] = metrics.widthPixels;
        out[1] = metrics.heightPixels;
    }

    /** Whether a rotated frame of this size still fits the decoder, whose limit is 1920 a side. */
    public static boolean isRotationSupported(int width, int height) {
        return Math.max(width, height) <= 1920;
    }

    public static boolean is4kResolution(int width, int height) {
        // The product is computed in long so large sizes cannot overflow int. Example: 1920 by
        // 1080 is not above the limit, 2560 by 1440 is.
        return (long) width * height > 1920L * 1080L;
    }

    /** 4K video is allowed on a display that shows it. */
    public static boolean is4kAllowed() {
        int[] size = new int[2];
        getScreenSize(size);
        // Either orientation counts, since only the larger side is compared.
        return Math.max(size[0], size[1]) >= 3840;
    }
}
