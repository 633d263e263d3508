/*
 * Robolectric tests that drive ContentItem through the local contents table and the API: copying
 * and uploading a photo with its keyword, category and release, loading a member's media,
 * searching, deleting, saving, and turning statuses and categories into labels. Each test signs in
 * or signs up through TestSupport. It builds its data through ContentItem and Release or straight
 * through TestSupport.api, then checks the outcome three ways: SQL on the contents table via
 * TestSupport.query, broadcasts caught by TestSupport.listen, and JSON read back from the API.
 * Asynchronous steps are awaited with TestSupport.await on a condition, so a result list must be
 * filled by its callback before it is read.
 */
package com.elbevik.android.instant.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.astuetz.util.SearchQuery;
import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.R;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.TestSupport.Outcome;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.instant.release.Release;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentItemTest {

    /**
     * Follows one photo from a saved release through copy, save and upload, then checks the
     * broadcasts, the stored row, the metadata the API returns and the release's new status. A
     * second, empty file then checks that a failed upload is reported with that item's own content
     * id.
     */
    @Test
    public void copiedPhotoIsUploadedWithItsReleasesAndItsInfo() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        TestSupport.signIn();
        Release release = new Release(app);
        release.setType(2);
        release.setTitle("Anna");
        release.saveAsync();
        // Tasks run one after another, so the release is stored once the list comes
        List<Release> releases = new ArrayList<Release>();
        Release.loadAll(releases::addAll);
        // Reading releases.get(0) before the callback has delivered would throw on the still empty
        // list.
        TestSupport.await(() -> !releases.isEmpty());
        // The status is read before the upload so that the later check on the same release shows
        // the upload changed it.
        assertEquals(8, releases.get(0).getStatus());

        File original = TestSupport.jpeg(120, 90);
        ContentItem photo = new ContentItem(app, Uri.fromFile(original));
        photo.setTitle("Harbour at dawn");
        photo.addKeyword(0.1f, 0.2f, "harbour");
        photo.setCategoryId(1000000);
        photo.addRelease(release.getId(), 0.5f, 0.5f);
        Outcome copied = new Outcome();
        photo.copyImage(copied);
        assertTrue(copied.succeeded());
        // copyImage points the item's uri at a new file, so the two paths differ only if a real
        // copy was made.
        File copy = new File(photo.getUri().getPath());
        assertNotEquals(original, copy);
        // The pixel count comes from the image's size: 120 × 90 = 10800.
        assertEquals(120 * 90, photo.getPixelCount());
        // The row already holds the copy's path, so copyImage also stored the item and gave it the
        // content id used here.
        assertEquals(copy.getPath(), TestSupport.query("select uri from contents where id=" + photo.getContentId()));

        // Both listeners are registered before startUpload so no broadcast is missed. The end
        // listener takes the success and the failure action alike, so the await below ends either
        // way; the two action names are spelled as they stand, one with an underscore and one with
        // a hyphen.
        List<Intent> progress = TestSupport.listen("upload-progress");
        List<Intent> ends = TestSupport.listen("upload_success", "upload-failure");
        photo.startUpload();
        TestSupport.await(() -> !ends.isEmpty());
        assertEquals("upload_success", ends.get(0).getAction());
        // Progress runs on a scale from 0 to 1000, not 0 to 100.
        assertEquals(0, progress.get(0).getIntExtra("progress", -1));
        assertEquals(1000, progress.get(progress.size() - 1).getIntExtra("progress", -1));
        // Progress broadcasts carry the local content id as imageId, not the server id.
        assertEquals(photo.getContentId(), progress.get(1).getLongExtra("imageId", 0));
        // Status and server id are joined into one string, for example "2,5", so one query checks
        // both.
        assertEquals("2," + photo.getElbevikId(),
                TestSupport.query("select status || ',' || elbevik_id from contents where id=" + photo.getContentId()));
        JSONObject media = new JSONObject(TestSupport.api("media/" + photo.getElbevikId(), null, null));
        assertEquals("Harbour at dawn", media.getString("title"));
        assertEquals("harbour", media.getJSONArray("keywords").getJSONObject(0).getString("name"));
        assertEquals(1000000, media.getJSONObject("cat1").getInt("id"));
        assertEquals(11, Release.findById(release.getId()).getStatus());

        // The stand-in refuses an empty file
        ContentItem empty = new ContentItem(app, Uri.fromFile(File.createTempFile("empty", ".jpg", app.getCacheDir())));
        // The item is saved first so it has a content id to compare with the failure broadcast.
        empty.save();
        empty.startUpload();
        // ends still holds the first upload's success, so the wait is for a second entry.
        TestSupport.await(() -> ends.size() == 2);
        assertEquals("upload-failure", ends.get(1).getAction());
        assertEquals(empty.getContentId(), ends.get(1).getLongExtra("imageId", 0));
    }

    /**
     * Two media are uploaded straight to the API under the member's login, bypassing ContentItem.
     * downloadMedia must then store both as rows with status 0 under the member's id, with their
     * thumbnail addresses, and set the members-oldest flag.
     */
    @Test
    public void downloadMediaStoresTheMembersMedia() throws Exception {
        MemberSession session = TestSupport.signIn();
        String login = TestSupport.login();
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(80, 60).toPath());
        String first = TestSupport.api("media", login, photo);
        String second = TestSupport.api("media", login, photo);
        Outcome loaded = new Outcome();
        ContentItem.downloadMedia(0, 0, loaded);
        assertTrue(loaded.succeeded());
        // The subquery sorts by server id before group_concat, so two rows give "first,second"
        // whatever order they were inserted in.
        assertEquals(first + "," + second, TestSupport.query("select group_concat(elbevik_id) from"
                + " (select elbevik_id from contents where status=0 and member_id=" + session.getMemberId() + " order by elbevik_id)"));
        assertTrue(TestSupport.query("select thumbnail from contents where elbevik_id=" + first).endsWith("media/" + first + "/image"));
        assertTrue(ElbevikApp.getInstance().isMembersOldestLoaded());
        // Clearing the flag and reading it back through its preference key shows the flag is kept
        // in the app's preferences.
        ElbevikApp.getInstance().setMembersOldestLoaded(false);
        assertFalse(ElbevikApp.getInstance().getPreference(ElbevikApp.IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS));
    }

    @Test
    public void searchReturnsTheMatchesInKeyOrder() throws Exception {
        // Three media are indexed with the title "Harbour i" and the login as a keyword, so only
        // they hold both search words. ApiServer.search puts each later match first for the order
        // "date", giving indexes 2, 1, 0; skipping the first leaves 1 then 0.
        String login = TestSupport.signUp();
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(80, 60).toPath());
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < 3; i++) {
            ids.add(Long.valueOf(TestSupport.api("media", login, photo)));
            TestSupport.api("media/info", login, null, "content_id", "" + ids.get(i),
                    "indexation_data[given_name]", "Harbour " + i, "indexation_data[keyword_originals][]", login);
        }
        // This fourth media is never indexed, so it has no title or keywords and cannot match a
        // word search.
        TestSupport.api("media", login, photo);

        // Newest first, from the second one
        List<ContentItem> found = new ArrayList<ContentItem>();
        ContentItem.search(new SearchQuery(login + " harbour", "date", 1), found::addAll);
        TestSupport.await(() -> !found.isEmpty());
        assertEquals(Arrays.asList(ids.get(1), ids.get(0)),
                Arrays.asList(found.get(0).getElbevikId(), found.get(1).getElbevikId()));
        // The order check already needs at least two results; this also rules out a third.
        assertEquals(2, found.size());
        assertEquals("Harbour 1", found.get(0).getTitle());
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() throws Exception {
        File file = TestSupport.jpeg(40, 30);
        ContentItem photo = new ContentItem(ElbevikApp.getInstance(), Uri.fromFile(file));
        photo.save();
        ContentItem.delete((int) photo.getContentId());
        assertFalse(file.exists());
        assertNull(ContentItem.findById((int) photo.getContentId()));
    }

    @Test
    public void deleteKeepsTheRowOnlyWhenTheFileCannotGo() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        File gone = TestSupport.jpeg(40, 30);
        ContentItem photo = new ContentItem(app, Uri.fromFile(gone));
        photo.save();
        // The file is removed behind the item's back, so delete has no file left to remove and
        // must still drop the row.
        assertTrue(gone.delete());
        ContentItem.delete((int) photo.getContentId());
        assertNull(ContentItem.findById((int) photo.getContentId()));

        // A folder that holds a file cannot be deleted
        File folder = new File(app.getCacheDir(), "album");
        folder.mkdir();
        new File(folder, "photo.jpg").createNewFile();
        ContentItem album = new ContentItem(app, Uri.fromFile(folder));
        album.save();
        // File.delete returns false for a folder that is not empty, so delete throws code 3011 and
        // the row stays.
        assertEquals(3011, assertThrows(UploadJobException.class, () -> ContentItem.delete((int) album.getContentId())).getErrorCode());
        assertNotNull(ContentItem.findById((int) album.getContentId()));
    }

    @Test
    public void saveUpdatesItsRowAndKeepsEachKeywordOnce() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        ContentItem photo = new ContentItem(app, Uri.fromFile(TestSupport.jpeg(40, 30)));
        photo.addKeyword(0.1f, 0.2f, "harbour");
        // The second "harbour" is dropped, so the first position (0.1, 0.2) is the one kept.
        photo.addKeyword(0.5f, 0.5f, "harbour");
        photo.addKeyword(0.3f, 0.4f, "boat");
        photo.save();
        photo.setTitle("Harbour");
        photo.save();
        // These changes are never saved, so reload must bring back the stored title and keywords.
        photo.setTitle("Not saved");
        photo.clearKeywords();
        app.getDatabaseHelper().getWritableDatabase().execSQL("update contents set creation=1000");
        photo.reload();
        assertEquals("1", TestSupport.query("select count(*) from contents"));
        assertEquals("Harbour", photo.getTitle());
        assertEquals("harbour, boat", photo.keywordsText());
        assertEquals(0.1f, photo.getKeywords().get(0).getX(), 0f);
        // A reloaded item keeps its creation date when saved again
        photo.save();
        assertEquals("1000", TestSupport.query("select creation from contents"));

        // An item from the server is found again by its server id, and counts as uploaded
        assertEquals(0, ContentItem.countUploaded(false));
        JSONObject json = new JSONObject("{\"id\": 42, \"title\": \"Boat\", \"thumbnail_url\": \"http://127.0.0.1/42\"}");
        new ContentItem(json).save();
        // json.put changes and returns the same object, so the second item has the same server id
        // 42 and must update the first row; two rows would show "Boat,Boat 2".
        new ContentItem(json.put("title", "Boat 2")).save();
        assertEquals("Boat 2", TestSupport.query("select group_concat(title) from contents where elbevik_id=42"));
        assertEquals(1, ContentItem.countUploaded(false));
    }

    @Test
    public void labelsFollowTheStatusAndTheCategory() {
        ElbevikApp app = ElbevikApp.getInstance();
        assertEquals(app.getString(R.string.image_status_moderation), ContentItem.statusLabel(app, 2));
        assertEquals(app.getString(R.string.image_status_accepted), ContentItem.statusLabel(app, 4));
        assertEquals(app.getString(R.string.image_status_refused), ContentItem.statusLabel(app, 5));
        assertEquals(app.getString(R.string.image_status_pending), ContentItem.statusLabel(app, -1));
        // Each category button's value names its category
        for (String name : new String[] { "abstract", "architecture", "fauna", "food", "landscape", "objects",
                "people", "sports", "textures", "transportation" }) {
            // Resources are looked up by name at runtime, so each category's integer and string
            // must both be named category_<name> for categoryName to map the value back to its
            // text.
            int value = app.getResources().getInteger(app.getResources().getIdentifier("category_" + name, "integer", app.getPackageName()));
            int text = app.getResources().getIdentifier("category_" + name, "string", app.getPackageName());
            assertEquals(app.getString(text), ContentItem.categoryName(app, value));
        }
        assertEquals("", ContentItem.categoryName(app, 11000000));
    }
}
