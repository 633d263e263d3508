/*
 * Tests MemberSession against ApiServer and the account, preferences and connectivity services
 * that Robolectric provides. Events records listener and step callbacks as strings in the order
 * they arrive, so each test compares the whole sequence at once. Network loss is simulated by
 * setting the shadow ConnectivityManager's active network to null, after which the session reports
 * code 10000. Background results are polled with TestSupport.await, and the refresh-time fields
 * are set and read directly from the same package.
 */
package com.elbevik.android.instant.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;

import com.elbevik.android.instant.ElbevikApp;
import com.elbevik.android.instant.StepListener;
import com.elbevik.android.instant.TestSupport;
import com.elbevik.android.instant.release.Release;
import com.elbevik.android.instant.upload.ContentItem;
import com.elbevik.android.net.ApiException;
import com.elbevik.android.net.ApiResponse;
import com.elbevik.android.net.ResponseListener;
import com.elbevik.android.stub.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class MemberSessionTest {

    @Test
    public void signInAddsTheAccountAndLoadsMemberStatsAndReleases() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        // signUp creates a member and returns its login. A release and one media are put on
        // ApiServer for that member before the session signs in.
        String login = TestSupport.signUp();
        byte[] photo = Files.readAllBytes(TestSupport.jpeg(80, 60).toPath());
        TestSupport.api("member/releases", login, photo, "release_name", "Anna");
        TestSupport.api("media", login, photo);
        MemberSession session = app.getInstantRepository();
        Events events = new Events();
        // One Events instance sees both the failed and the successful login, so their order shows
        // in a single list.
        session.setListener(events);

        // A wrong password ends the session
        List<Intent> logouts = TestSupport.listen("member-logout");
        // A wrong password reports code 4001 through onRequestError and broadcasts member-logout,
        // and no account is added.
        session.login(login, "wrong");
        TestSupport.await(() -> !logouts.isEmpty());
        assertEquals(Arrays.asList("request 4001"), events.seen);
        assertEquals(0, accounts().length);

        // With the right password the session fetches member data: one uploaded media is counted,
        // and the release Anna is stored with status 11.
        session.login(login, TestSupport.PASSWORD);
        TestSupport.await(() -> session.nbMediaUploaded == 1
                && "1".equals(TestSupport.query("select count(*) from releases where title='Anna' and status=11")));
        assertEquals(Arrays.asList("request 4001", "ready"), events.seen);
        assertEquals(login, accounts()[0].name);
        // The account is stored under the login together with the password, and a session_id is
        // written to the user preferences.
        assertEquals(TestSupport.PASSWORD, AccountManager.get(app).getPassword(accounts()[0]));
        assertTrue(session.isLoggedIn());
        assertEquals(login + "@example.com", session.getEmail());
        assertTrue(app.getUserPreferences().contains("session_id"));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        // With no active network, login throws straight away with code 10000 instead of reporting
        // through the listener.
        assertEquals(10000, assertThrows(ApiException.class, () -> session.login(login, TestSupport.PASSWORD)).getCode());

        // Credits and stats that could not be refreshed offline are refreshed once back online
        session.memberRefreshTime = 0;
        session.statsRefreshTime = 0;
        session.getNbCredits();
        session.getNbMediaAccepted();
        network.setActiveNetworkInfo(online);
        session.getNbCredits();
        session.getNbMediaAccepted();
        TestSupport.await(() -> session.memberRefreshTime > 0 && session.statsRefreshTime > 0);
    }

    @Test
    public void registerCreatesTheMemberOnTheStandInThenSignsIn() throws Exception {
        MemberSession session = TestSupport.signIn();
        String login = TestSupport.login();
        JSONObject member = new JSONObject(TestSupport.api("member", login, null));
        assertEquals(login + "@example.com", member.getString("email"));
        assertEquals(75, member.getInt("country_id"));
        assertEquals(2, member.getInt("language_id"));
        assertEquals(member.getLong("id"), session.getMemberId());
        assertTrue(session.isLoggedIn());

        // A login that is taken already is refused
        Events events = new Events();
        session.setListener(events);
        Bundle again = new Bundle();
        again.putString("login", login);
        again.putString("password", TestSupport.PASSWORD);
        again.putString("email", "other@example.com");
        session.register(again);
        TestSupport.await(() -> !events.seen.isEmpty());
        assertEquals(Arrays.asList("login 4004"), events.seen);
    }

    @Test
    public void passwordReminderIsSentAtMostOnceInFiveMinutes() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        String email = TestSupport.signUp() + "@example.com";
        // The same second argument, 1, is passed on every call; this first call must reach
        // ApiServer exactly once.
        MemberSession.sendPasswordReminder(email, "1");
        TestSupport.await(() -> ApiServer.remindersSent(email) == 1);

        MemberSession.sendPasswordReminder(email, "1");
        // The client sends one request after another, so once this one is answered a second
        // reminder would have arrived
        boolean[] answered = { false };
        // getUserStats(true, ...) serves only as a marker request, so both callbacks set the flag:
        // success and failure both mean it was answered.
        app.getApiClient().getUserStats(true, new ResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                answered[0] = true;
            }

            @Override
            public void onFailure(ApiResponse response) {
                answered[0] = true;
            }
        });
        TestSupport.await(() -> answered[0]);
        assertEquals(1, ApiServer.remindersSent(email));

        SharedPreferences preferences = app.getUserPreferences();
        // Moving the stored send time back by 300001 ms, one more than five minutes of 300000 ms,
        // lets the next reminder through. commit writes synchronously, so the new value is in
        // place before the call.
        preferences.edit().putLong("last_send_password", preferences.getLong("last_send_password", 0) - 300001).commit();
        MemberSession.sendPasswordReminder(email, "1");
        TestSupport.await(() -> ApiServer.remindersSent(email) == 2);
    }

    @Test
    public void profileEditChangesTheStandInAndTheSession() throws Exception {
        MemberSession session = TestSupport.signIn();
        // A freshly signed-in member's state is 0 before completeProfile runs.
        assertEquals(0, session.getState());
        // completeProfile is expected to set Bergen, Strandveien 1, Ida Berg and 5003, which are
        // then checked on ApiServer and in the session.
        TestSupport.completeProfile(session);
        JSONObject member = new JSONObject(TestSupport.api("member", TestSupport.login(), null));
        assertEquals("Bergen", member.getString("city"));
        assertEquals("Strandveien 1", member.getString("address"));
        assertEquals("Ida Berg", session.getDisplayName());
        assertEquals("5003", session.getZipcode());

        // An edit whose new data cannot be fetched, the network gone meanwhile, reports only that
        Events events = new Events();
        // setCallback takes the StepListener side of Events, so profile edits show up as added or
        // removed entries.
        session.setCallback(events);
        Bundle city = new Bundle();
        city.putString("city", "Oslo");
        session.updateProfile(city);
        // The network is dropped after updateProfile starts. The edit's follow-up fetch then
        // fails, and only onStepFailed with 10000 is recorded, with no onStepDone.
        shadowOf((ConnectivityManager) ElbevikApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TestSupport.await(() -> !events.seen.isEmpty());
        assertEquals(Arrays.asList("removed 10000"), events.seen);
    }

    @Test
    public void logoutRemovesTheAccountTheMemberFileAndTheRows() throws Exception {
        ElbevikApp app = ElbevikApp.getInstance();
        MemberSession session = TestSupport.signIn();
        TestSupport.await(() -> session.statsRefreshTime > 0);
        File photo = TestSupport.jpeg(80, 60);
        new ContentItem(app, Uri.fromFile(photo)).save();
        Release release = new Release(app);
        release.setTitle("Anna");
        release.save();
        // Sign-in has written a non-empty member file, so the checks after logout can show that it
        // was removed.
        assertTrue(app.getFileStreamPath("member").length() > 0);

        List<Intent> logouts = TestSupport.listen("member-logout");
        // Logout must remove the account, the member file, the saved content's photo file, the
        // contents and releases rows and the session_id, then broadcast member-logout.
        session.logout();
        TestSupport.await(() -> !logouts.isEmpty());
        assertEquals(0, accounts().length);
        assertFalse(session.isLoggedIn());
        assertFalse(app.getFileStreamPath("member").exists());
        assertFalse(photo.exists());
        assertEquals("0", TestSupport.query("select count(*) from contents"));
        assertEquals("0", TestSupport.query("select count(*) from releases"));
        assertNull(app.getUserPreferences().getString("session_id", null));
    }

    private static Account[] accounts() {
        // Counts only accounts of type com.elbevik.android, so other accounts on the device do not
        // affect the result.
        return AccountManager.get(ElbevikApp.getInstance()).getAccountsByType("com.elbevik.android");
    }

    // Keeps the session and profile edit events in the order they come
    private static final class Events implements MemberListener, StepListener {
        /**
         * Each callback appends a prefix and its argument: ready, request, login, added or
         * removed.
         */
        final List<String> seen = new ArrayList<String>();

        @Override
        public void onSessionReady() {
            seen.add("ready");
        }

        @Override
        public void onRequestError(int code) {
            seen.add("request " + code);
        }

        @Override
        public void onLoginError(int code) {
            seen.add("login " + code);
        }

        @Override
        public void onStepDone(int type) {
            seen.add("added " + type);
        }

        @Override
        public void onStepFailed(int code) {
            seen.add("removed " + code);
        }
    }
}
