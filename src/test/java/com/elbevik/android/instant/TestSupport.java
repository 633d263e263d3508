package com.elbevik.android.instant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.elbevik.android.instant.member.MemberSession;
import com.elbevik.android.stub.ApiServer;

import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: the API stand-in, waiting for asynchronous results, a signed-in member.
 */
public final class TestSupport {
    public static final String PASSWORD = "secret1";

    private static int members = 0;

    static {
        ApiServer.start();
    }

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, so that results that background work posts
     * to the main thread arrive; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A login that no earlier test has used on the stand-in.
     */
    public static String newLogin() {
        return "member" + (++members) + "x" + System.nanoTime();
    }

    /**
     * Signs a new member up through the app's session, which then signs in; returns once the
     * member's data has arrived.
     */
    public static MemberSession signIn() throws Exception {
        String login = newLogin();
        Bundle bundle = new Bundle();
        bundle.putString("login", login);
        bundle.putString("password", PASSWORD);
        bundle.putString("email", login + "@example.com");
        bundle.putInt("country_id", 75);
        MemberSession session = ElbevikApp.getInstance().getInstantRepository();
        session.register(bundle);
        await(() -> session.isLoggedIn() && session.getMemberId() != 0);
        return session;
    }
}
