/*
 * Exercises the releases screen in two modes: as a list of stored releases, and as a form that
 * saves one release and returns it. Every test starts signed in. form() opens the form for a
 * release type in for-result mode, and save() taps save and returns the dialog's message.
 * takePhoto() runs the camera screen, writes a real JPEG in place of its picture and delivers its
 * result, with an optional crop area. sign() draws one fixed stroke on a signature pad. Stored
 * releases are checked through Release.findById, and the tests poll because saving, uploading and
 * list loading complete later.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.camera.ElbevikCameraPreview;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.view.DrawingSignatureView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElbevikReleasesActivityTest
{
    private ElbevikApp app;

    @Before
    public void signIn() throws Exception
    {
        app = ElbevikApp.getInstance();
        // Every test runs with a signed-in member.
        TestSupport.signIn();
    }

    @Test
    public void releaseNotYetUploadedIsUploadedFromItsRow() throws Exception
    {
        Release release = new Release(app);
        release.setType(2);
        release.setTitle("Studio one");
        // saveAsync stores the release later, so the test waits until findById returns it with
        // status 8 before opening the list.
        release.saveAsync();
        TestSupport.await(() -> Release.findById(release.getId()) != null && Release.findById(release.getId()).getStatus() == 8);

        ElbevikReleasesActivity activity = Robolectric.buildActivity(ElbevikReleasesActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.release_list);
        // The list fills later, so the test polls for its single row.
        TestSupport.await(() -> list.getChildCount() == 1);
        assertEquals("Studio one", text(list.getChildAt(0), R.id.release_row_title));
        assertEquals(activity.getString(R.string.release_state_local), text(list.getChildAt(0), R.id.release_row_state));

        list.getChildAt(0).findViewById(R.id.release_row_upload_button).performClick();
        // The child-count check comes first because the row may be rebuilt when its state changes.
        // It ensures getChildAt(0) is present before its state text is read.
        TestSupport.await(() -> list.getChildCount() == 1
                && activity.getString(R.string.release_state_uploaded).equals(text(list.getChildAt(0), R.id.release_row_state)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.release_row_upload_button).getVisibility());
        // After the upload the stored release has an Elbevik id above 0.
        assertTrue(Release.findById(release.getId()).getElbevikId() > 0);
    }

    @Test
    public void adultReleaseRefusesBadFieldsThenIsSavedListedAndReturned() throws Exception
    {
        ElbevikReleasesActivity activity = form(2);
        type(activity, R.id.release_title, "Anna at the beach");
        type(activity, R.id.release_email, "anna@");
        // An email with nothing after the @ is refused with the 2000 message.
        assertEquals(activity.getString(R.string.release_error_2000), save(activity));

        type(activity, R.id.release_email, "anna@example.com");
        type(activity, R.id.release_birthday, "1990-02-03");
        type(activity, R.id.release_country, "Norway");
        type(activity, R.id.release_model_name, "anna  at the beach");
        type(activity, R.id.release_alternate_email, "agent@example.com");
        type(activity, R.id.release_record_date, "2024-05-01");
        // With this model name and the other fields filled, save is refused with the 2010 message.
        // Changing only the model name below clears it.
        assertEquals(activity.getString(R.string.release_error_2010), save(activity));

        type(activity, R.id.release_model_name, "Anna Berg");
        ((Spinner) activity.findViewById(R.id.release_gender)).setSelection(1);
        // With no crop area, the whole picture is kept.
        takePhoto(activity, null);
        sign(activity.findViewById(R.id.release_model_signature));
        sign(activity.findViewById(R.id.release_photographer_signature));
        activity.findViewById(R.id.release_save_button).performClick();

        TestSupport.await(activity::isFinishing);
        // In for-result mode a good save finishes the screen with RESULT_OK. The result carries
        // the release's name and id.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Anna at the beach", result.getStringExtra("release_name"));
        // The id defaults to 0 if the extra is missing, and the wait below then looks up id 0.
        int id = result.getIntExtra("release_id", 0);
        // Status 8 is stored before the EXIF data is written into the document.
        TestSupport.await(() -> Release.findById(id).getStatus() == 8
                && BitmapFactory.decodeFile(Release.findById(id).getImageUri().getPath()) != null);

        // A new list screen loads the saved release. Its adapter is read directly, not through the
        // rows.
        ElbevikReleasesActivity list = Robolectric.buildActivity(ElbevikReleasesActivity.class).setup().get();
        TestSupport.await(() -> list.releaseAdapter.getCount() == 1);
        assertEquals(id, list.releaseAdapter.getItem(0).getId());
    }

    @Test
    public void minorReleaseIsSavedWithAParent() throws Exception
    {
        ElbevikReleasesActivity activity = form(3);
        // With type 3, the parent fields are shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.release_parent_fields).getVisibility());
        type(activity, R.id.release_title, "Ola in the park");
        type(activity, R.id.release_birthday, "2015-06-07");
        type(activity, R.id.release_country, "Norway");
        ((Spinner) activity.findViewById(R.id.release_gender)).setSelection(2);
        type(activity, R.id.release_parent_name, "Kari Nordmann");
        type(activity, R.id.release_parent_email, "kari@example.com");
        takePhoto(activity, null);
        // A stroke that a parent takes over is dropped, and the next one starts on its own
        View pad = activity.findViewById(R.id.release_model_signature);
        // The same time is used as both down time and event time for every event in this stroke.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 260, 180, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 260, 180, 0));
        sign(pad);
        RectF drawn = new RectF();
        ((DrawingSignatureView) pad).getPaths().get(0).computeBounds(drawn, true);
        // Path 0 is the stroke from sign(), which runs from (10,10) through (60,40) to (120,20),
        // so its right edge is 120. The cancelled stroke reached x=260. If it had been kept as
        // path 0, or joined to the next stroke, the right edge would be 260.
        assertEquals(120f, drawn.right, 0f);
        activity.findViewById(R.id.release_save_button).performClick();

        TestSupport.await(activity::isFinishing);
        int id = shadowOf(activity).getResultIntent().getIntExtra("release_id", 0);
        TestSupport.await(() -> Release.findById(id).getStatus() == 8);
        assertEquals("Ola in the park", Release.findById(id).getTitle());
    }

    @Test
    public void eachRefusedFieldShowsItsMessageAndNothingIsSaved() throws Exception
    {
        ElbevikReleasesActivity activity = form(3);
        // Each step below fixes the field behind the previous refusal and shows the next message.
        // This pins down the order in which the form checks its fields.
        assertEquals(activity.getString(R.string.release_error_2002), save(activity));

        type(activity, R.id.release_title, "Ola in the park");
        assertEquals(activity.getString(R.string.release_error_2003), save(activity));

        type(activity, R.id.release_country, "Norway");
        assertEquals(activity.getString(R.string.release_error_2006), save(activity));

        type(activity, R.id.release_email, "ola@example.com");
        type(activity, R.id.release_parent_name, "Kari Nordmann");
        // The parent's email differs from the model's only in letter case and is still refused
        // with 2009, so that comparison ignores case.
        type(activity, R.id.release_parent_email, "OLA@example.com");
        assertEquals(activity.getString(R.string.release_error_2009), save(activity));

        type(activity, R.id.release_parent_email, "kari@example.com");
        type(activity, R.id.release_model_name, "Ola Nordmann");
        type(activity, R.id.release_alternate_email, "agent@example.com");
        assertEquals(activity.getString(R.string.release_error_model_fields), save(activity));

        type(activity, R.id.release_record_date, "2024-05-01");
        // With every text field filled but no photo or signatures, the incomplete message is
        // shown.
        assertEquals(activity.getString(R.string.release_error_incomplete), save(activity));
        assertFalse(activity.isFinishing());
        // Looking up id 1 finds nothing, and the screen is still open.
        assertNull(Release.findById(1));
    }

    @Test
    public void photoIsCutToTheCropAreaScaledToThePicture() throws Exception
    {
        ElbevikReleasesActivity activity = form(2);
        int screen = activity.getResources().getDisplayMetrics().widthPixels;

        // The picture is twice the screen's width, so the area is doubled.
        takePhoto(activity, new Rect(10, 20, 60, 120));
        Bitmap photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.release_photo)).getDrawable()).getBitmap();
        // The area is 50 by 100 on the screen, from 60−10 and 120−20. On a picture twice the
        // screen's width it becomes 100 by 200.
        assertEquals(100, photo.getWidth());
        assertEquals(200, photo.getHeight());

        // An area outside the picture keeps the whole picture.
        takePhoto(activity, new Rect(screen * 3, 0, screen * 4, 50));
        photo = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.release_photo)).getDrawable()).getBitmap();
        assertEquals(screen * 2, photo.getWidth());
    }

    private ElbevikReleasesActivity form(int type)
    {
        Intent intent = new Intent(app, ElbevikReleasesActivity.class);
        intent.putExtra("release_type", type);
        // For-result mode is what makes a good save finish the screen with a result intent, which
        // the tests read.
        intent.putExtra("is_for_result", true);
        return Robolectric.buildActivity(ElbevikReleasesActivity.class, intent).setup().get();
    }

    /**
     * Takes the model's photo on the camera screen in its crop mode. Robolectric's camera saves an
     * empty picture, so a real one, twice the screen's width, is written in its place; area, when
     * given, stands for the crop area that the camera screen returns.
     */
    private static void takePhoto(ElbevikReleasesActivity activity, Rect area) throws Exception
    {
        activity.takePhoto(null);
        // The camera screen is the activity that takePhoto started for a result. It is built from
        // that same intent, so it runs in the mode the releases screen requested.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<ElbevikCameraActivity> screen = Robolectric.buildActivity(ElbevikCameraActivity.class, started.intent).setup();
        ElbevikCameraActivity camera = screen.get();
        // The capture is triggered directly with null, and the camera screen sets its result
        // intent at that point.
        camera.manageCapture(null);
        Intent result = shadowOf(camera).getResultIntent();
        // The camera screen closes, and its surface going away releases the camera.
        ((ElbevikCameraPreview) camera.findViewById(R.id.elbevik_camera_preview)).surfaceDestroyed(null);
        // The camera screen is taken through pause, stop and destroy in lifecycle order before its
        // result is delivered.
        screen.pause().stop().destroy();
        if (area != null)
        {
            // crop_area is added to the camera's own result intent, as if the camera screen had
            // returned it.
            result.putExtra("crop_area", area);
        }

        int width = activity.getResources().getDisplayMetrics().widthPixels * 2;
        // The JPEG is twice the screen's width and one and a half times that in height. For a
        // 320-pixel screen this is 640 by 960. renameTo returns false if the move fails, and the
        // assert catches that.
        assertTrue(TestSupport.jpeg(width, width * 3 / 2).renameTo(new File(ElbevikApp.getInstance().getCameraHelper().getPicturePath())));
        // The camera's result code and intent are delivered to the releases screen as if the
        // camera screen had just returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(camera).getResultCode(), result);
    }

    private static void sign(View pad)
    {
        long now = SystemClock.uptimeMillis();
        // One stroke goes down at (10,10), moves to (60,40) and lifts at (120,20). Its bounds span
        // x from 10 to 120.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 120, 20, 0));
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Taps save and gives the message of the dialog that it shows.
     */
    private static String save(ElbevikReleasesActivity activity)
    {
        activity.findViewById(R.id.release_save_button).performClick();
        // A single idle runs the work posted by the tap, which is enough for the refusal dialog to
        // be shown.
        shadowOf(Looper.getMainLooper()).idle();
        // The message is read from the latest dialog. If a save shows no new dialog, this returns
        // the previous message.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
