package com.zalnolia.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zalnolia.iptv.stubs.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared test steps: waiting on the app's background work, and a free loopback port. */
final class TestSupport {

    private TestSupport() {}

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app answers on OkHttp threads). */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A loopback port where nothing listens. */
    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The loopback IPTV server and panel stand-in, serving stubs/data. */
    static StubServer startStub() {
        return StubServer.start(0, new File("stubs/data"));
    }

    /** A run's own setup, behind the access check: access allowed, the stub server saved, the panel pointed at it. */
    static void allow(StubServer server) {
        AccessGuard.markAllowed(app());
        new DatabaseHelper(app()).salvarConfiguracoes(server.baseUrl(), USER, PASS, "Servidor Teste");
        setPanelUrl(server.panelUrl());
    }

    static final String USER = "teste";
    static final String PASS = "1234";

    static void setPanelUrl(String url) {
        app().getSharedPreferences("SmartView", Context.MODE_PRIVATE).edit().putString("url_atual", url).commit();
    }
}
