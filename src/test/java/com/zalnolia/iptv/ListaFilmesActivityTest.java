/*
 * Checks ListaFilmesActivity, the movie category screen, against a server started before each
 * test. The main test seeds a favourite and a partly watched film in DatabaseHelper under the
 * server URL. It then expects those two local entries above the server's categories. Next it
 * clicks a server category and the continue-watching entry, and builds FilmesActivity from each
 * resulting intent to check the titles listed. The second test sends a wrong password and expects
 * the categories error toast with the spinner hidden.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolia.iptv.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListaFilmesActivityTest {

    /**
     * Reassigned in setUp so each test gets its own server, which tearDown stops.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startStub();
        TestSupport.allow(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsLocalEntriesThenServerCategoriesAndOpensFilmes() {
        DatabaseHelper db = new DatabaseHelper(TestSupport.app());
        // Film 1001 saved as a favourite under this server's URL, which is what brings the MEUS
        // FAVORITOS entry into the list.
        db.alternarFavorito(new Canal("filme", "Missão Final", "", "1001"), "filme", server.baseUrl());
        // Saves progress of 5000 against 10000 for film 1002, the only item the continue entry
        // should later show.
        db.salvarProgresso("1002", "Corrida Mortal", "", 5000, 10000, "filme", null, "VOD", server.baseUrl(), "10");
        Intent it = new Intent(TestSupport.app(), ListaFilmesActivity.class).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS);
        ListaFilmesActivity a = Robolectric.buildActivity(ListaFilmesActivity.class, it).setup().get();
        RecyclerView rv = a.findViewById(R.id.recyclerCategoriasFilmes);
        TestSupport.waitUntil(() -> rv.getAdapter() != null);
        // The adapter can be set before rows are laid out; idling the main looper 100 ms lets the
        // view holders exist, so findViewHolderForAdapterPosition below does not return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtNomeCategoria)).getText().toString());
        // Local entries come first, then the server categories as served, so position 3 is Comédia
        // and position 1 is the continue entry.
        assertEquals(Arrays.asList("❤️ MEUS FAVORITOS", "⭐ CONTINUAR ASSISTINDO", "Ação", "Comédia", "Drama"), names);

        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FilmesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl(), next.getStringExtra("dns"));
        assertEquals(TestSupport.USER, next.getStringExtra("user"));
        assertEquals(TestSupport.PASS, next.getStringExtra("pass"));
        // 11 is the id the server gives Comédia; dns, user and pass pass through so FilmesActivity
        // queries the same account.
        assertEquals("11", next.getStringExtra("cat_id"));
        assertOpens(next, "Comédia", Arrays.asList("Férias em Família", "Risos na Cidade"));

        // The continue entry must open FilmesActivity listing only the film saved with progress,
        // not the favourite.
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertOpens(shadowOf(a).getNextStartedActivity(), "⭐ CONTINUAR ASSISTINDO", Arrays.asList("Corrida Mortal"));
    }

    @Test
    public void wrongPasswordHidesTheSpinnerAndSaysSo() {
        Intent it = new Intent(TestSupport.app(), ListaFilmesActivity.class).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", "4321");
        ListaFilmesActivity a = Robolectric.buildActivity(ListaFilmesActivity.class, it).setup().get();
        TestSupport.waitUntil(() -> "Erro ao carregar categorias".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.loadingFilmesCat).getVisibility());
    }

    /** FilmesActivity started with the pick shows that category under its name. */
    private static void assertOpens(Intent pick, String title, List<String> films) {
        // A real FilmesActivity is built from the picked intent alone, so its extras must be
        // enough to load the category.
        FilmesActivity f = Robolectric.buildActivity(FilmesActivity.class, pick).setup().get();
        RecyclerView grid = f.findViewById(R.id.recyclerFilmes);
        // Waits for the exact count, not just any items, so the text comparison sees the complete
        // list.
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == films.size());
        assertEquals(title, ((TextView) f.findViewById(R.id.txtTituloCategoria)).getText().toString());
        assertEquals(films, TestSupport.texts(grid, R.id.txtNomeCanalGrid));
    }
}
