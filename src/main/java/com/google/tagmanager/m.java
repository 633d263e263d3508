package com.google.tagmanager;

/**
 * No equals or hashCode is overridden, so as a key in d each instance is distinct by identity.
 */
final class m implements d.a_2 {

    /**
     * Default
     * 
     * @param source
     *            Related object, unused
     */
    m(l source) {
        // Nothing to do
    }
}
