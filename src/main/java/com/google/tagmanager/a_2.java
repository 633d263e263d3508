package com.google.tagmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class a_2 implements d.a_2 {

    /**
     * The context argument is not kept.
     */
    public a_2(Context ctx) {}

    /**
     * Set a new preference
     * 
     * @param ctx
     *            Current context
     * @param preferenceName
     *            Preference name (like "gtm_click_referrers")
     * @param key
     *            Key value
     * @param value
     *            Associate string value
     */
    @SuppressLint("CommitPrefEdits")
    static void a(Context ctx, String preferenceName, String key,
            String value) {
        SharedPreferences sp = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        // Put value to the preferences
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);

        // Apply when available, otherwise commit on a background thread
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) edit.apply();
        else new Thread(new k(edit)).start();
    }
}
