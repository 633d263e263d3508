/*
 * Touch box whose layout params come from its XML attributes, and whose text is shown in the
 * touch_box_input child.
 */
package com.elbevik.android.instant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevik.android.instant.R;

/**
 * "Frame" touch box
 */
public class FrameTouchBoxView extends TouchBoxView {
    
	public FrameTouchBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
        
		// LinearLayout params built from the XML attributes
		setLayoutParams(new LinearLayout.LayoutParams(context, attrs));
	}

	@Override
	public void setText(String text) {
		// Stores the text in the inherited field before showing it; the child view must exist in
		// the layout.
		TextView textView = (TextView) findViewById(R.id.touch_box_input);
		this.text = text;
		textView.setText(this.text);
	}
}
