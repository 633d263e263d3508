/*
 * Writes the image bytes from the camera to a new temporary file and then tells the controller.
 * Orientation tracking is turned off first, so the rotation stops changing. The stream is closed
 * even when a write fails.
 */
package com.elbevik.android.instant.camera;

import android.hardware.Camera;

import com.elbevik.android.instant.upload.ContentItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves picture on disk. */
final class PictureSaver implements Camera.PictureCallback {
    private CameraController controller = null;
    
    PictureSaver(CameraController cont) {
        controller = cont;
    }
    
    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        controller.orientationListener.disable();
        String path = ContentItem.newTempPath();
        try {
            File file = new File(path);
            final FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            // These run only after the file is closed; on an I/O error none of them runs and the
            // exception is only printed.
            controller.onPictureFileWritten(path);
            controller.picturePath = path;
            controller.pictureListener.onPictureSaved();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
