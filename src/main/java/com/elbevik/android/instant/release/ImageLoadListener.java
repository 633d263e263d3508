/*
 * Callback for a bitmap load, with start, result, error and finish events.
 */
package com.elbevik.android.instant.release;

import android.graphics.Bitmap;

/**
 * Bitmap loading callback.
 */
public interface ImageLoadListener {

	void onStart();
	void onBitmap(Bitmap bitmap);
	void onError();
	void onFinish();
}
