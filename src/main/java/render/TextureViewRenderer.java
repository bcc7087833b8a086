/*
 * Shows video in a TextureView sized to the video's aspect, wrapping its SurfaceTexture in a
 * Surface for one SurfaceListener. Availability creates the Surface and hands it over; destruction
 * tells the listener and then releases it. setVideoSize stores the size and requests a layout, and
 * onMeasure sizes the view through VideoRenderer.fit.
 */
package render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView renderer: hands a Surface over its SurfaceTexture to the listener and keeps the
 * video's aspect.
 */
public class TextureViewRenderer extends TextureView implements VideoRenderer, TextureView.SurfaceTextureListener {
    private SurfaceListener listener;
    private Surface surface;
    private int videoWidth, videoHeight, rotation;

    public TextureViewRenderer(Context context) {
        super(context);
        setSurfaceTextureListener(this);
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
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // This view owns the Surface: it lives from availability until destruction, where it is
        // released.
        surface = new Surface(texture);
        if (listener != null) {
            listener.onSurfaceAvailable(surface);
            listener.onVideoStarted();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The listener is told before the release, while the Surface is still valid, so it can
        // stop drawing into it.
        if (listener != null) listener.onSurfaceDestroyed();
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself; nothing here
        // touches it afterwards.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
