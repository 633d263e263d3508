/*
 * Drives the sign-in and sign-up screen the way a user would: typing into its fields, tapping its
 * buttons and reading the dialogs it shows. The tests cover a new member's welcome, a wrong
 * password followed by a reminder and a good sign-in, refused and offline requests, and adding an
 * account from the system settings. TestSupport supplies fresh logins, members already signed up
 * on the stub server, and a polling await. Work that finishes later is waited on with that await,
 * or with dialog(), instead of a single looper idle.
 */
package com.elbevik.android.instant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.authenticator.ElbevikAuthenticatorService;
import com.elbevik.android.stub.ApiServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ElbevikLoginActivityTest
{
    @Test
    public void signUpWelcomesTheMemberThenOpensTheMainScreen() throws Exception
    {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test looks them up.
        ElbevikLoginActivity screen = Robolectric.buildActivity(ElbevikLoginActivity.class).setup().get();
        // A new login for each run keeps this sign-up from clashing with members created by other
        // tests.
        String login = TestSupport.newLogin();
        // A click on the switch comes before every sign-up in these tests. In the third test a
        // second click comes before sign-in, so the switch moves between the two forms.
        screen.findViewById(R.id.login_switch).performClick();
        type(screen, R.id.login_login, login);
        type(screen, R.id.login_email, login + "@example.com");
        type(screen, R.id.login_password, TestSupport.PASSWORD);
        type(screen, R.id.login_country, "75");
        screen.findViewById(R.id.login_sign_up_button).performClick();

        // The screen stays open until the welcome dialog's positive button is pressed. Only after
        // that does it finish and open the main screen.
        AlertDialog welcome = dialog(screen.getString(R.string.login_welcome));
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button posted, so isFinishing and the next
        // started activity can be read afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(login, TestSupport.login());
        assertTrue(ElbevikApp.getInstance().getInstantRepository().isLoggedIn());
    }

    @Test
    public void wrongPasswordIsShownThenSignInAndReminderGoThrough() throws Exception
    {
        String login = TestSupport.signUp();
        ElbevikLoginActivity screen = Robolectric.buildActivity(ElbevikLoginActivity.class).setup().get();

        // The reminder is asked for with the email address typed into the login field. The stub
        // server counts reminders per address, and the test waits for exactly one.
        type(screen, R.id.login_login, login + "@example.com");
        screen.findViewById(R.id.login_reminder).performClick();
        TestSupport.await(() -> ApiServer.remindersSent(login + "@example.com") == 1);

        type(screen, R.id.login_login, login);
        type(screen, R.id.login_password, "wrong");
        screen.findViewById(R.id.login_sign_in_button).performClick();
        dialog(screen.getString(R.string.login_error_4001));
        // A refused sign-in leaves the screen open, so the second try below reuses the same login
        // field.
        assertFalse(screen.isFinishing());

        type(screen, R.id.login_password, TestSupport.PASSWORD);
        screen.findViewById(R.id.login_sign_in_button).performClick();
        // Sign-in completes later, so the test polls for the screen finishing rather than idling
        // once.
        TestSupport.await(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(login, TestSupport.login());
    }

    @Test
    public void takenLoginEmptyFieldsAndNoNetworkAreShown() throws Exception
    {
        String taken = TestSupport.signUp();
        ElbevikLoginActivity screen = Robolectric.buildActivity(ElbevikLoginActivity.class).setup().get();
        screen.findViewById(R.id.login_switch).performClick();
        type(screen, R.id.login_login, taken);
        type(screen, R.id.login_email, "other@example.com");
        type(screen, R.id.login_password, TestSupport.PASSWORD);
        screen.findViewById(R.id.login_sign_up_button).performClick();
        // With the country left empty, the fields message is shown.
        dialog(screen.getString(R.string.login_error_fields));

        type(screen, R.id.login_country, "75");
        screen.findViewById(R.id.login_sign_up_button).performClick();
        // Once every field is filled, the taken login is refused with the 4004 message.
        dialog(screen.getString(R.string.login_error_4004));

        // This switches back to the sign-in form. The login and password typed above are still in
        // their fields.
        screen.findViewById(R.id.login_switch).performClick();
        // A null active network makes the device look offline, so the next click shows the network
        // message.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.login_sign_in_button).performClick();
        dialog(screen.getString(R.string.login_error_network));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void addingAnAccountFromTheSettingsOpensSignInAndHandsBackTheAccount() throws Exception
    {
        ElbevikApp app = ElbevikApp.getInstance();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Every bundle passed to the response is collected here. The first holds the intent that
        // opens sign-in, and the second holds the account once sign-in succeeds.
        final List<Bundle> results = new ArrayList<Bundle>();
        IAccountAuthenticatorResponse settings = new IAccountAuthenticatorResponse.Stub()
        {
            @Override
            public void onResult(Bundle result)
            {
                results.add(result);
            }

            @Override
            public void onRequestContinued()
            {
            }

            @Override
            public void onError(int code, String message)
            {
            }
        };
        ElbevikAuthenticatorService service = Robolectric.buildService(ElbevikAuthenticatorService.class).create().get();
        // The service is bound with the standard authenticator action, and the returned binder is
        // wrapped as an IAccountAuthenticator.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        authenticator.addAccount(settings, "com.elbevik.android", null, null, new Bundle());

        // KEY_INTENT is the screen that the settings would start. Building the activity from it
        // below gives that screen the response to report back to.
        Intent intent = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ElbevikLoginActivity.class.getName(), intent.getComponent().getClassName());
        ElbevikLoginActivity screen = Robolectric.buildActivity(ElbevikLoginActivity.class, intent).setup().get();
        String login = TestSupport.signUp();
        type(screen, R.id.login_login, login);
        type(screen, R.id.login_password, TestSupport.PASSWORD);
        screen.findViewById(R.id.login_sign_in_button).performClick();
        // The account bundle arrives after sign-in completes, so the test polls until a second
        // result exists.
        TestSupport.await(() -> results.size() == 2);
        assertEquals(login, results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.elbevik.android", results.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
    }

    /**
     * setText replaces whatever the field held, so typing into the same field again overwrites it.
     */
    private static void type(ElbevikLoginActivity screen, int id, String text)
    {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Waits for the dialog with this message.
     */
    private static AlertDialog dialog(String message)
    {
        // The test polls because the dialog may only appear after a server reply. It matches only
        // when the latest dialog shows exactly this message, so an earlier dialog with another
        // message keeps it waiting.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
