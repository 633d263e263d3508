/*
 * Loading this class calls o.a(), initializing o, and wraps its default value unused.
 */
package com.google.tagmanager;

final class j {

    // Default
    static {
        new h<>(o.a(), true);
    }

}
