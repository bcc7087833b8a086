/*
 * Forwards DIAL requests for the YouTube app to YouTubeDialActivity. A start passes the payload
 * and additional-data URL to its launch method, a stop closes it, and the running query returns
 * its state.
 */
package app.meltavo;

import android.content.Context;
import android.util.Log;

import com.velderex.receiver.app.YouTubeDialActivity;

import dial.DialServer;

public class DialInvokeHandler implements DialServer.DialListener {

    /**
     * The context is not stored; every callback goes to static methods of the activity.
     */
    public DialInvokeHandler(Context context) {
    }

    @Override
    public void onDialYouTubeStart(String payload, String additionalDataUrl) {
        Log.d("OpenDialServerInvokeHandler", "onDialYouTubeStart(" + payload + "," + additionalDataUrl + ")");
        YouTubeDialActivity.launch(payload, additionalDataUrl);
    }

    @Override
    public void onDialYouTubeStop() {
        Log.d("OpenDialServerInvokeHandler", "onDialYouTubeStop()");
        YouTubeDialActivity.close();
    }

    @Override
    public boolean isDialYouTubeRunning() {
        Log.d("OpenDialServerInvokeHandler", "onDialTubeIsRunning()");
        return YouTubeDialActivity.isRunning();
    }
}
