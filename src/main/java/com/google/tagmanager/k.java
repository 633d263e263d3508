package com.google.tagmanager;

import android.content.SharedPreferences;

/**
 * Commits a shared preferences editor when run
 */
final class k implements Runnable {

    /** Shared Preferences editor */
    private SharedPreferences.Editor editor;

    /**
     * Default
     * 
     * @param edit
     *            Related shared preferences editor
     */
    k(SharedPreferences.Editor edit) {
        this.editor = edit;
    }

    /**
     * Commit the editor
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        // The commit blocks the calling thread and its result is ignored, so this is meant to run
        // off the caller's thread.
        this.editor.commit();
    }
}
