package com.elbevik.android.instant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.stub.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: the API stand-in, waiting for asynchronous results, a signed-in member.
 */
public final class TestSupport {
    /**
     * Every member made here, whether through the app or over HTTP, gets this password, and api
     * reuses it for Basic authentication.
     */
    public static final String PASSWORD = "secret1";

    /**
     * Counts the logins handed out by newLogin in this class loader.
     */
    private static int members = 0;

    static {
        ApiServer.start();
    }

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, so that results that background work posts
     * to the main thread arrive; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, so it also counts time spent sleeping and idling.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds never fails, however late.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the main-thread messages that background work has posted, which is where
            // most of the awaited results land.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep lets background threads make progress between polls instead of
                // spinning.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Gives the member a name, address, city, zipcode and country through the app's profile edit,
     * which makes the member's state 1; returns once the session has it.
     */
    public static void completeProfile(MemberSession session) {
        Bundle profile = new Bundle();
        profile.putString("firstname", "Ida");
        profile.putString("lastname", "Berg");
        profile.putString("address", "Strandveien 1");
        profile.putString("city", "Bergen");
        profile.putString("zipcode", "5003");
        profile.putInt("country_id", 75);
        session.updateProfile(profile);
        // If the state never reaches 1, await fails with "timed out" after ten seconds.
        await(() -> session.getState() == 1);
    }

    /**
     * A login that no earlier test has used on the stand-in.
     */
    public static String newLogin() {
        // For example, the third call gives "member3x" followed by the current nanoTime digits;
        // the time suffix keeps logins distinct even where the counter starts again from zero.
        return "member" + (++members) + "x" + System.nanoTime();
    }

    /**
     * Signs a new member up through the app's session, which then signs in; returns once the
     * member's data has arrived.
     */
    public static MemberSession signIn() throws Exception {
        String login = newLogin();
        Bundle bundle = new Bundle();
        bundle.putString("login", login);
        bundle.putString("password", PASSWORD);
        bundle.putString("email", login + "@example.com");
        bundle.putInt("country_id", 75);
        // This is the app-wide session, so tests that keep the returned object read the same state
        // the app's screens use.
        MemberSession session = ElbevikApp.getInstance().getInstantRepository();
        session.register(bundle);
        // Both checks are needed: the session reports signed in before the member data with its id
        // has arrived, and an id of 0 means that data is not there yet.
        await(() -> session.isLoggedIn() && session.getMemberId() != 0);
        return session;
    }

    /**
     * The login of the member signed in on the device.
     */
    public static String login() {
        // Takes the first account of the app's type; with no account signed in, the empty array
        // makes the index throw.
        return AccountManager.get(ElbevikApp.getInstance()).getAccountsByType("com.elbevik.android")[0].name;
    }

    /**
     * Signs a new member up on the stand-in over plain HTTP, without the app; returns the login.
     */
    public static String signUp() throws IOException {
        String login = newLogin();
        // The fields go in name-then-value order; a null login sends no Authorization header.
        api("member/signup", null, null, "login", login, "password", PASSWORD, "email", login + "@example.com",
                "language_id", "2", "country_id", "75");
        return login;
    }

    /**
     * Calls the stand-in over plain HTTP, outside the app, as the member of the login when there
     * is one: a multipart POST of the name and value pairs and the file when there are any, else a
     * GET. Returns the answer's body; an error answer throws.
     */
    public static String api(String path, String login, byte[] file, String... fields) throws IOException {
        // The key joins the query with the right separator: "member/signup" gets "?api_key=test",
        // while "a?b=1" gets "&api_key=test".
        String url = ElbevikApp.getInstance().getString(R.string.api_base_url) + path
                + (path.contains("?") ? "&" : "?") + "api_key=test";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (login != null) {
            String credentials = login + ":" + PASSWORD;
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // Only a request with something to send becomes a POST, because setDoOutput(true) switches
        // HttpURLConnection from GET to POST.
        if (file != null || fields.length > 0) {
            String boundary = "--TestBoundary7MA4YWxk";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Fields are read two at a time, so an odd count makes fields[i + 1] throw an
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i += 2) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                        + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (file != null) {
                // The file part always carries the form name "file" and the file name photo.jpg,
                // whatever the bytes are.
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"photo.jpg\"\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.write(file);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The delimiter with a trailing "--" closes the multipart body and must come after
            // every part.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.getOutputStream().write(body.toByteArray());
        }
        // For an HTTP status of 400 or more, getInputStream throws an IOException, which is how
        // error answers reach the caller.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A JPEG of one colour, made at run time in the app's cache.
     */
    public static File jpeg(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        // createTempFile picks a new name on every call, so repeated calls never overwrite an
        // earlier picture.
        File file = File.createTempFile("photo", ".jpg", ElbevikApp.getInstance().getCacheDir());
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        return file;
    }

    /**
     * The first column of the first row that the query gives in the app's database.
     */
    public static String query(String sql) {
        // stringForQuery throws when the query returns no rows, so a check for a missing row fails
        // loudly instead of returning null.
        return DatabaseUtils.stringForQuery(ElbevikApp.getInstance().getDatabaseHelper().getReadableDatabase(), sql, null);
    }

    /**
     * The intents of these actions that the app sends through LocalBroadcastManager from now on.
     */
    public static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered, so it keeps collecting for as long as the app
        // instance lives.
        LocalBroadcastManager.getInstance(ElbevikApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills on the main thread as broadcasts are delivered, so callers read it after
        // idling the looper or inside await.
        return received;
    }

    /**
     * An UploadCallback that keeps how the work ended.
     */
    public static final class Outcome implements UploadCallback {
        /**
         * Stays null until a callback runs; the boxed Boolean keeps "not ended yet" apart from
         * "failed".
         */
        private Boolean success;

        @Override
        public void onUploadSuccess() {
            success = true;
        }

        @Override
        public void onUploadFailure() {
            success = false;
        }

        /**
         * Waits for the end and tells whether it succeeded.
         */
        public boolean succeeded() {
            // If neither callback runs within ten seconds, await fails the test.
            await(() -> success != null);
            // The value is unboxed only after await has seen that it is no longer null.
            return success;
        }
    }
}
