/*
 * Shared helpers for the Robolectric tests: a single stub server on port 8093, the port in
 * Constant's URLs, started at most once and stoppable, plus a wait loop that drives the main
 * looper.
 */
package com.fenvevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvevia.server.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

class TestSupport {

    static HttpServer server;

    static void startServer() throws Exception {
        // A running server is reused, since starting a second one on the same port would fail to
        // bind.
        if (server == null) server = StubServer.start(8093);
    }

    static void stopServer() {
        // Requires a running server; it stops with no grace delay so the port is released right
        // away.
        server.stop(0);
        server = null;
    }

    // Lets the HTTP client's callbacks run on the main looper until done, for ten seconds at most.
    static void await(BooleanSupplier done) throws InterruptedException {
        // Returns quietly when time runs out, so callers must assert the outcome themselves.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
