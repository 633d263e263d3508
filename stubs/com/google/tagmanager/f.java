// Stand-in for the Tag Manager runtime's logger, which no registry serves: the static a(String)
// that com.google.tagmanager.o calls, logging errors through the g logger.
package com.google.tagmanager;

final class f {
    private static final g logger = new g();

    static void a(String message) {
        logger.a(message);
    }
}
