/*
 * Adapts GravityItem choices to a Spinner. The closed spinner shows the selected item's label in a
 * custom layout, and drop-down rows use the platform layout set in the constructor.
 */
package com.elbevik.android.instant.gravity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elbevik.android.instant.R;

/**
 * Gravity Spinner Adapter
 */
public final class GravitySpinnerAdapter extends ArrayAdapter<GravityItem> {
    /**
     * Closed views use spinner_item_gravity_right_layout (see getView); drop-down rows use the
     * platform dropdown layout.
     */
    public GravitySpinnerAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // The context must be an Activity for this cast. A recycled view is reused, and only
            // its text is replaced with the item's toString, which is its string resource.
            view = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.spinner_item_gravity_right_layout, parent, false);
        }
        TextView textView = (TextView) view;
        textView.setText(getItem(position).toString());
        return view;
    }
}
