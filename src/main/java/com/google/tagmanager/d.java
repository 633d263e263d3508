package com.google.tagmanager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class d {

    /**
     * Marker interface for registered keys
     */
    interface a_2 {}

    /**
     * A map of registered keys
     */
    private final ConcurrentHashMap<a_2, Integer> a;

    static {
        new Object();
    }

    /**
     * Default
     */
    d() {
        // Only the map is kept; the other objects are created and discarded.
        this.a = new ConcurrentHashMap<a_2, Integer>();
        new HashMap<>();
        new ReentrantLock();
        new LinkedList<>();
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
        final Integer reference = Integer.valueOf(0);
        a.put(name, reference);
    }
}
