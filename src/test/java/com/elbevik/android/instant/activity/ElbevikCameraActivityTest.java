/*
 * Opens the camera screen in mode 0 and checks that the preview and crop area are visible. It then
 * cycles the flash action on a shadowed camera whose parameters are made to support flash on and
 * off, and finally checks that the capture button starts ElbevikImageActivity with the picture's
 * Uri and the is_taken extra. The CameraController comes from the app instance, so the test reads
 * the same camera state that the activity changes.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.camera.CameraController;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ElbevikCameraActivityTest
{
    @Test
    public void previewFlashAndCaptureOpenTheWizardWithThePicture()
    {
        Intent intent = new Intent(ElbevikApp.getInstance(), ElbevikCameraActivity.class);
        intent.putExtra("camera_activity_mode", 0);
        ElbevikCameraActivity activity = Robolectric.buildActivity(ElbevikCameraActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_area).getVisibility());

        // A camera with its flash off: the action switches it on, then off.
        CameraController camera = ElbevikApp.getInstance().getCameraHelper();
        Camera.Parameters parameters = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes("on", "off");
        // Starting from off fixes the sequence: the test expects getFlashMode to give 100 after
        // the first click and 102 after the second.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        shadowOf(activity).clickMenuItem(R.id.action_flash);
        assertEquals(100, camera.getFlashMode());
        shadowOf(activity).clickMenuItem(R.id.action_flash);
        assertEquals(102, camera.getFlashMode());

        activity.findViewById(R.id.camera_button_capture).performClick();
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(ElbevikImageActivity.class.getName(), wizard.getComponent().getClassName());
        Uri picture = wizard.getParcelableExtra("photo_uri");
        // Comparing the path with the controller's picture path, and then checking that the file
        // exists, shows that capture wrote the file before starting the wizard.
        assertEquals(camera.getPicturePath(), picture.getPath());
        assertTrue(new File(picture.getPath()).exists());
        assertTrue(wizard.hasExtra("is_taken"));
    }
}
