/*
 * Exercises the gallery list inside MainActivity, using local ContentItem rows and media held by
 * ApiServer. Items are saved through item before the activity is built. Each row's view id is its
 * item's content id, so row, text and delete find views by item rather than by position. The first
 * test takes one draft, one finished item and one empty file through opening, deletion, a progress
 * broadcast and uploads. The second puts media on ApiServer through TestSupport.api and checks
 * that a reload fills both the list and the contents table.
 */
package com.elbevik.android.instant.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.activity.ElbevikImageActivity;
import com.elbevik.android.instant.activity.MainActivity;
import com.elbevik.android.instant.activity.PhotoPreviewActivity;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.stub.ApiServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryPageFragmentTest {

    /**
     * Set before each test; it is used for the cache directory, for local broadcasts and for
     * constructing ContentItems.
     */
    private ElbevikApp app;

    @Before
    public void signIn() throws Exception {
        app = ElbevikApp.getInstance();
        // Signing in before each test makes MainActivity show the gallery instead of redirecting
        // to sign-in.
        TestSupport.signIn();
    }

    @Test
    public void myPhotosAreListedDeletedAfterConfirmationOpenedAndShowTheirUpload() throws Exception {
        // The internal statuses 6 and 3 give different rows: the assertions below show the step-3
        // item as pending with a finish button, and the step-6 item with an upload button.
        ContentItem ready = item("Harbour at dawn", 6, TestSupport.jpeg(40, 30));
        ContentItem draft = item("Street market", 3, TestSupport.jpeg(40, 30));
        // This item is a zero-length temp file saved at step 6 like the ready one; its upload is
        // the one expected to fail further down.
        ContentItem empty = item("Nothing inside", 6, File.createTempFile("empty", ".jpg", app.getCacheDir()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills asynchronously, so both titles are awaited before any row lookup; text
        // returns null while a row is still missing.
        TestSupport.await(() -> "Street market".equals(text(main, draft, R.id.gallery_row_title))
                && "Harbour at dawn".equals(text(main, ready, R.id.gallery_row_title)));
        assertEquals(main.getString(R.string.image_status_pending), text(main, draft, R.id.gallery_photo_status));
        assertEquals(main.getString(R.string.gallery_finish), text(main, draft, R.id.gallery_row_finish_button));
        assertEquals(main.getString(R.string.gallery_upload), text(main, ready, R.id.gallery_row_finish_button));

        // An unfinished item opens in the wizard, a finished one in the review before its upload.
        row(main, draft).findViewById(R.id.gallery_row_finish_button).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(ElbevikImageActivity.class.getName(), edit.getComponent().getClassName());
        // The wizard receives the item's content id as an int extra named photo_id.
        assertEquals(draft.getContentId(), edit.getIntExtra("photo_id", 0));
        row(main, ready).findViewById(R.id.gallery_row_finish_button).performClick();
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), review.getComponent().getClassName());
        // The extra is read with a default of false, so true proves that the flag was actually put
        // on the intent.
        assertTrue(review.getBooleanExtra("reviewBeforeUpload", false));

        // Delete asks first; cancel keeps the item.
        delete(main, draft, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling leaves the database row in place, so findById still returns the item.
        assertNotNull(ContentItem.findById((int) draft.getContentId()));
        delete(main, draft, DialogInterface.BUTTON_POSITIVE);
        // After confirmation the row leaves the list asynchronously, and the item's database row
        // is gone as well.
        TestSupport.await(() -> row(main, draft) == null);
        assertNull(ContentItem.findById((int) draft.getContentId()));

        // A local broadcast named upload-progress, with imageId and progress extras, drives the
        // row's bar. Idling the main looper delivers it before the checks.
        Intent progress = new Intent("upload-progress");
        progress.putExtra("imageId", ready.getContentId());
        progress.putExtra("progress", 500);
        LocalBroadcastManager.getInstance(app).sendBroadcast(progress);
        shadowOf(Looper.getMainLooper()).idle();
        ProgressBar bar = (ProgressBar) row(main, ready).findViewById(R.id.gallery_row_progress_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The value 500 reads back unchanged, and ProgressBar clamps progress to its max, so the
        // bar's max is at least 500.
        assertEquals(500, bar.getProgress());
        assertEquals(main.getString(R.string.image_uploading_string), text(main, ready, R.id.gallery_photo_status));
        // While the item is uploading its delete button is INVISIBLE rather than GONE, so it keeps
        // its space in the row.
        assertEquals(View.INVISIBLE, row(main, ready).findViewById(R.id.gallery_row_delete_button).getVisibility());

        // The ready item's upload goes to ApiServer. Afterwards the row shows the moderation
        // status and its finish button is GONE.
        ready.startUpload();
        TestSupport.await(() -> row(main, ready) != null
                && main.getString(R.string.image_status_moderation).equals(text(main, ready, R.id.gallery_photo_status))
                && row(main, ready).findViewById(R.id.gallery_row_finish_button).getVisibility() == View.GONE);

        // The stand-in refuses an empty file: the row gets its buttons back, and a dialog tells.
        empty.startUpload();
        // The dialog's message is read through its shadow and compared with
        // image_upload_failure_text.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && main.getString(R.string.image_upload_failure_text)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // After the failure the finish button is visible again and the progress bar is GONE.
        assertEquals(View.VISIBLE, row(main, empty).findViewById(R.id.gallery_row_finish_button).getVisibility());
        assertEquals(View.GONE, row(main, empty).findViewById(R.id.gallery_row_progress_bar).getVisibility());
    }

    @Test
    public void reloadBringsTheMembersMediaFromTheServer() throws Exception {
        // Each media is created on ApiServer for the signed-in login in two calls: first a file
        // under media, which returns the new content id, then media/info naming that id.
        String login = TestSupport.login();
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(40, 30).toPath());
        String first = TestSupport.api("media", login, photo);
        TestSupport.api("media/info", login, null, "content_id", first, "indexation_data[given_name]", "Old pier");
        String second = TestSupport.api("media", login, photo);
        // Repeating the indexation_data[keyword_originals][] key sends both keywords as one array.
        TestSupport.api("media/info", login, null, "content_id", second, "indexation_data[given_name]", "New pier",
                "indexation_data[keyword_originals][]", "pier", "indexation_data[keyword_originals][]", "wood");
        // Only the second media is moved to state 4; the first keeps whatever state it got on
        // creation.
        ApiServer.setMediaState(Long.parseLong(second), 4);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.gallery_reload_button).performClick();
        // The reload must both write two rows to the contents table and show two list children
        // before the checks run.
        TestSupport.await(() -> "2".equals(TestSupport.query("SELECT count(*) FROM contents")) && list(main).getChildCount() == 2);
        // The states in order: in moderation, then accepted.
        assertEquals("Old pier", ((TextView) list(main).getChildAt(0).findViewById(R.id.gallery_row_title)).getText().toString());
        assertEquals(main.getString(R.string.image_status_accepted),
                ((TextView) list(main).getChildAt(1).findViewById(R.id.gallery_photo_status)).getText().toString());
        // The accepted row has no delete button at all: it is GONE, not merely invisible.
        assertEquals(View.GONE, list(main).getChildAt(1).findViewById(R.id.gallery_row_delete_button).getVisibility());

        // Its preview fetches the media data again and still lists each keyword once.
        list(main).getChildAt(1).findViewById(R.id.gallery_row_thumbnail).performClick();
        // Robolectric does not launch the started activity itself, so the preview is built from
        // the intent that the thumbnail click queued.
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The creator's name comes only with that data.
        TestSupport.await(() -> !preview.getString(R.string.instant_collection_creator_name, "")
                .equals(((TextView) preview.findViewById(R.id.photo_preview_subtitle)).getText().toString()));
        android.widget.ListView info = (android.widget.ListView) preview.findViewById(R.id.photo_preview_list_view);
        TestSupport.await(() -> info.getChildCount() > 0);
        // The keywords pier and wood appear once each, joined by a comma and a space, in the first
        // info row.
        assertEquals("pier, wood", ((TextView) info.getChildAt(0).findViewById(R.id.picture_info_text)).getText().toString());
    }

    /**
     * Saves a ContentItem for the file with the given title and internal status, so it exists
     * before MainActivity loads the list.
     */
    private ContentItem item(String title, int step, File file) {
        ContentItem item = new ContentItem(app, Uri.fromFile(file));
        item.setTitle(title);
        item.setInternalStatus(step);
        item.save();
        return item;
    }

    /**
     * Opens the row's delete confirmation, waits for a showing dialog and presses the given
     * button. Idling then runs the click's posted work before the caller checks the outcome.
     */
    private static void delete(MainActivity main, ContentItem item, int button) {
        row(main, item).findViewById(R.id.gallery_row_delete_button).performClick();
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.widget.ListView list(MainActivity main) {
        return (android.widget.ListView) main.findViewById(R.id.gallery_list);
    }

    // The row of the item, whose view id is the item's content id
    private static View row(MainActivity main, ContentItem item) {
        // The long content id is narrowed to int to serve as the view id.
        return list(main).findViewById((int) item.getContentId());
    }

    private static String text(MainActivity main, ContentItem item, int id) {
        View row = row(main, item);
        // Returns null when the row is not yet shown or no longer shown, which the await
        // conditions rely on.
        return (row == null) ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
