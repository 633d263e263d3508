/*
 * Checks the name=value pairs that IndexationData and SearchParams give the API, in the order
 * their RequestParams yields them.
 */
package com.elbevik.android.net;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexationDataTest {

    @Test
    public void paramsNameEachFieldAsTheApiReadsIt() {
        IndexationData data = new IndexationData(42);
        data.put("given_name", "Harbour");
        data.setKeywords(new ArrayList<String>(Arrays.asList("boat", "sea")));
        data.setReleaseIds(new ArrayList<Long>(Arrays.asList(7L)));
        // Each keyword and release id becomes its own pair under a name ending in [], since
        // repeated names are how the API collects a list; content_id comes first, ahead of the
        // indexation_data fields.
        assertEquals(Arrays.asList("content_id=42", "indexation_data[given_name]=Harbour",
                "indexation_data[keyword_originals][]=boat", "indexation_data[keyword_originals][]=sea",
                "indexation_data[release_ids][]=7"), pairs(data.toParams()));

        // A second collection replaces the first
        SearchParams search = new SearchParams();
        search.put("words", "harbour");
        // addCollection returns the params, so the calls chain.
        search.addCollection("editorial").addCollection("instant");
        assertEquals(Arrays.asList("search_parameters[words]=harbour", "search_parameters[filters][collection]=instant"),
                pairs(search.toParams()));
    }

    /**
     * Flattens the pairs in iteration order, so the assertions also check order.
     */
    private static List<String> pairs(RequestParams params) {
        List<String> pairs = new ArrayList<String>();
        for (NameValuePair pair : params) {
            pairs.add(pair.getName() + "=" + pair.getValue());
        }
        return pairs;
    }
}
