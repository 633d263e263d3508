/*
 * The constructor accepts a value and a flag, and keeps neither.
 */
package com.google.tagmanager;

final class h<T> {

    h(T o, boolean b) {
        // Nothing
    }
}
