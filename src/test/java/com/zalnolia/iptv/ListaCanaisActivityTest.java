package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolia.iptv.stubs.StubServer;

import java.util.ArrayList;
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
    private final StubServer server = TestSupport.startStub();

    @After
    public void tearDown() {
        server.stop();
    }

    private static View row(RecyclerView rv, String name) {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            String t = ((TextView) rv.getChildAt(i).findViewById(R.id.txtNomeCategoria)).getText().toString();
            if (t.equals(name)) return rv.getChildAt(i);
            seen.add(t);
        }
        throw new AssertionError(name + " not in " + seen);
    }

    private static void pin(String value) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edtSenhaParental)).setText(value);
        d.findViewById(R.id.btnAcessarSenhaParental).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsCategoriesAndOpensChannelsWithPinForAdult() {
        TestSupport.allow(server);
        TestSupport.app().getSharedPreferences("SmartView", Context.MODE_PRIVATE).edit().putString("senha_parental", "4321").commit();
        Intent in = new Intent(TestSupport.app(), ListaCanaisActivity.class)
                .putExtra("dns", server.baseUrl()).putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS);
        ListaCanaisActivity a = Robolectric.buildActivity(ListaCanaisActivity.class, in).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerCategorias);
        TestSupport.waitUntil(() -> rv.getChildCount() == 5);
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());

        row(rv, "Esportes").performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CanaisActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("cat_id"));
        assertEquals(server.baseUrl(), next.getStringExtra("dns"));
        assertEquals(TestSupport.PASS, next.getStringExtra("pass"));

        row(rv, "Adultos XXX").performClick();
        pin("0000");
        assertEquals("Senha incorreta!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        pin("4321");
        next = shadowOf(a).getNextStartedActivity();
        assertEquals("4", next.getStringExtra("cat_id"));
        assertEquals("Adultos XXX", next.getStringExtra("cat_nome"));

        // CanaisActivity opens the pick, its PIN not asked again.
        ActivityController<CanaisActivity> c = Robolectric.buildActivity(CanaisActivity.class, next).setup();
        RecyclerView chans = c.get().findViewById(R.id.recyclerCanais);
        TestSupport.waitUntil(() -> chans.getAdapter() != null && chans.getAdapter().getItemCount() > 0);
        assertEquals("Adultos XXX", ((TextView) c.get().findViewById(R.id.txtTituloCategoria)).getText().toString());
        assertEquals(List.of("Canal Adulto XXX"), TestSupport.texts(chans, R.id.txtNomeCanal));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        c.pause().stop().destroy();
    }
}
