/*
 * A SurfaceView that shows the preview of a CameraController. setCamera stores the controller,
 * registers this view for its own surface events and sizes the surface from the preview size.
 * surfaceChanged then stops, rebinds and restarts the preview, and surfaceDestroyed releases the
 * camera. setCamera must run before those two callbacks, since both use the controller.
 */
package com.elbevik.android.instant.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ElbevikCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private CameraController camera;
    
    public ElbevikCameraPreview(Context ctx)
    {
        this(ctx, null);
    }

    public ElbevikCameraPreview(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setCamera(CameraController cam) {
        camera = cam;
        SurfaceHolder sHolder    = getHolder();
        // The preview size is read before the holder check, so cam must be non-null even when
        // there is no holder.
        Camera.Size   previewSize = camera.getParameters().getPreviewSize();
        if (sHolder != null) {
            sHolder.addCallback(this);
            // preview is shown in portrait, so width and height are swapped
            if (previewSize != null) {
                // For example, a 640x480 preview gives a 480x640 surface.
                sHolder.setFixedSize(previewSize.height, previewSize.width);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) { return; }
        try {
            // Any exception here is swallowed so that the rebind below still runs.
            camera.stopPreview();
        } catch (Exception e){}
        try {
            camera.setPreviewDisplay(holder);
            // This replaces the swapped size set in setCamera with the size this change reports.
            holder.setFixedSize(width, height);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure to bind or start goes to the controller instead of being thrown.
            camera.handlePreviewError();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.release();
    }
}
