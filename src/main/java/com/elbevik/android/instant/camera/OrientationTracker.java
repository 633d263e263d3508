/*
 * Turns device orientation events into a picture rotation for the controller's camera. Each known
 * angle is snapped to a quarter turn and combined with the sensor's mounting angle and facing. The
 * result goes into controller.rotation and then into the camera parameters. The class reads and
 * writes the controller's cameraId, rotation and camera fields directly.
 */
package com.elbevik.android.instant.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.OrientationEventListener;

final class OrientationTracker extends OrientationEventListener {
    private CameraController controller = null;
    
    OrientationTracker(CameraController cont, Context ctx) {
        super(ctx);
        controller = cont;
    }

    @Override
    public final void onOrientationChanged(int value) {
        if (value != OrientationEventListener.ORIENTATION_UNKNOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Camera.CameraInfo camInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(controller.cameraId, camInfo);
                // This rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives
                // 360, which the modulo below folds back.
                int degrees = (value + 45) / 90 * 90;
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The front sensor is mirrored, so the device angle is subtracted; a sensor at
                    // 270 with the device at 90 gives 180.
                    controller.rotation = (camInfo.orientation - degrees + 360) % 360;
                } else { // back-facing
                    // A sensor at 90 with the device at 90 gives 180.
                    controller.rotation = (camInfo.orientation + degrees) % 360;
                }
            }
            // This runs for every known angle, even below Gingerbread, where the rotation keeps
            // its last value; failures are only printed.
            try {
                Camera.Parameters params = controller.camera.getParameters();
                params.setRotation(controller.rotation);
                controller.camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
