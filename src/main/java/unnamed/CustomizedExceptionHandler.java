/*
 * An uncaught-exception handler that saves the thread name and stack trace to
 * files/<dirName>/<current ms>.txt. It then passes the exception on to whichever default handler
 * existed when it was constructed, so it must be constructed before it is installed as the
 * default.
 */
package unnamed;

import android.content.Context;

import com.velderex.receiver.app.VeldeRexAppImpl;

import java.io.File;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception's trace to a file under the app's files/<dirName>, then hands it
 * to the handler that was the default before this one.
 */
public class CustomizedExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String dirName;
    private final Thread.UncaughtExceptionHandler previous;

    public CustomizedExceptionHandler(String dirName) {
        this.dirName = dirName;
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Any failure while writing is swallowed so the previous handler still runs; without the
        // application instance, nothing is written.
        try {
            Context app = VeldeRexAppImpl.getInstance();
            if (app != null) {
                File dir = new File(app.getFilesDir(), dirName);
                dir.mkdirs();
                // try-with-resources closes and flushes the file before the exception is passed to
                // the previous handler.
                try (PrintWriter out = new PrintWriter(new File(dir, System.currentTimeMillis() + ".txt"))) {
                    out.println("Thread: " + thread.getName());
                    e.printStackTrace(out);
                }
            }
        } catch (Throwable ignored) {
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
