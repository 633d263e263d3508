package com.google.tagmanager;

import android.util.Log;

public class g {

    /** Desired log level */
    private int level = 4;

    /**
     * Default, nothing to do
     */
    g() {
        // Empty on purpose
    }

    /**
     * Show an error message
     * 
     * @param message
     *            Message to show
     */
    public void a(String message) {
        // With the default level 4, level - 1 is 3: errors and warnings are logged, but info and
        // verbose messages are not.
        if (level - 1 <= 4) {
            Log.e("GoogleTagManager", message);
        }
    }

    /**
     * Show a warning
     * 
     * @param message
     *            Message to show
     */
    public void b(String message) {
        if (level - 1 <= 3) {
            Log.w("GoogleTagManager", message);
        }
    }

    /**
     * Show an info message, if any
     * 
     * @param message
     *            Message to show
     */
    public void c(String message) {
        if (level - 1 <= 2) {
            Log.i("GoogleTagManager", message);
        }
    }

    /**
     * Show a verbose message, if any
     * 
     * @param message
     *            Message to show
     */
    public void d(String message) {
        if (level - 1 <= 0) {
            Log.v("GoogleTagManager", message);
        }
    }
}
