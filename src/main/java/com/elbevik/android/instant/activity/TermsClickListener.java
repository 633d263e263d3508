/*
 * Shows the upload terms inside PhotoPreviewActivity. A click makes the terms scroll view visible,
 * retitles the action bar, and fills the text view with the raw upload_terms resource, read line
 * by line. PhotoPreviewActivity's back handling later hides that same scroll view again.
 */
package com.elbevik.android.instant.activity;

import android.content.res.Resources;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbevik.android.instant.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

final class TermsClickListener implements View.OnClickListener
{
    private PhotoPreviewActivity activity;

    TermsClickListener(PhotoPreviewActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Shows the upload terms read from the raw resources
     */
    @Override
    public final void onClick(View button)
    {
        ScrollView scrollView = (ScrollView)activity.findViewById(R.id.photo_preview_terms_scroll_view);
        scrollView.setVisibility(View.VISIBLE);
        activity.getSupportActionBar().setTitle(R.string.photo_preview_terms_title);
        TextView textView = (TextView)scrollView.findViewById(R.id.photo_preview_terms_text_view);

        try
        {
            Resources resources = activity.getResources();
            InputStream inputStream = resources.openRawResource(R.raw.upload_terms);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null)
            {
                // readLine strips line endings, so each line gets a newline back and the text ends
                // with one.
                buffer.append(line).append("\n");
            }

            textView.setText(buffer.toString());
            inputStream.close();
        }
        catch (Exception e)
        {
            // Any read failure replaces the text with an error message; the overlay stays visible
            // either way.
            textView.setText(activity.getString(R.string.photo_preview_terms_error));
        }
    }
}
