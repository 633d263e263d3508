/*
 * A camera failure raised as an ErrorCodeException, with the message passed on unchanged.
 */
package com.elbevik.android.instant.camera;

import com.elbevik.android.instant.ErrorCodeException;

public final class CameraException extends ErrorCodeException {
    public CameraException(String msg, int code) {
        // The error code is always 1000; the code argument does not change it.
        super(msg, 1000);
    }
}
