/*
 * Parses a page of images from a JSON array into ContentItem objects, sets the app's oldest-loaded
 * flag when the page is short, and saves the batch in a SaveImagesTask. HTTP or JSON errors end in
 * onUploadFailure on the UploadCallback, if one is set.
 */
package com.elbevik.android.instant.upload;

import android.os.AsyncTask;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.UploadCallback;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.HttpStatusException;
import com.elbevik.android.net.ResponseListener;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

final class ImagesResponseCallback implements ResponseListener {
    private int expectedCount;
    /**
     * Not private, so other classes in this package can reach it.
     */
    final UploadCallback callback;

    ImagesResponseCallback(int expectedCount, UploadCallback callback) {
        this.expectedCount = expectedCount;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(ApiResponse response) {
    	try {
    		JSONArray images = response.toJsonArray();
    		ArrayList<ContentItem> batchImages = new ArrayList<ContentItem>();
    		for (int i = 0; i < images.length(); ++i) {
    			batchImages.add(new ContentItem(images.getJSONObject(i)));
    		}
    		// a short page means the oldest images have been reached
    		if (images.length() != this.expectedCount){
    			ElbevikApp.getInstance().setMembersOldestLoaded(true);
    		}
    		
    		AsyncTask<ArrayList<ContentItem>, Integer, Integer> saveImagesTask = new SaveImagesTask(this);
    		// The whole batch is one varargs element, so the task receives a single list.
    		ArrayList[] lists = {batchImages};
    		if (!(saveImagesTask instanceof AsyncTask)) {
    			saveImagesTask.execute(lists);
    		} else {
    			AsyncTaskInstrumentation.execute((AsyncTask) saveImagesTask, lists);
    		}
    	} catch (HttpStatusException exception) {
    		onFailure(response);
    	} catch (JSONException exception) {
    		// Parsing stops at the first bad element, so nothing is saved and the flag is left
    		// unchanged.
    		response.setState(-1);
    		onFailure(response);
    	}
    }

    @Override
    public final void onFailure(ApiResponse response) {
        if (this.callback != null) {
            this.callback.onUploadFailure();
        }
    }
}
