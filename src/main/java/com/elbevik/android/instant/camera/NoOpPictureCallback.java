/*
 * A picture callback that ignores the image data; the controller it is given is never stored.
 */
package com.elbevik.android.instant.camera;

import android.hardware.Camera;

/** NoOp picture callback. */
final class NoOpPictureCallback implements Camera.PictureCallback {
    NoOpPictureCallback(CameraController cont) {
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
    }
}
