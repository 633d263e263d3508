/*
 * Dialog button listener that acts on the positive button only. It deletes the content item with
 * the stored id, then broadcasts refreshed-gallery and member-update locally so that listening
 * screens can reload.
 */
package com.elbevik.android.instant.gallery;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.instant.upload.UploadJobException;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    private int photoId;

    DeleteConfirmListener(GalleryPageFragment owner, int itemId) {
        photoId = itemId;
    }

    @Override
    public final void onClick(DialogInterface dlg, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            try {
                // A failed delete is only printed; both broadcasts below are still sent.
                ContentItem.delete(photoId);
            } catch (UploadJobException e) {
                e.printStackTrace();
            }

            // Local broadcasts reach only receivers registered inside this app's process.
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance())
                    .sendBroadcast(new Intent("refreshed-gallery"));
            LocalBroadcastManager.getInstance(ElbevikApp.getInstance())
                    .sendBroadcast(new Intent("member-update"));
        }
    }
}
