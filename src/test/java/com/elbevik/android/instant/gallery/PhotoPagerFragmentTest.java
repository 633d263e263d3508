/*
 * Checks the collection pager. Two media from one signed-up creator are put on ApiServer, then the
 * test signs in through TestSupport, opens section 1 and reads the pages through the fragment's
 * photoAdapter and pagerAdapter fields. Finally it taps a grid cell and builds
 * PhotoPreviewActivity from the started intent to check the title, the creator and the info rows.
 */
package com.elbevik.android.instant.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.activity.MainActivity;
import com.elbevik.android.instant.activity.PhotoPreviewActivity;
import com.elbevik.android.stub.ApiServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoPagerFragmentTest {

    @Test
    public void collectionPagesShowResultsAndATapOpensThePreviewWithCreatorAndStats() throws Exception {
        // The collection holds every member's media: only this test's.
        ApiServer.reset();
        // signUp returns the login. It is used to upload the media and later as the expected
        // creator name.
        String creator = TestSupport.signUp();
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(40, 30).toPath());
        String older = TestSupport.api("media", creator, photo);
        TestSupport.api("media/info", creator, null, "content_id", older, "indexation_data[given_name]", "Fjord",
                "indexation_data[keyword_originals][]", "water");
        String newer = TestSupport.api("media", creator, photo);
        TestSupport.api("media/info", creator, null, "content_id", newer, "indexation_data[given_name]", "Glacier");
        // Both media are set to state 4 before the collection loads, and both are then expected in
        // its pages.
        ApiServer.setMediaState(Long.parseLong(older), 4);
        ApiServer.setMediaState(Long.parseLong(newer), 4);
        TestSupport.signIn();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.drawer_section_1).performClick();
        TestSupport.await(() -> main.findViewById(R.id.photo_pager) != null);
        // The fragment is read from main_content only after the pager view exists. Its adapter
        // fields are reached directly, which works because the test shares the fragment's package.
        PhotoPagerFragment pager = (PhotoPagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content);

        // The first page has the newest first, the second the server's own order.
        TestSupport.await(() -> pager.photoAdapter.getCount() >= 2 && grid(pager, 0).getChildCount() >= 2);
        assertEquals("Glacier", pager.photoAdapter.getItem(0).getTitle());
        ((ViewPager) main.findViewById(R.id.photo_pager)).setCurrentItem(1);
        TestSupport.await(() -> pager.photoAdapter.getCount() >= 2 && "Fjord".equals(pager.photoAdapter.getItem(0).getTitle()));

        TestSupport.await(() -> grid(pager, 1).getChildCount() >= 2);
        // The first cell of page 1's grid is Fjord, so the started intent must carry the older
        // media's id as a long.
        grid(pager, 1).getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PhotoPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Long.parseLong(older), intent.getLongExtra("elbevik_image_id", 0));

        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        TestSupport.await(() -> ((TextView) preview.findViewById(R.id.photo_preview_title)).getText().toString().equals("Fjord"));
        assertEquals(preview.getString(R.string.instant_collection_creator_name, creator),
                ((TextView) preview.findViewById(R.id.photo_preview_subtitle)).getText().toString());
        ListView info = (ListView) preview.findViewById(R.id.photo_preview_list_view);
        // Waits until every item of the info list has a laid-out child, so the last child really
        // is the last item.
        TestSupport.await(() -> info.getChildCount() == info.getCount() && info.getCount() > 0);
        String last = ((TextView) info.getChildAt(info.getChildCount() - 1).findViewById(R.id.picture_info_text)).getText().toString();
        // The last row is the sales and views line formatted with 0 and 0, while the first row
        // holds the keyword water.
        assertEquals(preview.getString(R.string.photo_preview_sales_views, 0, 0), last);
        assertEquals("water", ((TextView) info.getChildAt(0).findViewById(R.id.picture_info_text)).getText().toString());
    }

    private static GridView grid(PhotoPagerFragment pager, int page) {
        // Reads the grid from the page fragment's view, so that page's view must already be
        // created when this is called.
        return (GridView) pager.pagerAdapter.getItem(page).getView().findViewById(R.id.photo_page_grid);
    }
}
