package com.elbevik.android.instant.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.gravity.GravitySpinnerAdapter;

/**
 * Stores the chosen keywording language on the photo and remembers it as the default for the next
 * photo.
 */
final class ItemSelectionListener implements AdapterView.OnItemSelectedListener
{
    private ElbevikImageActivity activity;
    private GravitySpinnerAdapter adapter;

    /**
     * Constructor
     *
     * @param activity calling activity
     * @param adapter spinner content adapter
     */
    ItemSelectionListener(ElbevikImageActivity activity,GravitySpinnerAdapter adapter)
    {
        this.activity = activity;
        this.adapter = adapter;
    }

    /**
     * Handles the item selection
     *
     * @param parent the spinner
     * @param view the selected view
     * @param position the selected position
     * @param id the selected id
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // The selected view may be null. Only the text colour depends on it.
        if (view != null)
        {
            ((TextView)view).setTextColor(activity.getResources().getColor(R.color.blue_for_links));
        }

        int languageId = this.adapter.getItem(position).getIntegerValue();

        activity.photo.setLanguageId(languageId);
        ElbevikApp.getInstance().getInstantRepository().setKeywordLanguage(languageId);
        // The spinner also fires a selection for its initial item, so that selection writes the
        // photo too.
        activity.photo.save();
    }

    /**
     * Handles the case where nothing has been selected
     *
     * @param parent the spinner
     */
    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
        return;
    }
}
