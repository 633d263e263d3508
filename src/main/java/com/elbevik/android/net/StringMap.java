/*
 * A plain string-to-string HashMap with no members of its own.
 */
package com.elbevik.android.net;

import java.util.HashMap;

public final class StringMap extends HashMap<String, String> {
}
