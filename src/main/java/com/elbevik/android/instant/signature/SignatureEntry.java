package com.elbevik.android.instant.signature;

import com.elbevik.android.instant.ErrorCodeException;

/**
 * {@link ErrorCodeException} for signatures
 */
public final class SignatureEntry extends ErrorCodeException {
	
	public SignatureEntry(String detailMessage, int state) {
		super(detailMessage, state);
	}
}
