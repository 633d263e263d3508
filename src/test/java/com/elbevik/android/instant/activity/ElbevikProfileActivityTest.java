/*
 * Signs a member in, opens the profile screen and checks that its fields show the session's email
 * and country. It then edits and saves the profile and checks the result in three places: the
 * confirmation dialog, the MemberSession and the member record fetched from the server. Finally it
 * signs out and checks that sign-in is reopened in a cleared task, the session is logged out and
 * no account of the app's type remains.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.EditText;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.member.MemberSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElbevikProfileActivityTest
{
    @Test
    public void profileIsShownAndEditedAndSignOutReturnsToSignIn() throws Exception
    {
        // The session is the state that the screen reads from and that the save writes back to, so
        // later asserts read it directly.
        MemberSession session = TestSupport.signIn();
        ElbevikProfileActivity profile = Robolectric.buildActivity(ElbevikProfileActivity.class).setup().get();
        assertEquals(session.getEmail(), text(profile, R.id.profile_email));
        assertEquals("75", text(profile, R.id.profile_country));
        // The member starts at state 0, and the save below is expected to raise it to 1.
        assertEquals(0, session.getState());

        type(profile, R.id.profile_firstname, "Ada");
        type(profile, R.id.profile_lastname, "Lovelace");
        type(profile, R.id.profile_address, "12 Marine Parade");
        type(profile, R.id.profile_city, "Brighton");
        type(profile, R.id.profile_zipcode, "BN2 1TL");
        type(profile, R.id.profile_country, "76");
        // saveProfile is called directly, not through a button, with null as its argument.
        profile.saveProfile(null);
        // The test waits for any dialog to appear, then checks that it carries the saved message.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(profile.getString(R.string.profile_saved), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Ada", session.getFirstName());
        // The country typed as the text "76" is read back from the session as the number 76.
        assertEquals(76, session.getCountryId());
        // Name, address, city, zip code and country complete the profile on the server.
        assertEquals(1, session.getState());
        // The member record is fetched from the server as JSON, which shows that the save reached
        // the server and not only the session.
        JSONObject member = new JSONObject(TestSupport.api("member", TestSupport.login(), null));
        assertEquals("Brighton", member.getString("city"));

        profile.signOut(null);
        Intent signIn = shadowOf(profile).getNextStartedActivity();
        assertEquals(ElbevikLoginActivity.class.getName(), signIn.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means sign-in starts in a new task, so the profile screen is
        // not left behind it.
        assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isLoggedIn());
        // Signing out also removes the app's account of type com.elbevik.android from
        // AccountManager.
        assertEquals(0, AccountManager.get(ElbevikApp.getInstance()).getAccountsByType("com.elbevik.android").length);
    }

    private static void type(ElbevikProfileActivity profile, int id, String text)
    {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    private static String text(ElbevikProfileActivity profile, int id)
    {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }
}
