/*
 * Collects indexation fields for one content id and flattens them into form parameters. Map
 * entries become indexation_data[key] pairs, and the optional keyword and release id lists become
 * repeated array-style pairs. toParams reads all of this state at once.
 */
package com.elbevik.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public final class IndexationData extends HashMap<String, String> {
	private final long contentId;
	private ArrayList<String> keywords;
	private ArrayList<Long> releaseIds;

	public IndexationData(long contentId) {
		this.contentId = contentId;
	}


	private void addKeywordParams(RequestParams params) {
		if (keywords != null) {
			Iterator<String> iterator = keywords.iterator();
			while (iterator.hasNext()) {
				final String keyword = iterator.next();
				params.add(new BasicNameValuePair(
						"indexation_data[keyword_originals][]", keyword));
			}
		}
	}

	private void addReleaseParams(RequestParams requestParams) {
		if (releaseIds != null) {
			Iterator<Long> i = releaseIds.iterator();
			while (i.hasNext()) {
				final Long id = i.next();
				requestParams.add(new BasicNameValuePair(
						"indexation_data[release_ids][]", String.valueOf(id)));
			}
		}
	}

	/**
	 * For content id 42, entry title=A and keywords x and y, the result is content_id=42, then
	 * indexation_data[title]=A, then indexation_data[keyword_originals][] once for x and once for
	 * y.
	 */
	public final RequestParams toParams() {
		RequestParams params = new RequestParams();
		Iterator<Map.Entry<String, String>> i = entrySet().iterator();
		params.add(new BasicNameValuePair("content_id", String
				.valueOf(this.contentId)));
		while (i.hasNext()) {
            final Map.Entry<String, String> entry = i.next();
            params.add(new BasicNameValuePair("indexation_data["
                    + entry.getKey() + "]", entry.getValue()));
        }
		addKeywordParams(params);
		addReleaseParams(params);
		return params;
	}

	/**
	 * Keeps the list itself, so later changes to it show up in toParams; null leaves the release
	 * ids out.
	 */
	public final void setReleaseIds(ArrayList<Long> releaseIds) {
		this.releaseIds = releaseIds;
	}

	public final void setKeywords(ArrayList<String> keywords) {
		this.keywords = keywords;
	}
}
