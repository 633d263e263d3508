package com.elbevik.android.instant.release;

import android.graphics.Bitmap;

/**
 * Bitmap loading callback.
 */
public interface ImageLoadListener {

	/**
	 * Callbacks for the start, result, error and end of a bitmap load.
	 */
	public void onStart();
	public void onBitmap(Bitmap bitmap);
	public void onError();
	public void onFinish();
}
