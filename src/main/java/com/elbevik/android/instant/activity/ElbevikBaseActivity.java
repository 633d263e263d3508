/*
 * Shared base for the app's activities. Dialogs go through AlertDialogFragment on the support
 * fragment manager, the action bar's home item is routed to navigateUp, and getInputText reads
 * form fields by id; only onOptionsItemSelected is left open to override.
 */
package com.elbevik.android.instant.activity;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.EditText;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.R;

/**
 * Base of the app's screens: error and warning dialogs, navigation home and up, and the text of an
 * input field.
 */
public class ElbevikBaseActivity extends AppCompatActivity
{
    public final void showError(String message)
    {
        AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.app_name),
                message, null, getString(R.string.ok));
    }

    public final void showWarning(String message)
    {
        // A warning passes no title, where showError passes the app name; neither passes a button
        // listener.
        AlertDialogFragment.show(getSupportFragmentManager(), null, message, null,
                getString(R.string.ok));
    }

    /**
     * An error that the screen can't go on from; with finish set, its button closes the screen.
     */
    public final void showFullScreenError(String message, boolean finish)
    {
        AlertDialogFragment.show(getSupportFragmentManager(), getString(R.string.app_name),
                message, finish ? new FinishClickListener(this) : null, getString(R.string.ok));
    }

    /**
     * Back to the main screen, closing the screens above it.
     */
    public final void navigateHome()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP an existing MainActivity comes forward and the screens above it close;
        // finish() also ends this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public final void navigateUp()
    {
        finish();
    }

    /**
     * The action bar's up button leaves the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The trimmed text of the EditText with this id.
     */
    public final String getInputText(int id)
    {
        // The view with this id must be an EditText, or the cast throws; surrounding spaces are
        // dropped, so a field of only spaces reads as empty.
        return ((EditText) findViewById(id)).getText().toString().trim();
    }
}
