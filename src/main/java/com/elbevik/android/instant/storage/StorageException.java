/*
 * Exception for storage failures, carrying a message and numeric state.
 */
package com.elbevik.android.instant.storage;

import com.elbevik.android.instant.ErrorCodeException;

/**
 * {@link ErrorCodeException} for stored files
 */
public final class StorageException extends ErrorCodeException {
	
	public StorageException(String detailMessage, int state) {
		super(detailMessage, state);
	}
}
