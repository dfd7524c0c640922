package com.evviria.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.bridge.NetUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/** Shared test helpers: the portal stand-in, and waiting for background work to land. */
final class TestSupport {
    private TestSupport() {
    }

    /** The portal stand-in, started once, with its settings file's config and no requests kept. */
    static PortalServer portal() throws Exception {
        PortalServer portal = PortalServer.start();
        portal.settingsJson = new String(Files.readAllBytes(portal.root.resolve("settings.json")), StandardCharsets.UTF_8);
        portal.clearReceived();
        return portal;
    }

    /** Runs the IO executor's queue and the main looper until both are quiet. */
    static void drain() throws Exception {
        for (int i = 0; i < 4; i++) {
            NetUtil.IO_EXECUTOR.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the main looper on, 20 ms a step, until the condition holds, for work on threads of its own. */
    static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
