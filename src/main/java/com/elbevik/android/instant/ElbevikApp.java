/*
 * Application subclass that builds the process-wide services once in onCreate and hands them out
 * through a static instance and getters. The network checker, the "user" preferences file, the API
 * client, the camera controller, the database helper and the member session are all created there,
 * so any getter called before onCreate returns null. The members-oldest-loaded flag is mirrored in
 * preferences and read back at start, while the foreground flag lives only in memory. clearSession
 * removes the stored session values and resets them on the API client.
 */
package com.elbevik.android.instant;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewConfiguration;

import com.elbevik.android.instant.camera.CameraController;
import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.net.ApiClient;
import com.newrelic.agent.android.NewRelic;

import java.lang.reflect.Field;

public class ElbevikApp extends Application {

    public static final String IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS =
            "IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS";

    /**
     * Set in onCreate and null until then, so getInstance must not be called before the framework
     * creates the application.
     */
    private static ElbevikApp instance = null;

    private ConnectivityManager connectivityManager;

    private ApiClient apiClient;

    private CameraController cameraHelper;

    private ElbevikDatabaseHelper databaseHelper;

    private SharedPreferences preferences;

    private MemberSession instantRepository;

    /**
     * Cached copy of the IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS preference, loaded in onCreate and
     * kept in step by setMembersOldestLoaded.
     */
    private boolean membersOldestLoaded;

    /**
     * Memory only and never persisted, so it starts false in each new process.
     */
    private boolean foreground = false;

    public static ElbevikApp getInstance() {
        return instance;
    }

    public final CameraController getCameraHelper() {
        return cameraHelper;
    }

    public final void putPreference(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, blocking the calling thread until the value is stored.
        editor.commit();
    }

    public final void setMembersOldestLoaded(boolean loaded) {
        this.membersOldestLoaded = loaded;
        // Updating both the field and the preference keeps the next process start consistent with
        // this one.
        putPreference(IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS, loaded);
    }

    public final boolean getPreference(String key) {
        // A key that was never written reads as false.
        return preferences.getBoolean(key, false);
    }

    public final void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public final ElbevikDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public final MemberSession getInstantRepository() {
        return instantRepository;
    }

    public final SharedPreferences getUserPreferences() {
        return preferences;
    }

    public final ApiClient getApiClient() {
        return apiClient;
    }

    public final boolean isNetworkAvailable() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network gives null, which counts as unavailable; a network that is still
        // connecting counts as available.
        return (networkInfo != null)
                ? (networkInfo.isConnectedOrConnecting())
                : (false);
    }

    public final boolean isMembersOldestLoaded() {
        return membersOldestLoaded;
    }

    public final boolean isForeground() {
        return foreground;
    }

    public final void clearSession() {
        SharedPreferences.Editor editor = preferences.edit();

        // Both session keys are removed in one commit, and the API client is reset too, so the
        // stored and in-memory sessions stay in step.
        editor.remove("session_id");
        editor.remove("session_timestamp");
        editor.commit();

        apiClient.setSessionId(null);
        apiClient.setSessionTimestamp(0);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before any service below is built.
        instance = this;

        NewRelic.withApplicationToken("YOUR_NEW_RELIC_APP_TOKEN").start(this);

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        preferences = getSharedPreferences("user", Context.MODE_PRIVATE);
        apiClient = new ApiClient(this, "YOUR_API_KEY");

        cameraHelper = new CameraController();

        databaseHelper = new ElbevikDatabaseHelper(getApplicationContext());

        // Restores the value saved by setMembersOldestLoaded; on first start it is false.
        membersOldestLoaded = getPreference(IS_MEMBERS_OLDEST_INSTANT_LOADED_PREFS);

        instantRepository = new MemberSession();

        // Make the framework treat the device as having no hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private to the framework, so reflection is needed. On devices without
            // it the exception is swallowed and the menu-key setting stays as the system reports
            // it.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignore) {
        }
    }
}
