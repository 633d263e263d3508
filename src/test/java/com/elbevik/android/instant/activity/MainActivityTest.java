/*
 * Drives MainActivity under Robolectric and checks where each user action leads: which fragment
 * fills R.id.main_content, what title the action bar shows, and which activity intent is started
 * next. Each test builds a fresh activity with setup(), so any sign-in through TestSupport has to
 * happen before the activity is built. Results that come from background work are polled with
 * TestSupport.await. After a dialog button is clicked, the main looper is idled so that posted
 * work runs before the started intent is read. The helpers content and text read the current
 * fragment and a TextView's text.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.gallery.GalleryPageFragment;
import com.elbevik.android.instant.gallery.PhotoPagerFragment;
import com.elbevik.android.instant.member.MemberSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startSignedOutOpensSignInAndSignedInShowsTheMemberInTheDrawer() throws Exception
    {
        // The activity is built with nobody signed in, so it has to start ElbevikLoginActivity and
        // finish itself straight away.
        MainActivity signedOut = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ElbevikLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        // Sign-in comes before the second build because the first activity is already finishing
        // and is not reused.
        TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertEquals(TestSupport.login(), text(main, R.id.drawer_name));
        // A new member's drawer shows drawer_figures formatted with the integer 0 and the floating
        // value 0.0, so the expected string is built with the same argument types.
        assertEquals(main.getString(R.string.drawer_figures, 0, 0.0), text(main, R.id.drawer_figures));
        assertTrue(content(main) instanceof GalleryPageFragment);
    }

    @Test
    public void drawerSectionsSwitchTheContentAndMemberUpdateRefreshesTheDrawer() throws Exception
    {
        MemberSession session = TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.drawer_section_1).performClick();
        // A section click swaps the fragment asynchronously, so the test polls instead of
        // asserting right after the click.
        TestSupport.await(() -> content(main) instanceof PhotoPagerFragment);
        assertEquals(main.getString(R.string.section_collection), main.getSupportActionBar().getTitle());

        main.findViewById(R.id.drawer_home).performClick();
        TestSupport.await(() -> content(main) instanceof GalleryPageFragment);
        assertEquals(main.getString(R.string.section_my_photos), main.getSupportActionBar().getTitle());

        // Section 3 and the member name do not swap the content. They open separate activities,
        // which are read from the shadow's queue of started intents.
        main.findViewById(R.id.drawer_section_3).performClick();
        assertEquals(ElbevikReleasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.drawer_name).performClick();
        assertEquals(ElbevikProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Bundle profile = new Bundle();
        profile.putString("firstname", "Ada");
        profile.putString("lastname", "Lovelace");
        // The profile update goes through the session rather than the activity, yet it must reach
        // the open drawer, which joins firstname and lastname with a space.
        session.updateProfile(profile);
        TestSupport.await(() -> "Ada Lovelace".equals(text(main, R.id.drawer_name)));
    }

    @Test
    public void newPhotoOpensTheCameraOrThePickedImageInTheWizard() throws Exception
    {
        TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.drawer_section_2).performClick();
        // Section 2 shows a dialog instead of switching the content, and its positive button leads
        // to the camera.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the click posted, so the camera intent is in the queue when it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(ElbevikCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Any mode but 1 opens the wizard after the capture.
        assertEquals(0, camera.getIntExtra("camera_activity_mode", 1));

        main.findViewById(R.id.drawer_section_2).performClick();
        // The first dialog is still the latest one until a new one appears, and a non-null check
        // would pass at once on it, so the test waits for a showing dialog instead.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The neutral button starts a content picker for a result, so it is read from the
        // for-result queue rather than the plain started-activity queue.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        Uri picked = Uri.fromFile(TestSupport.jpeg(40, 30));
        // A RESULT_OK carrying the picked file's Uri is fed back through the shadow. The
        // activity's result handling then opens the wizard and passes that Uri as photo_uri.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(ElbevikImageActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(picked, wizard.getParcelableExtra("photo_uri"));
    }

    @Test
    public void signOutElsewhereSendsTheMainScreenToSignIn() throws Exception
    {
        MemberSession session = TestSupport.signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The logout is made through the session, not the activity, and the open activity must
        // still notice it, finish and start sign-in.
        session.logout();
        TestSupport.await(main::isFinishing);
        assertEquals(ElbevikLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the fragment currently in the main_content container, or null if there is none.
     */
    private static Fragment content(MainActivity main)
    {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * The view is cast to TextView, so the id must name a TextView that exists in the activity's
     * current layout.
     */
    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
