/*
 * Shows video in a SurfaceView that sizes itself to the video's aspect and passes its Surface to
 * one SurfaceListener. The holder's callbacks drive the listener: creation hands over the Surface
 * and reports the video started, and destruction reports it gone. setVideoSize stores the size and
 * requests a layout, whose onMeasure sizes the view through VideoRenderer.fit.
 */
package render;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView renderer: hands its Surface to the listener and keeps the video's aspect.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer, SurfaceHolder.Callback {
    private SurfaceListener listener;
    private int videoWidth, videoHeight, rotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
        // Registering with the holder is what makes surfaceCreated and surfaceDestroyed reach the
        // listener.
        getHolder().addCallback(this);
    }

    public void setSurfaceListener(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVideoSize(int width, int height, int rotation) {
        videoWidth = width;
        videoHeight = height;
        this.rotation = rotation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = VideoRenderer.fit(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec), videoWidth, videoHeight, rotation);
        setMeasuredDimension(size[0], size[1]);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A listener set after the surface was created never hears of that surface, so it must be
        // set before the view is attached.
        if (listener != null) {
            listener.onSurfaceAvailable(holder.getSurface());
            listener.onVideoStarted();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (listener != null) listener.onSurfaceDestroyed();
    }
}
