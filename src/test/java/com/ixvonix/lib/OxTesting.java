package com.ixvonix.lib;

import android.os.Looper;

import com.ixvonix.stub.OXAdServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the OX tests: the ad-server stand-in, and waiting for answers from its threads. */
public final class OxTesting {

    /** Starts a stand-in signing with the manifest's OX_SECRET and points AdSdk at it. */
    public static OXAdServer start() throws Exception {
        // Signs with the same secret the manifest carries as OX_SECRET, so requests verify.
        return start("ox-test-secret");
    }

    public static OXAdServer start(String secret) throws Exception {
        OXAdServer server = new OXAdServer(secret);
        AdSdk.getInstance().setApiUrl(server.start());
        return server;
    }

    public static void stop(OXAdServer server) {
        server.stop();
        // Null puts AdSdk back on its default API URL.
        AdSdk.getInstance().setApiUrl(null);
    }

    /** Runs the main looper and its clock (20 ms a step) until the condition holds; fails after 5 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Advances the main looper's clock so delayed posts run, not only those already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // The 5 s limit is wall-clock time, not looper time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the server and client threads real time to answer between steps.
            Thread.sleep(20);
        }
    }
}
