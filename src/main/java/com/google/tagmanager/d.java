package com.google.tagmanager;

import java.util.concurrent.ConcurrentHashMap;

public final class d {

    /**
     * Marker interface for registered keys
     */
    interface a_2 {}

    /**
     * A map of registered keys
     */
    private final ConcurrentHashMap<a_2, Integer> keys;

    /**
     * Default
     */
    d() {
        this.keys = new ConcurrentHashMap<a_2, Integer>();
    }

    /**
     * Add a new key with the value 0
     * 
     * @param name
     *            Key to add
     */
    final void a(a_2 name) {
        // Every key maps to 0, and re-adding a key resets it. ConcurrentHashMap rejects a null
        // key.
        keys.put(name, 0);
    }
}
