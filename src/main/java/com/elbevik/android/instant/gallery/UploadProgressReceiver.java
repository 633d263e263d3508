/*
 * Broadcast receiver that updates one gallery row from upload broadcasts. The intent's imageId
 * extra serves as the row's view id inside the fragment's view. The row's delete button, finish
 * button, progress bar and status text are then found by resource id. The intent action picks one
 * of three states. Progress shows the bar and hides both buttons. Failure hides the bar, restores
 * the buttons and shows an alert. Success refreshes the page and hides the bar and the buttons.
 */
package com.elbevik.android.instant.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elbevik.android.instant.AlertDialogFragment;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.upload.ContentItem;

final class UploadProgressReceiver extends BroadcastReceiver {

    private GalleryPageFragment owner;

    UploadProgressReceiver(GalleryPageFragment page) {
        owner = page;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra reads as 0, and the long is cast to int for the view lookup, so row ids
        // must fit in an int.
        long imageId = intent.getLongExtra("imageId", 0);

        View page = owner.getView();
        // If the fragment has no view, or no row has that id, the broadcast is ignored.
        View view = (page != null) ? (page.findViewById((int) imageId)) : (null);

        if (view != null) {
            ImageButton deleteButton = (ImageButton) view
                    .findViewById(R.id.gallery_row_delete_button);
            Button uploadButton = (Button) view.findViewById(R.id.gallery_row_finish_button);
            ProgressBar progressBar = (ProgressBar) view
                    .findViewById(R.id.gallery_row_progress_bar);
            TextView status = (TextView) view.findViewById(R.id.gallery_photo_status);

            // Actions other than the three checked here leave the row unchanged.
            if (action.equals("upload-progress")) {
                progressBar.setVisibility(View.VISIBLE);
                // Progress falls back to 0 when the extra is absent.
                progressBar.setProgress(intent.getIntExtra("progress", 0));

                status.setText(R.string.image_uploading_string);

                deleteButton.setVisibility(View.INVISIBLE);
                uploadButton.setVisibility(View.INVISIBLE);
            } else if (action.equals("upload-failure")) {
                progressBar.setVisibility(View.GONE);

                deleteButton.setVisibility(View.VISIBLE);
                uploadButton.setVisibility(View.VISIBLE);

                Activity activity = owner.getActivity();

                status.setText(ContentItem.statusLabel(activity, 2));

                String title = owner.getString(R.string.image_upload_failure_title);
                String text = owner.getString(R.string.image_upload_failure_text);
                String okButton = owner.getString(R.string.ok);

                // With a null listener the OK button only dismisses the alert.
                AlertDialogFragment.show(owner.getFragmentManager(), title, text, null, okButton);
            } else if (action.equals("upload_success")) {
                owner.refresh();

                status.setText(ContentItem.statusLabel(owner.getActivity(), 2));

                progressBar.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
            }
        }
    }
}
