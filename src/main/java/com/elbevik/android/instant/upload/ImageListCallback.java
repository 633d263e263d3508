/*
 * Turns a JSON object of images into a list of ContentItem objects, ordered by their numeric keys,
 * and hands it to a ContentItem.ListCallback. A failed response or an HttpStatusException yields
 * an empty list instead.
 */
package com.elbevik.android.instant.upload;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;

final class ImageListCallback implements ResponseListener {
    /**
     * A null listener means results are discarded.
     */
    private ContentItem.ListCallback listener;

    ImageListCallback(ContentItem.ListCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccess(ApiResponse apiResponse) {
        // An HttpStatusException is handled as a failure.
        try {
            JSONObject images = apiResponse.toJsonObject();
            ArrayList items = new ArrayList();
            ArrayList indexes = new ArrayList();
            // only numeric keys are images; they are read back in ascending order
            Iterator iterator = images.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                try {
                    Integer n = Integer.parseInt(key);
                    indexes.add(n);
                } catch (NumberFormatException e) {
                }
            }
            // Sorting as integers keeps numeric order: keys "10", "2", "1" give 1, 2, 10, where a
            // string sort would give 1, 10, 2.
            Collections.sort(indexes);
            for (Integer index : (ArrayList<Integer>) indexes) {
                try {
                    // The key is rebuilt from the parsed number, so a key such as "07" parses to
                    // 7, is looked up as "7", fails, and is logged and skipped. A value that is
                    // not an object is skipped the same way.
                    items.add(new ContentItem(images.getJSONObject("" + index)));
                } catch (JSONException e) {
                    Log.v("ElbevikImage", "" + index);
                    e.printStackTrace();
                }
            }
            if (this.listener != null) {
                this.listener.onResult(items);
            }
        } catch (HttpStatusException e) {
            onFailure(apiResponse);
        }
    }

    @Override
    public final void onFailure(ApiResponse apiResponse) {
        if (this.listener != null) {
            this.listener.onResult(new ArrayList());
        }
    }
}
