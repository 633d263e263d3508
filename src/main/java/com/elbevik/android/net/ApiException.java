/*
 * Checked exception that carries an integer code with its message; the code defaults to 0.
 */
package com.elbevik.android.net;

public final class ApiException extends Exception {
	private int code = 0;

	public ApiException(String message, int errorCode) {
		super(message);
		this.code = errorCode;
	}

	public final int getCode() {
		return this.code;
	}
}
