/*
 * A plain JUnit test that needs no Robolectric runner, unlike the other tests here.
 */
package com.google.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NTest {

    @Test
    public void aNumberKeepsItsValueAndOrder() {
        assertEquals(300L, n.a(300L).longValue());
        assertEquals("-7", n.a(-7L).toString());
        assertTrue(n.a(2L).compareTo(n.a(3L)) < 0);
    }
}
