/*
 * Signs a member in or up, or sends a password reminder, by reading the form fields and calling
 * the member session. The session's results come back through the MemberListener callbacks, which
 * this activity receives only while resumed. onSessionReady ends the flow: it answers the account
 * authenticator if one started this screen, then opens the main screen, either at once or after a
 * welcome dialog when a sign-up preceded it. Failures from direct calls and from callbacks share
 * errorMessage.
 */
package com.elbevik.android.instant.activity;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.ErrorCodeException;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.member.MemberListener;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.net.ApiException;

/**
 * Sign-in, sign-up and the password reminder, through the member session. One form serves both:
 * sign-up adds the email and country fields. Started by the account authenticator, it hands the
 * new account to the caller's response.
 */
public class ElbevikLoginActivity extends ElbevikBaseActivity implements MemberListener
{
    /**
     * Read from the intent's accountAuthenticatorResponse extra; null when the screen was opened
     * some other way.
     */
    private AccountAuthenticatorResponse authenticatorResponse;

    /** Set while the sign-up form is shown */
    private boolean signUpShown;

    /** Set once a sign-up succeeded, so that the session that follows it gets a welcome */
    private boolean registered;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elbevik_login);
        getSupportActionBar().setTitle(R.string.login_title);

        authenticatorResponse = getIntent().getParcelableExtra("accountAuthenticatorResponse");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The session reports to this screen only while it is in front; onPause removes it, so no
        // callback reaches a paused or destroyed activity.
        ElbevikApp.getInstance().getInstantRepository().setListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ElbevikApp.getInstance().getInstantRepository().setListener(null);
    }

    /**
     * Switches between the sign-in and the sign-up form.
     */
    public void switchLayout(View view)
    {
        // Both forms share the login and password fields; only the extra sign-up fields, the two
        // buttons and the reminder link swap.
        signUpShown = !signUpShown;
        int signUpVisibility = signUpShown ? View.VISIBLE : View.GONE;
        int signInVisibility = signUpShown ? View.GONE : View.VISIBLE;

        findViewById(R.id.login_email).setVisibility(signUpVisibility);
        findViewById(R.id.login_country).setVisibility(signUpVisibility);
        findViewById(R.id.login_sign_up_button).setVisibility(signUpVisibility);
        findViewById(R.id.login_sign_in_button).setVisibility(signInVisibility);
        findViewById(R.id.login_reminder).setVisibility(signInVisibility);
        ((TextView)findViewById(R.id.login_switch)).setText(signUpShown ? R.string.login_to_sign_in : R.string.login_to_sign_up);
        getSupportActionBar().setTitle(signUpShown ? R.string.login_sign_up : R.string.login_title);
    }

    /**
     * Opens the main screen in place of this one.
     */
    final void launchWelcomeActivity()
    {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void signIn(View button)
    {
        String login = getInputText(R.id.login_login);
        String password = getInputText(R.id.login_password);

        // Both fields are trimmed first, so blanks count as empty and no request is sent.
        if (login.length() == 0 || password.length() == 0)
        {
            showError(getString(R.string.login_error_fields));
        }
        else
        {
            try
            {
                // An ApiException thrown here is shown at once; what the session reports later
                // comes through the listener methods below.
                ElbevikApp.getInstance().getInstantRepository().login(login, password);
            }
            catch (ApiException e)
            {
                showError(errorMessage(e.getCode()));
            }
        }
    }

    public void signUp(View button)
    {
        Bundle bundle = new Bundle();
        bundle.putString("login", getInputText(R.id.login_login));
        bundle.putString("password", getInputText(R.id.login_password));
        bundle.putString("email", getInputText(R.id.login_email));

        try
        {
            // A country field that is empty or not a number is stored as 0, which the check below
            // refuses like any id under 1.
            bundle.putInt("country_id", Integer.parseInt(getInputText(R.id.login_country)));
        }
        catch (NumberFormatException e)
        {
            bundle.putInt("country_id", 0);
        }

        if (bundle.getString("login").length() == 0 || bundle.getString("password").length() == 0
                || bundle.getString("email").length() == 0 || bundle.getInt("country_id") <= 0)
        {
            showError(getString(R.string.login_error_fields));
        }
        else
        {
            try
            {
                ElbevikApp.getInstance().getInstantRepository().register(bundle);
                // Set only when register did not throw, so the next onSessionReady shows the
                // welcome; onLoginError clears it again.
                registered = true;
            }
            catch (ErrorCodeException e)
            {
                showError(errorMessage(e.getErrorCode()));
            }
        }
    }

    /**
     * Sends a password reminder to the email typed as login.
     */
    public void sendReminder(View button)
    {
        String email = getInputText(R.id.login_login);

        if (email.length() == 0)
        {
            showError(getString(R.string.login_error_fields));
        }
        else
        {
            try
            {
                // No listener is passed, so the warning is shown as soon as the call returns
                // without an exception.
                MemberSession.sendPasswordReminder(email, null);
                showWarning(getString(R.string.login_reminder_sent));
            }
            catch (ApiException e)
            {
                showError(errorMessage(e.getCode()));
            }
        }
    }

    /**
     * Signed in: the account goes to the authenticator's caller, if any, and the main screen
     * opens, after a welcome when the member has just signed up.
     */
    @Override
    public void onSessionReady()
    {
        if (authenticatorResponse != null)
        {
            Bundle result = new Bundle();
            // The account name is read back from the login field, so the field must still hold
            // what was submitted.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, getInputText(R.id.login_login));
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.elbevik.android");
            authenticatorResponse.onResult(result);
            // Cleared so that a later session callback does not answer the authenticator a second
            // time.
            authenticatorResponse = null;
        }

        if (registered)
        {
            // Here the main screen is not opened directly; the dialog's listener is given this
            // activity.
            AlertDialogFragment.show(getSupportFragmentManager(), null, getString(R.string.login_welcome), new LoginDialogListener(this), getString(R.string.ok));
        }
        else
        {
            launchWelcomeActivity();
        }
    }

    @Override
    public void onRequestError(int code)
    {
        showError(errorMessage(code));
    }

    @Override
    public void onLoginError(int code)
    {
        // Cleared so that a failed sign-in after a sign-up does not show the welcome on a later
        // successful sign-in.
        registered = false;
        showError(errorMessage(code));
    }

    private String errorMessage(int code)
    {
        // 4001 and 4002 share one message, 10000 gets the network one, and any other code is shown
        // by number, for example 5 as login_error_other formatted with 5.
        switch (code)
        {
            case 4001:
            case 4002:
                return getString(R.string.login_error_4001);
            case 4004:
                return getString(R.string.login_error_4004);
            case 10000:
                return getString(R.string.login_error_network);
            default:
                return getString(R.string.login_error_other, code);
        }
    }
}
