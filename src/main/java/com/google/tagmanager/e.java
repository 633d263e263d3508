package com.google.tagmanager;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

class e {

    /** Contain the last referrer code for a conversion event "conv" */
    private static Map<String, String> referrers;

    static {
        referrers = new HashMap<String, String>();
    }

    /**
     * Update the referrer
     * 
     * @param context
     *            Current context
     * @param referrer
     *            New referrer code
     */
    static void a(Context context, String referrer) {

        // Change general code
        a_2.a(context, "gtm_install_referrer", "referrer", referrer);

        // Try to parse the code for search conversion event
        final String conv = Uri.parse("http://hostname/?" + referrer).getQueryParameter("conv");
        if (conv != null && conv.length() > 0) {

            // Save this new conversion code in the current cache
            referrers.put(conv, referrer);

            // Change the preference conversion code
            a_2.a(context, "gtm_click_referrers", conv, referrer);
        }
    }

    static void a(String ref) {
        synchronized (e.class) {}
    }
}
