/*
 * Builds search request parameters from three sources: plain map entries, named collection filters
 * and result columns. toParams emits them in that order. Map entries are wrapped as
 * search_parameters[key], filters as search_parameters[filters][name], and columns as repeated
 * result_columns[] pairs.
 */
package com.elbevik.android.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public final class SearchParams extends HashMap<String, String> {
	/**
	 * Only SearchParams can create filters, since the filter constructor is private.
	 */
	private final ArrayList<CollectionFilter> filters = new ArrayList<CollectionFilter>();
	private ArrayList<String> resultColumns = new ArrayList<String>();

	public final RequestParams toParams() {
		RequestParams params = new RequestParams();
		Iterator<Map.Entry<String, String>> entries = entrySet().iterator();

		while (entries.hasNext()) {
			Map.Entry<String, String> entry = entries.next();
			params.add(new BasicNameValuePair("search_parameters["
					+ entry.getKey() + "]", entry.getValue()));
		}

		Iterator<CollectionFilter> filterIterator = filters.iterator();

		while (filterIterator.hasNext()) {
			CollectionFilter filter = filterIterator.next();
			params.add(new BasicNameValuePair(filter.getParamName(),
					filter.value));
		}

		Iterator<String> columnIt = resultColumns.iterator();

		while (columnIt.hasNext()) {
			String column = columnIt.next();
			params.add(new BasicNameValuePair("result_columns[]", column));
		}

		return params;
	}
	
	// Adds the collection filter, or replaces the value of an existing one.
	public final SearchParams addCollection(String collectionName) {
		CollectionFilter filter = new CollectionFilter("collection",
				collectionName);

		// contains and indexOf use name-only equality. So addCollection("a") followed by
		// addCollection("b") leaves one filter, sent as search_parameters[filters][collection]=b.
		if (!filters.contains(filter))
			filters.add(filter);
		else {
			filters.get(filters.indexOf(filter)).setValue(filter.value);
		}
		// Returns this so that calls can be chained.
		return this;
	}

	public static final class CollectionFilter {
		private final String name;
		private String value;
		
		private CollectionFilter(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public final String getParamName() {
			return "search_parameters[filters][" + name + "]";
		}

		public final void setValue(String value) {
			this.value = value;
		}

		// Filters are equal when they share a name, whatever their values.
		@Override
		public boolean equals(Object o) {
			return ((o instanceof CollectionFilter))
					&& (((CollectionFilter) o).name.equals(name));
		}

	}
	
}
