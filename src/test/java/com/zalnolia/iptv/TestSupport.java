package com.zalnolia.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolia.iptv.stubs.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The row at pos of a list, scrolled into view and laid out. */
    static View item(RecyclerView rv, int pos) {
        idle(50);
        rv.scrollToPosition(pos);
        idle(50);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** The text of view textId in each row of a list. */
    static List<String> texts(RecyclerView rv, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            out.add(((TextView) item(rv, i).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** The name in each visible row of a channel or category list. */
    static List<String> names(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(label(rv.getChildAt(i)));
        return out;
    }

    private static String label(View row) {
        TextView t = row.findViewById(R.id.txtNomeCanal);
        if (t == null) t = row.findViewById(R.id.txtNomeCategoria);
        return t.getText().toString();
    }

    /** The visible row of a channel or category list that shows name. */
    static View row(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) if (label(rv.getChildAt(i)).equals(name)) return rv.getChildAt(i);
        throw new AssertionError(name + " not in " + names(rv));
    }

    /** Types pin into the showing parental PIN dialog and confirms it. */
    static void enterPin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.edtSenhaParental)).setText(pin);
        d.findViewById(R.id.btnAcessarSenhaParental).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** On a category sidebar and its grid (activity_filmes_grid): clicks the category, waits for its items. */
    static void pick(RecyclerView cats, RecyclerView grid, String category, int expected) {
        item(cats, texts(cats, R.id.txtNomeCategoria).indexOf(category)).performClick();
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == expected);
    }

    /** The NOVO / EP NOVO badge of each card of a grid, "" where none shows. */
    static List<String> badges(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TextView badge = item(grid, i).findViewById(R.id.txtBadgeNovo);
            out.add(badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "");
        }
        return out;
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
