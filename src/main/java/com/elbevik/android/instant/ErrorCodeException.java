/*
 * Checked exception carrying a message plus an integer error code, fixed at construction and read
 * through getErrorCode.
 */
package com.elbevik.android.instant;

public class ErrorCodeException extends Exception {

    private int errorCode = 0;

    public ErrorCodeException(String message, int errorCode) {
        super(message);

        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }
}
