/*
 * Exception raised by upload steps, such as the copy in CopyImageTask, carrying a message and an
 * error code.
 */
package com.elbevik.android.instant.upload;

import com.elbevik.android.instant.ErrorCodeException;

/**
 * {@link ErrorCodeException} for uploads: a message and an error id.
 */
public final class UploadJobException extends ErrorCodeException {
    public UploadJobException(String message, int errorCode) {
        super(message, errorCode);
    }
}
