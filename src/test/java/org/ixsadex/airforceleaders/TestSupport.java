package org.ixsadex.airforceleaders;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.ixsadex.airforceleaders.leadersapi.LeadersApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the Leaders API replacement, and waiting for the app's server replies, which
 * arrive on the main looper as on a device.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the replacement once per JVM and points the app at it (before ApiManager loads). */
    public static void startServer() {
        LeadersApiServer.start();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
