/*
 * Drives one back-facing camera through open, preview, flash and capture, and reports every
 * outcome to a single CameraCallback. startPreview opens the camera only when needed, and open
 * applies the stored orientation and preview mode and creates the OrientationTracker. release
 * gives the camera up but keeps the tracker and settings, so the next startPreview reopens with
 * them. A capture clears picturePath, runs takePicture with helper callbacks, and ends in
 * onPictureFileWritten, which restarts the preview, while PictureListener relays the finish to the
 * callback. The getters that touch the camera need it open, as isAvailable reports.
 */
package com.elbevik.android.instant.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.elbevik.android.instant.ElbevikApp;

import java.io.IOException;
import java.util.List;

/**
 * Holds the device's back camera for the camera screen: opens it on startPreview, tells the
 * callback when it is ready or fails, switches the flash, follows the device's orientation and
 * saves a capture to picturePath. One controller lives in ElbevikApp and is reused by every
 * camera screen.
 */
public final class CameraController {

    // The camera screen's side of the controller
    public interface CameraCallback {
        void onCapture();
        void onCameraReady();
        void onCameraLoadFailed();
        void onPreviewFailed();
    }

    // The codes getFlashMode returns
    public static final int FLASH_ON = 100;
    public static final int FLASH_AUTO = 101;
    private static final int FLASH_OFF = 102;

    /**
     * open overwrites this only when a camera faces back, so it stays 0 when none does.
     */
    int cameraId = 0;
    int rotation = 0;
    /**
     * Null while closed; isAvailable, startPreview and release test it to decide whether the
     * camera must be opened or released.
     */
    Camera camera = null;
    /**
     * Created by the first successful open and kept across release, which only disables it;
     * startPreview enables it again.
     */
    OrientationTracker orientationListener = null;
    /**
     * Set to null at the start of each capture, so while a capture runs getPicturePath gives null
     * rather than the previous file.
     */
    String picturePath = null;
    final PictureListener pictureListener = new PictureListener();

    /**
     * May be null: every report checks it first and is dropped when no screen is attached.
     */
    private CameraCallback callback = null;
    private int orientation = 0;
    private int previewMode = 0;

    // Ends a capture by telling the callback, once picturePath is set
    final class PictureListener {
        void onPictureSaved() {
            if (callback != null) {
                callback.onCapture();
            }
        }
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
    }

    /**
     * The clockwise turn of the preview on the screen, applied now and whenever the camera opens.
     */
    public void setOrientation(int degrees) {
        // Stored even while the camera is closed, because open applies it to every newly opened
        // camera.
        orientation = degrees;
        if (camera != null) {
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * Mode 1 shows the preview at the largest size the camera offers; any other mode keeps the
     * camera's default size. It applies from the next opening.
     */
    public void setPreviewMode(int mode) {
        previewMode = mode;
    }

    public boolean isAvailable() {
        return camera != null;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
        camera.setPreviewDisplay(holder);
    }

    /**
     * Opens the camera first if needed, follows the device's orientation again, then starts the
     * preview. A camera that cannot be opened reaches the callback as onCameraLoadFailed, a
     * preview that cannot start as onPreviewFailed.
     */
    public void startPreview() {
        // open reports its own failure to the callback, so this only has to return.
        if (camera == null && !open()) {
            return;
        }
        // Never null here, because open creates the tracker before it returns true.
        orientationListener.enable();
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            handlePreviewError();
        }
    }

    // Failures are ignored, the preview may not be running
    public void stopPreview() {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
            }
        }
    }

    public void handlePreviewError() {
        if (callback != null) {
            callback.onPreviewFailed();
        }
    }

    // Gives the camera back to the system; the next startPreview opens it again
    public void release() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        if (camera != null) {
            // stopPreview swallows its failures, so the release goes on even when no preview is
            // running.
            stopPreview();
            camera.release();
            // Clearing the field makes isAvailable false and lets the next startPreview open the
            // camera again.
            camera = null;
        }
    }

    /**
     * Flash modes "on" and "auto" give 100 and 101, anything else, no flash included, 102.
     */
    public int getFlashMode() {
        // Reads the live parameters, so the camera must be open.
        String mode = camera.getParameters().getFlashMode();
        if (Camera.Parameters.FLASH_MODE_ON.equals(mode)) {
            return FLASH_ON;
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode)) {
            return FLASH_AUTO;
        }
        return FLASH_OFF;
    }

    public boolean isFlashSupported() {
        List<String> modes = camera.getParameters().getSupportedFlashModes();
        // Both on and off are required, because setFlash switches only between those two; a null
        // list means the camera offers no flash modes.
        return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_ON)
                && modes.contains(Camera.Parameters.FLASH_MODE_OFF);
    }

    // Returns whether the camera took the new mode
    public boolean setFlash(boolean on) {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            return true;
        } catch (RuntimeException e) {
            // setParameters throws a RuntimeException on a value the camera refuses, and that is
            // reported as false.
            return false;
        }
    }

    /**
     * Takes a picture; PictureSaver writes it to picturePath and the callback then hears
     * onCapture. A camera that refuses reaches the callback as onPreviewFailed.
     */
    public void manageCapture() {
        picturePath = null;
        try {
            // The third argument is takePicture's JPEG slot, so PictureSaver gets the compressed
            // picture.
            camera.takePicture(new NoOpShutterCallback(this), new NoOpPictureCallback(this), new PictureSaver(this));
        } catch (RuntimeException e) {
            handlePreviewError();
        }
    }

    /**
     * The camera stops its preview to take a picture; it starts again once the file is written,
     * so the screen can take the next one. Orientation tracking stays off until the next
     * startPreview.
     */
    void onPictureFileWritten(String path) {
        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            handlePreviewError();
        }
    }

    /**
     * Opens the first back camera, or camera 0 when none says it faces back, and applies the
     * orientation and preview mode. Returns whether the camera opened; the callback hears either
     * way.
     */
    private boolean open() {
        try {
            // Scans in id order and stops at the first back-facing camera; for example, cameras 0
            // front, 1 back and 2 back give cameraId 1.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    break;
                }
            }
            // Camera.open throws a RuntimeException when opening fails; the catch turns that into
            // a null camera, which is handled below.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            if (callback != null) {
                callback.onCameraLoadFailed();
            }
            return false;
        }
        camera.setDisplayOrientation(orientation);
        // Largest means largest area: with 640x480 and 1280x720 offered, 1280x720 wins (921600
        // pixels against 307200). A tie keeps the earlier size because the test is strict.
        if (previewMode == 1) {
            Camera.Parameters params = camera.getParameters();
            Camera.Size largest = null;
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (largest == null || size.width * size.height > largest.width * largest.height) {
                        largest = size;
                    }
                }
            }
            if (largest != null) {
                params.setPreviewSize(largest.width, largest.height);
                camera.setParameters(params);
            }
        }
        // Built once, with the app instance, and reused by every later opening.
        if (orientationListener == null) {
            orientationListener = new OrientationTracker(this, ElbevikApp.getInstance());
        }
        if (callback != null) {
            // Reported last, after the orientation and preview size are applied, so the screen
            // sees the final parameters.
            callback.onCameraReady();
        }
        return true;
    }
}
