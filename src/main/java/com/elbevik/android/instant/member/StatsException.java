/*
 * An ErrorCodeException that always carries code 6004.
 */
package com.elbevik.android.instant.member;

import com.elbevik.android.instant.ErrorCodeException;

public final class StatsException extends ErrorCodeException {
	public StatsException(String message, int code) {
		super(message, 6004);
	}
}
