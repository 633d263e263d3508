/*
 * Shows the session's profile fields in edit boxes, sends edits back to updateProfile as a bundle,
 * and signs the member out. While resumed, the activity is the session's step callback: step 2
 * refreshes the fields and confirms the save, and any failure code is shown. Sign-out restarts the
 * app at the login screen in a fresh task.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.StepListener;
import com.elbevik.android.instant.member.MemberSession;

/**
 * The member's profile, shown and edited through the member session, and sign-out.
 */
public class ElbevikProfileActivity extends ElbevikBaseActivity implements StepListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elbevik_profile);
        getSupportActionBar().setTitle(R.string.profile_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showProfile();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set on resume and cleared on pause, so step reports from a save reach only a visible
        // screen.
        ElbevikApp.getInstance().getInstantRepository().setCallback(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ElbevikApp.getInstance().getInstantRepository().clearCallback();
    }

    private void showProfile()
    {
        MemberSession session = ElbevikApp.getInstance().getInstantRepository();
        ((EditText)findViewById(R.id.profile_firstname)).setText(session.getFirstName());
        ((EditText)findViewById(R.id.profile_lastname)).setText(session.getLastName());
        ((EditText)findViewById(R.id.profile_email)).setText(session.getEmail());
        ((EditText)findViewById(R.id.profile_address)).setText(session.getAddress());
        ((EditText)findViewById(R.id.profile_city)).setText(session.getCity());
        ((EditText)findViewById(R.id.profile_zipcode)).setText(session.getZipcode());
        ((EditText)findViewById(R.id.profile_country)).setText(session.getCountryId() > 0 ? String.valueOf(session.getCountryId()) : "");
    }

    public void saveProfile(View button)
    {
        Bundle params = new Bundle();
        params.putString("firstname", getInputText(R.id.profile_firstname));
        params.putString("lastname", getInputText(R.id.profile_lastname));
        params.putString("email", getInputText(R.id.profile_email));
        params.putString("address", getInputText(R.id.profile_address));
        params.putString("city", getInputText(R.id.profile_city));
        params.putString("zipcode", getInputText(R.id.profile_zipcode));

        try
        {
            params.putInt("country_id", Integer.parseInt(getInputText(R.id.profile_country)));
        }
        catch (NumberFormatException e)
        {
            // No country number: the country stays as it is.
        }

        // Every text field is sent even when unchanged or empty; only the country can be left out
        // of the bundle.
        ElbevikApp.getInstance().getInstantRepository().updateProfile(params);
    }

    /**
     * Signs out, and sign-in replaces every screen of the app.
     */
    public void signOut(View button)
    {
        ElbevikApp.getInstance().getInstantRepository().logout();
        Intent intent = new Intent(this, ElbevikLoginActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity of the task, MainActivity included, so
        // back cannot return to a signed-out screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Type 2 is the member's data fetched again after the edit.
     */
    @Override
    public void onStepDone(int type)
    {
        if (type == 2)
        {
            showProfile();
            showWarning(getString(R.string.profile_saved));
        }
    }

    @Override
    public void onStepFailed(int code)
    {
        // Failures reuse the login screen's generic message, which embeds the code.
        showError(getString(R.string.login_error_other, code));
    }
}
