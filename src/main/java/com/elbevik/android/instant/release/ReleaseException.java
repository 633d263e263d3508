/*
 * Exception type for release errors, carrying a message and numeric state. ImageProcessor's
 * background task catches it and reports a plain error.
 */
package com.elbevik.android.instant.release;

import com.elbevik.android.instant.ErrorCodeException;

/**
 * {@link ErrorCodeException} for releases
 */
public final class ReleaseException extends ErrorCodeException {

	/**
	 * Carries a message and a numeric state to ErrorCodeException.
	 */
	public ReleaseException(String detailMessage, int state) {
		super(detailMessage, state);
	}
}
