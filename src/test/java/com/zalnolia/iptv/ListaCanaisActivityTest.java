/*
 * Drives ListaCanaisActivity against a server started for each test and checks what it starts
 * next. The first test waits for five category rows and clicks a plain category, then an adult
 * one. The adult pick starts nothing until the PIN stored under senha_parental in the SmartView
 * preferences is entered. Its intent is then fed into CanaisActivity to confirm that the channels
 * load with no PIN prompt left open. The second test points the dns extra at a path the server
 * rejects and expects the spinner hidden and an error toast.
 */
package com.zalnolia.iptv;

import static com.zalnolia.iptv.TestSupport.enterPin;
import static com.zalnolia.iptv.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolia.iptv.stubs.StubServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J8: the older category list opens CanaisActivity on a pick, PIN first for an adult category. */
@RunWith(RobolectricTestRunner.class)
public class ListaCanaisActivityTest {
    /**
     * Created as a field initializer, so JUnit starts a fresh server for each test method because
     * it builds a new instance per test; tearDown stops it.
     */
    private final StubServer server = TestSupport.startStub();

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsCategoriesAndOpensChannelsWithPinForAdult() {
        TestSupport.allow(server);
        // commit() writes synchronously, unlike apply(), so "4321" is already stored before the
        // activity is built and the PIN is checked.
        TestSupport.app().getSharedPreferences("SmartView", Context.MODE_PRIVATE).edit().putString("senha_parental", "4321").commit();
        Intent in = new Intent(TestSupport.app(), ListaCanaisActivity.class)
                .putExtra("dns", server.baseUrl()).putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS);
        ListaCanaisActivity a = Robolectric.buildActivity(ListaCanaisActivity.class, in).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerCategorias);
        // Waiting on the row count instead of sleeping keeps the test independent of how long the
        // categories take to arrive.
        TestSupport.waitUntil(() -> rv.getChildCount() == 5);
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());

        row(rv, "Esportes").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CanaisActivity.class.getName(), next.getComponent().getClassName());
        // The Esportes row yields cat_id 1, and dns and pass are carried through unchanged so
        // CanaisActivity can query the same account.
        assertEquals("1", next.getStringExtra("cat_id"));
        assertEquals(server.baseUrl(), next.getStringExtra("dns"));
        assertEquals(TestSupport.PASS, next.getStringExtra("pass"));

        row(rv, "Adultos XXX").performClick();
        // A wrong PIN only toasts, so the assertNull below proves the adult pick is gated, not
        // merely delayed.
        enterPin("0000");
        assertEquals("Senha incorreta!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        enterPin("4321");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("4", next.getStringExtra("cat_id"));
        assertEquals("Adultos XXX", next.getStringExtra("cat_nome"));

        // CanaisActivity opens the pick, its PIN not asked again.
        ActivityController<CanaisActivity> c = Robolectric.buildActivity(CanaisActivity.class, next).setup();
        RecyclerView chans = c.get().findViewById(R.id.recyclerCanais);
        TestSupport.waitUntil(() -> chans.getAdapter() != null && chans.getAdapter().getItemCount() > 0);
        assertEquals("Adultos XXX", ((TextView) c.get().findViewById(R.id.txtTituloCategoria)).getText().toString());
        assertEquals(List.of("Canal Adulto XXX"), TestSupport.texts(chans, R.id.txtNomeCanal));
        // Whichever dialog was shown last must not be visible, so no PIN prompt stays open over
        // the channel list.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // CanaisActivity is taken through its full lifecycle here, before tearDown stops the
        // server it was loading from.
        c.pause().stop().destroy();
    }

    @Test
    public void serverErrorHidesSpinnerAndSaysSo() {
        TestSupport.allow(server);
        // The list link (get.php) given as the server address: the server answers 404.
        Intent in = new Intent(TestSupport.app(), ListaCanaisActivity.class).putExtra("dns", server.baseUrl() + "/get.php?type=m3u")
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS);
        ListaCanaisActivity a = Robolectric.buildActivity(ListaCanaisActivity.class, in).setup().get();
        // Only the spinner going to GONE is waited on, because the toast text is read right after
        // and must already be set by then.
        TestSupport.waitUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals("Erro ao conectar ao servidor IPTV", ShadowToast.getTextOfLatestToast());
    }
}
