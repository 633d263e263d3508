package com.elbevik.android.instant.upload;

import com.elbevik.android.instant.ErrorCodeException;

/**
 * Despite its name, it only carries a message and an error id.
 */
public final class UploadJob extends ErrorCodeException {
    public UploadJob(String content, int errorId) {
        super(content, errorId);
    }
}
