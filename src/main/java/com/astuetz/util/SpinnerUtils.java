/*
 * Builds the language spinner from a fixed list of string resources: each one becomes a
 * GravityItem in a GravitySpinnerAdapter, and the item whose integer value matches the wanted id
 * is selected.
 */
package com.astuetz.util;

import android.app.Activity;
import android.widget.Spinner;

import com.elbevik.android.instant.R;
import com.elbevik.android.instant.gravity.GravityItem;
import com.elbevik.android.instant.gravity.GravitySpinnerAdapter;

/**
 * Fills spinners with the app's choices.
 */
public final class SpinnerUtils {

    // The keywording languages; each label has an integer of the same name, its language id
    private static final int[] LANGUAGES = {
            R.string.language_english,
            R.string.language_french,
            R.string.language_german,
            R.string.language_italian,
            R.string.language_spanish
    };

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SpinnerUtils() {
    }

    /**
     * Gives the spinner the keywording languages with the one of this id selected; with an unknown
     * id the first stays selected.
     */
    public static void setUpLanguageSpinner(Activity activity, Spinner spinner, long languageId) {
        GravitySpinnerAdapter adapter = new GravitySpinnerAdapter(activity);
        int selected = 0;
        for (int resId : LANGUAGES) {
            GravityItem item = new GravityItem(activity, resId);
            if (item.getIntegerValue() == languageId) {
                // The adapter's count before the add is the index the item is about to take, so
                // the third language matches at index 2; with duplicate ids the last match wins.
                selected = adapter.getCount();
            }
            adapter.add(item);
        }
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
    }
}
