/*
 * Robolectric tests of ElbevikImageActivity, the photo wizard, each run with a freshly signed-in
 * member from TestSupport. The photo helper stores a photo in the app's database at a chosen
 * internal status, so a test can open the wizard at that step by photo_id, or pass a picture by
 * photo_uri or through a share intent. Other helpers drive the screen the way a user would: tap
 * sends a down and an up touch to the photo layout, and keyword adds and fills a box. answer,
 * validate and dialogMessage idle the main looper before reading dialogs, menus and started
 * activities. Work done off the main thread, such as saving releases and uploading, is waited for
 * with TestSupport.await.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElbevikImageActivityTest
{
    private ElbevikApp app;
    private MemberSession session;

    @Before
    public void signIn() throws Exception
    {
        app = ElbevikApp.getInstance();
        // Signing in first matters because releases and uploads are made for the signed-in member.
        session = TestSupport.signIn();
    }

    @Test
    public void imageUnderFourMegapixelsGetsTheExplanation() throws Exception
    {
        // 2000 by 1500 is 3 megapixels, below the four-megapixel floor, so the explanation is
        // formatted with 3 and 4.
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_uri", jpeg(2000, 1500)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.image_error_too_small), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.image_error_too_small_explanation, 3f, 4f), shadowOf(dialog).getMessage());
        // The pick menu stays hidden, so a picture that is too small cannot move on in the wizard.
        assertEquals(View.GONE, activity.findViewById(R.id.photo_pick_menu).getVisibility());
    }

    @Test
    public void sharedImageIsCopiedThenItsPeopleGetReleases() throws Exception
    {
        Release anna = release("Anna");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, jpeg(2400, 1800));
        // Shows that the manifest routes a shared JPEG to this activity before the test opens it
        // directly.
        assertEquals(ElbevikImageActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        ElbevikImageActivity activity = open(share);

        ((ViewGroup) activity.findViewById(R.id.photo_pick_menu)).getChildAt(0).performClick();
        TestSupport.await(() -> activity.findViewById(R.id.photo_releases_check_menu).getVisibility() == View.VISIBLE);
        // After the pick, the photo's Uri differs from the shared one because the picture was
        // copied, and the copy must exist on disk.
        assertNotEquals(share.getParcelableExtra(Intent.EXTRA_STREAM).toString(), activity.photo.getUri().toString());
        assertTrue(new File(activity.photo.getUri().getPath()).exists());

        // A frame on a person, the release picked from the list.
        // Next is offered only once a frame holds a release.
        activity.findViewById(R.id.button_has_people).performClick();
        tap(activity, 100, 100);
        assertFalse(validate(activity).isVisible());
        ListView releases = releaseList(activity);
        // A count of 2 is the one saved release plus the list's last row, which the profile test
        // uses as the entry for a new release.
        TestSupport.await(() -> releases.getCount() == 2);
        // Position 0 is the saved release, not the new-release row.
        releases.performItemClick(null, 0, 0);
        assertTrue(validate(activity).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.photo_release_selection_menu).getVisibility());

        // The same release on a second person is refused, and that frame goes.
        tap(activity, 200, 200);
        releases.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.image_release_error_duplicate), dialogMessage());

        // Next with a new frame still waiting for its release keeps the named ones.
        tap(activity, 300, 300);
        // The frame at 300,300 has no release yet when validate is clicked.
        shadowOf(activity).clickMenuItem(R.id.action_validate_image);
        assertEquals(activity.getString(R.string.image_keywording_title), activity.getSupportActionBar().getTitle());
        // Reloading by content id reads what was stored rather than the in-memory photo.
        ContentItem saved = new ContentItem(app, activity.photo.getContentId());
        assertEquals(1, saved.getReleases().size());
        assertEquals(anna.getId(), saved.getReleases().get(0).getId());
    }

    @Test
    public void releaseListUploadsADeviceReleaseAndPullsTheServerOnesWithTheirImage() throws Exception
    {
        Release anna = release("Anna");
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_id", (int) photo(3).getContentId()));
        tap(activity, 100, 100);
        ListView releases = releaseList(activity);
        // Waiting for two laid-out children, rather than two items, ensures getChildAt(0) exists
        // below.
        TestSupport.await(() -> releases.getChildCount() == 2);

        releases.getChildAt(0).findViewById(R.id.release_upload).performClick();
        // Waits for both the stored status 11 and the row's upload button going away, so the
        // upload has ended on disk and on screen.
        TestSupport.await(() -> Release.findById(anna.getId()).getStatus() == 11
                && releases.getChildAt(0).findViewById(R.id.release_upload).getVisibility() == View.GONE);

        // Gone from the device, the release comes back from the server with a pull, and so does
        // its image.
        app.getDatabaseHelper().getWritableDatabase().delete("releases", null, null);
        // There is no public trigger for a pull, so reflection reads SwipeRefreshLayout's private
        // mListener and calls onRefresh as a swipe would; this depends on that field's name in the
        // support library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        // A different object at position 0 shows that the list was rebuilt from the pull rather
        // than still holding the deleted release.
        TestSupport.await(() -> releases.getCount() == 2 && releases.getItemAtPosition(0) != anna);
        Release pulled = (Release) releases.getItemAtPosition(0);
        // The release image arrives after the row does, so its file is awaited separately.
        TestSupport.await(() -> new File(pulled.getImageUri().getPath()).exists());
        assertEquals("Anna", pulled.getTitle());
    }

    @Test
    public void noPeopleGoesToKeywordingWithoutReleases() throws Exception
    {
        ContentItem photo = photo(2);
        // The release is stored on the photo with position 10,10 before the screen opens, so the
        // no-people choice has something to clear.
        photo.addRelease(release("Anna").getId(), 10, 10);
        photo.saveReleases();
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_id", (int) photo.getContentId()));

        activity.findViewById(R.id.button_has_no_people).performClick();
        // The no-people choice moves the photo to internal status 4 and shows the title step.
        assertEquals(4, activity.photo.getInternalStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_title_layout).getVisibility());
        assertEquals(0, activity.photo.getReleases().size());
    }

    @Test
    public void newReleaseNeedsACompleteProfileThenFillsTheFrame() throws Exception
    {
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_id", (int) photo(3).getContentId()));
        tap(activity, 100, 100);
        ListView releases = releaseList(activity);

        // The menu's button and the list's last row both offer the profile first.
        activity.findViewById(R.id.release_new_button).performClick();
        // The positive button of the profile-completion dialog opens the profile screen; answer
        // returns the class of the activity that was started.
        assertEquals(ElbevikProfileActivity.class.getName(), answer(activity, R.string.release_error_profile_completion, DialogInterface.BUTTON_POSITIVE));
        releases.performItemClick(null, releases.getCount() - 1, 0);
        assertEquals(ElbevikProfileActivity.class.getName(), answer(activity, R.string.release_error_profile_completion, DialogInterface.BUTTON_POSITIVE));

        // With it complete, the list's row asks for the type; minor is the neutral button.
        TestSupport.completeProfile(session);
        releases.performItemClick(null, releases.getCount() - 1, 0);
        assertEquals(ElbevikReleasesActivity.class.getName(), answer(activity, R.string.release_type_question, DialogInterface.BUTTON_NEUTRAL));

        // The menu's way fills the frame with the release that the releases screen returns.
        activity.findViewById(R.id.release_new_button).performClick();
        // The adult choice starts the releases screen for a result, with release_type 2 and
        // is_for_result set.
        activity.findViewById(R.id.create_adult_release).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ElbevikReleasesActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.intent.getIntExtra("release_type", 0));
        assertTrue(started.intent.getBooleanExtra("is_for_result", false));

        Release created = release("Bob");
        Intent result = new Intent().putExtra("release_id", created.getId()).putExtra("release_name", "Bob");
        // receiveResult hands the result to the activity as if the releases screen had finished
        // with it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // Validating stores the frames on the photo, so get(0) reads the id that came back in the
        // result.
        shadowOf(activity).clickMenuItem(R.id.action_validate_image);
        assertEquals(created.getId(), activity.photo.getReleases().get(0).getId());
    }

    @Test
    public void aReturnToThePhotoKeepsOneBoxForEachRelease() throws Exception
    {
        ContentItem photo = photo(3);
        photo.addRelease(release("Anna").getId(), 10, 10);
        photo.saveReleases();
        // The controller is kept so that the lifecycle can be driven after setup.
        ActivityController<ElbevikImageActivity> screen = Robolectric.buildActivity(ElbevikImageActivity.class,
                new Intent().putExtra("photo_id", (int) photo.getContentId())).setup();
        ViewGroup display = (ViewGroup) screen.get().findViewById(R.id.photo_display_layout);
        // The child count includes the release box drawn for the stored release.
        int views = display.getChildCount();
        // Stopping and restarting runs onRestart, onStart and onResume again; an unchanged count
        // shows the box was not added a second time.
        screen.pause().stop().restart().start().resume();
        assertEquals(views, display.getChildCount());
    }

    @Test
    public void keywordingTakesTitleFourKeywordsAndTheLanguage() throws Exception
    {
        ContentItem photo = photo(4);
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_id", (int) photo.getContentId()));
        ((EditText) activity.findViewById(R.id.photo_title_input)).setText("Harbour at dawn");
        // Each call adds one keyword box at its own spot and ends the edit with the keyboard's
        // done action.
        keyword(activity, 60, 60, "boat");
        keyword(activity, 220, 60, "sea");
        keyword(activity, 60, 180, "sky");
        keyword(activity, 220, 180, "boat");
        // The fourth word repeats the first, so the duplicate dialog appears.
        assertEquals(activity.getString(R.string.image_keywording_error_duplicate), dialogMessage());
        // Neither "boat" counts: two of the four marks stay off.
        ViewGroup marks = (ViewGroup) activity.findViewById(R.id.keywords_progress_bar);
        // Marks are zero-based: mark 1 is on and mark 2 is off, so exactly two words count.
        assertTrue(marks.getChildAt(1).isEnabled());
        assertFalse(marks.getChildAt(2).isEnabled());

        // The dialog's button goes back to the duplicate, which becomes another word.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the focus change that the button's click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // pendingBox is the activity's field for the box awaiting a fix; findFocus returns the
        // focused EditText inside it.
        EditText duplicate = (EditText) activity.pendingBox.findFocus();
        duplicate.setText("harbour");
        duplicate.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // German, the language of id 3
        ((Spinner) activity.findViewById(R.id.photo_keywording_language_spinner)).setSelection(2);
        // Idling lets the spinner's selection reach the activity before validate reads the
        // language.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_validate_image);

        ContentItem saved = new ContentItem(app, photo.getContentId());
        // Saving moves the photo to status 5 and keeps the keywords in entry order, with the
        // corrected word in the duplicate's fourth place.
        assertEquals(5, saved.getInternalStatus());
        assertEquals("Harbour at dawn", saved.getTitle());
        assertEquals("boat, sea, sky, harbour", saved.keywordsText());
        assertEquals(3, saved.getLanguageId());
        // The chosen language is stored on the session as well as on the photo.
        assertEquals(3, session.getKeywordLanguage());
    }

    @Test
    public void categoryLeadsToTheReviewWhoseUploadNowStartsTheUpload() throws Exception
    {
        // The profile is completed here so that upload now proceeds; the next test leaves it
        // incomplete.
        TestSupport.completeProfile(session);
        ContentItem photo = photo(5);
        for (String word : new String[] {"boat", "sea", "sky", "harbour"})
        {
            photo.addKeyword(0, 0, word);
        }
        photo.addRelease(release("Anna").getId(), 10, 10);
        // Keywords are stored by save and releases by saveReleases, so both calls are needed.
        photo.save();
        photo.saveReleases();
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_id", (int) photo.getContentId()));
        activity.findViewById(R.id.category_food).performClick();
        // Picking a category finishes the wizard and starts the review screen.
        assertTrue(activity.isFinishing());
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertTrue(review.getBooleanExtra("reviewBeforeUpload", false));
        // The picked category is stored on the photo as 7000000.
        assertEquals(7000000, new ContentItem(app, photo.getContentId()).getCategoryId());

        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, review).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView info = (ListView) preview.findViewById(R.id.photo_preview_list_view);
        // The expected rows in order are the title, the joined keywords, the category name, each
        // release name after "- ", and the warning.
        String[] texts = {"Harbour", "boat, sea, sky, harbour", preview.getString(R.string.category_food), "- Anna",
                preview.getString(R.string.photo_preview_warning)};
        assertEquals(texts.length, info.getCount());
        for (int i = 0; i < texts.length; i++)
        {
            assertEquals(texts[i], ((PhotoPreviewActivity.InfoItem) info.getItemAtPosition(i)).text);
        }
        // Child 4 is the warning row; clicking it shows the terms.
        info.getChildAt(4).performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.photo_preview_terms_scroll_view).getVisibility());

        preview.findViewById(R.id.upload_now_button).performClick();
        // The Elbevik id becomes nonzero only once the upload has an answer, so this wait is the
        // proof that the upload ran.
        TestSupport.await(() -> new ContentItem(app, photo.getContentId()).getElbevikId() != 0);
    }

    @Test
    public void reviewWithIncompleteProfileOffersTheProfileAndUploadLaterKeepsThePhoto() throws Exception
    {
        ContentItem photo = photo(6);
        // Unlike photo_id in the wizard, image_id is passed without the int cast.
        Intent review = new Intent().putExtra("image_id", photo.getContentId()).putExtra("reviewBeforeUpload", true);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, review).setup().get();
        preview.findViewById(R.id.upload_now_button).performClick();
        // The profile was never completed in this test, so upload now shows the profile dialog and
        // the screen stays open.
        assertEquals(preview.getString(R.string.image_error_profile_completion), dialogMessage());
        assertFalse(preview.isFinishing());

        preview.findViewById(R.id.upload_later_button).performClick();
        assertTrue(preview.isFinishing());
        ContentItem kept = new ContentItem(app, photo.getContentId());
        // Upload later leaves the photo at status 6 with no Elbevik id.
        assertEquals(6, kept.getInternalStatus());
        assertEquals(0, kept.getElbevikId());
    }

    @Test
    public void unreadablePictureShowsTheErrorThatClosesTheScreen() throws Exception
    {
        // createTempFile leaves the file empty, so loading the picture fails.
        File empty = File.createTempFile("capture", ".jpg", app.getCacheDir());
        ElbevikImageActivity activity = open(new Intent().putExtra("photo_uri", Uri.fromFile(empty)).putExtra("is_taken", true));
        assertEquals(activity.getString(R.string.image_loading_failed), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // With no photo at all, a tap does nothing, and up or back closes the screen.
        ElbevikImageActivity none = open(new Intent());
        // The dialog read here is the newest one, which belongs to none; activity only supplies
        // the string.
        assertEquals(activity.getString(R.string.image_loading_failed), dialogMessage());
        tap(none, 100, 100);
        shadowOf(none).clickMenuItem(android.R.id.home);
        // Both up and back run on the same screen; the check only shows that the screen ends
        // finishing.
        none.onBackPressed();
        assertTrue(none.isFinishing());
    }

    private static Uri jpeg(int width, int height) throws Exception
    {
        return Uri.fromFile(TestSupport.jpeg(width, height));
    }

    /**
     * A photo of four megapixels or more, already in the app, at that step of the wizard.
     */
    private ContentItem photo(int status) throws Exception
    {
        // 2400 by 1800 is 4.32 megapixels, just above the floor that 2000 by 1500 misses.
        ContentItem photo = new ContentItem(app, jpeg(2400, 1800));
        // The status picks the wizard step at which the screen opens.
        photo.setInternalStatus(status);
        photo.setTitle("Harbour");
        photo.save();
        return photo;
    }

    /**
     * A release saved on the device, with its document, as the releases screen saves it.
     */
    private Release release(String title) throws Exception
    {
        Release release = new Release(app);
        release.setType(2);
        release.setTitle(title);
        release.saveAsync();
        // Waits until the release is stored and reports status 8, the state the helper's callers
        // rely on.
        TestSupport.await(() -> Release.findById(release.getId()) != null && Release.findById(release.getId()).getStatus() == 8);
        return release;
    }


    private static ElbevikImageActivity open(Intent intent)
    {
        ElbevikImageActivity activity = Robolectric.buildActivity(ElbevikImageActivity.class, intent).setup().get();
        // Idling after setup runs work that the screen posted while opening.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void tap(ElbevikImageActivity activity, float x, float y)
    {
        View photo = activity.findViewById(R.id.photo_display_layout);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make one tap on the photo layout.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a new keyword box at that place, types the word and ends it with the keyboard's done.
     */
    private static void keyword(ElbevikImageActivity activity, float x, float y, String word)
    {
        ViewGroup photo = (ViewGroup) activity.findViewById(R.id.photo_display_layout);
        // The count taken before tapping is the index at which the new box will appear.
        int boxes = photo.getChildCount();
        // A tap while a field has the focus only takes the focus away.
        for (int i = 0; i < 3 && photo.getChildCount() == boxes; i++)
        {
            tap(activity, x, y);
        }
        // If three taps added no box, getChildAt returns null and this line throws.
        EditText input = (EditText) photo.getChildAt(boxes).findViewById(R.id.touch_box_input);
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView releaseList(ElbevikImageActivity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 relies on the list being the second child of the refresh layout.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.swipe_refresh_layout)).getChildAt(1);
    }

    /**
     * Checks the message of the dialog shown, taps that button and gives the screen it opens.
     */
    private static String answer(Activity activity, int message, int button)
    {
        assertEquals(activity.getString(message), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives null when the button started nothing, which makes this line
        // throw.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static android.view.MenuItem validate(ElbevikImageActivity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The item is read after idling, so its visibility reflects any menu update already
        // posted.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.action_validate_image);
    }

    private static String dialogMessage()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestAlertDialog is null when no dialog has been shown, and then this line throws.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
