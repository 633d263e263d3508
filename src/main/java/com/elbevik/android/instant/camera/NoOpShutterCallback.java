/*
 * A shutter callback that does nothing; the controller it is given is never stored.
 */
package com.elbevik.android.instant.camera;

import android.hardware.Camera;

/** NoOp shutter callback event. */
final class NoOpShutterCallback implements Camera.ShutterCallback {
    NoOpShutterCallback(CameraController cont) {
    }

    @Override
    public final void onShutter() {
    }
}
