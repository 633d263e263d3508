/*
 * ImageView kept square: its height always equals the width it would get from its measure spec.
 */
package com.elbevik.android.instant.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square {@link ImageView}
 */
public class SquareView extends ImageView {

	public SquareView(Context context) {
		super(context);
	}

	public SquareView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec's size for AT_MOST and EXACTLY, or the suggested minimum
		// when UNSPECIFIED.
		int defaultWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(defaultWidth , defaultWidth);
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
