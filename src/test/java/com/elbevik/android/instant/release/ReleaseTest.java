/*
 * Tests Release: syncing from ApiServer, saving a document image, uploading and downloading it,
 * the setters' validation codes, validity per type, and how save and importAll keep one row per id
 * or server id. Release operations report through TestSupport.Outcome. The releases table is read
 * back with TestSupport.query or with loadAll, which turns the asynchronous Release.loadAll
 * callback into a list. Validation failures are checked by the ReleaseException error code through
 * assertCode.
 */
package com.elbevik.android.instant.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.TestSupport.Outcome;
import com.elbevik.android.instant.member.MemberSession;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    @Test
    public void syncImportsReleasesAndASavedReleaseGoesUpAndComesBack() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        MemberSession session = TestSupport.signIn();
        String login = TestSupport.login();
        // A release named Anna is created on ApiServer with an image before the sync, so the sync
        // has exactly one to import.
        TestSupport.api("member/releases", login, Files.readAllBytes(TestSupport.jpeg(80, 60).toPath()),
                "release_name", "Anna");
        Outcome synced = new Outcome();
        session.sync(synced);
        assertTrue(synced.succeeded());
        ArrayList<Release> stored = loadAll();
        assertEquals(1, stored.size());
        assertEquals("Anna", stored.get(0).getTitle());
        // The imported release is stored locally with status 11.
        assertEquals(11, stored.get(0).getStatus());

        Release release = new Release(app);
        release.setType(2);
        release.setTitle("Bea Berg");
        release.setEmail("bea@example.com");
        Bitmap model = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        model.eraseColor(Color.RED);
        release.setImage(model);
        // saveDocument stores the release with status 8 and writes an image 1240 wide from a
        // 300-wide bitmap. The type and the platform go as JSON into the EXIF user comment.
        assertTrue(release.saveDocument());
        assertEquals(8, Release.findById(release.getId()).getStatus());
        File document = new File(release.getImageUri().getPath());
        assertEquals(1240, BitmapFactory.decodeFile(document.getPath()).getWidth());
        assertEquals("{\"type\":2,\"platform\":\"android\"}",
                new ExifInterface(document.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));

        Outcome uploaded = new Outcome();
        // After the upload the status becomes 11. The server lists the release second, after Anna,
        // and its release_id is kept as the elbevik id.
        release.uploadImage(uploaded);
        assertTrue(uploaded.succeeded());
        Release sent = Release.findById(release.getId());
        assertEquals(11, sent.getStatus());
        JSONArray remote = new JSONArray(TestSupport.api("member/releases", login, null));
        assertEquals("Bea Berg", remote.getJSONObject(1).getString("release_name"));
        assertEquals(remote.getJSONObject(1).getLong("release_id"), sent.getElbevikId());

        // The local file is deleted first, so the download has to write it again; a width of 1240
        // shows the same document came back.
        assertTrue(document.delete());
        Outcome downloaded = new Outcome();
        sent.downloadImage(downloaded);
        assertTrue(downloaded.succeeded());
        File copy = new File(Release.findById(release.getId()).getImageUri().getPath());
        assertEquals(1240, BitmapFactory.decodeFile(copy.getPath()).getWidth());

        // With no one to tell, the download still stores the document
        assertTrue(copy.delete());
        // A null Outcome is accepted; with nothing to report completion, the test waits for the
        // file itself to appear.
        sent.downloadImage(null);
        TestSupport.await(copy::exists);

        // A release with no document fails at once
        Outcome refused = new Outcome();
        // A new Release that has no image fails its upload.
        new Release(app).uploadImage(refused);
        assertFalse(refused.succeeded());
    }

    @Test
    public void settersRefuseBadValuesAndNamesOrEmailsUsedTwice() throws Exception {
        Release release = new Release(ElbevikApp.getInstance());
        // An empty title fails with 2002. A title with extra spaces is trimmed and its inner runs
        // of spaces collapse to one.
        assertCode(2002, () -> release.setTitle(""));
        release.setTitle("  Studio   One ");
        assertEquals("Studio One", release.getTitle());
        // Names are compared ignoring case and spacing across the title, the model name and the
        // parent names, and each clash gives code 2010.
        assertCode(2010, () -> release.setModelName("studio one"));
        release.setParentName("Per Berg", 0);
        assertCode(2010, () -> release.setParentName("PER  BERG", 1));
        assertCode(2010, () -> release.setTitle("per berg"));
        assertCode(2006, () -> release.setParentName("", 0));
        assertNull(release.getParentName(0));

        // An address without @ gives 2000. Once the main email is set, the same address in another
        // case is refused as an alternate or a parent email with 2009.
        assertCode(2000, () -> release.setEmail("anna.example.com"));
        release.setEmail("anna@example.com");
        assertCode(2009, () -> release.setAlternateEmail("ANNA@example.com"));
        assertCode(2009, () -> release.setParentEmail("anna@example.com", 1));
        // An empty country gives 2003. Gender and ethnicity values outside the options give 2004
        // and 2005, while a null ethnicity is accepted.
        assertCode(2003, () -> release.setCountry(""));
        assertCode(2004, () -> release.setGender("Other"));
        assertCode(2005, () -> release.setEthnicity("Other"));
        release.setEthnicity(null);
    }

    @Test
    public void onlyAReleaseWithTheFieldsOfItsTypeIsValid() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        Release release = new Release(app);
        release.setTitle("Anna");
        release.setBirthday(Calendar.getInstance());
        release.setCountry("Norway");
        // Index 1 of getGenderOptions(app) is used as a gender value that the setter accepts.
        release.setGender(Release.getGenderOptions(app)[1]);
        release.setImage(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Type 2 needs an email on top of the common fields. Type 3 needs a parent name and email
        // instead, and an empty gender then makes it invalid again.
        release.setType(2);
        assertFalse(release.isValid());
        release.setEmail("anna@example.com");
        assertTrue(release.isValid());
        // A minor needs a parent instead
        release.setType(3);
        assertFalse(release.isValid());
        release.setParentName("Per Berg", 0);
        release.setParentEmail("per@example.com", 0);
        assertTrue(release.isValid());
        release.setGender("");
        assertFalse(release.isValid());
    }

    @Test
    public void saveUpdatesTheRowOfTheSameIdOrServerId() throws Exception {
        Release release = new Release(ElbevikApp.getInstance());
        release.setTitle("Anna");
        // The second save keeps the same id, so the row is updated rather than duplicated;
        // group_concat over all titles gives only Anne.
        release.save();
        int id = release.getId();
        release.setTitle("Anne");
        release.save();
        assertEquals(id, release.getId());
        assertEquals("Anne", TestSupport.query("select group_concat(title) from releases"));

        JSONArray server = new JSONArray("[{\"release_id\": 7, \"release_name\": \"Bea\","
                + " \"release_creation\": \"2020-01-02 03:04:05.0\"}]");
        // Importing the same server list twice leaves one row for elbevik_id 7 with status 11. The
        // total of 2 counts that row plus the local Anne.
        Release.importAll(server);
        Release.importAll(server);
        assertEquals("1", TestSupport.query("select count(*) from releases where elbevik_id=7 and status=11"));
        assertEquals("2", TestSupport.query("select count(*) from releases"));
    }

    /**
     * Waits for Release.loadAll's callback and returns the releases it delivered.
     */
    private static ArrayList<Release> loadAll() {
        ArrayList<Release> loaded = new ArrayList<Release>();
        boolean[] done = { false };
        Release.loadAll(releases -> {
            loaded.addAll(releases);
            done[0] = true;
        });
        TestSupport.await(() -> done[0]);
        return loaded;
    }

    /**
     * Runs the step, expects a ReleaseException, and compares its error code with the given one.
     */
    private static void assertCode(int code, ThrowingRunnable step) {
        assertEquals(code, assertThrows(ReleaseException.class, step).getErrorCode());
    }
}
