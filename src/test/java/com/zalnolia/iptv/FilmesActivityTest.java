/*
 * Runs FilmesActivity against a local stub server and checks the category list, the recent-films
 * badge, and opening a film's info screen. It also covers accent-insensitive search, long-click
 * favourites, the paged continue-watching grid and the error shown when the server cannot be
 * reached. setUp starts the stub, passes it to TestSupport.allow and clears adult categories;
 * tearDown stops the stub. Most tests go through start, which waits for the six category cards
 * before touching either list.
 */
package com.zalnolia.iptv;

import static com.zalnolia.iptv.TestSupport.badges;
import static com.zalnolia.iptv.TestSupport.idle;
import static com.zalnolia.iptv.TestSupport.item;
import static com.zalnolia.iptv.TestSupport.pick;
import static com.zalnolia.iptv.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalnolia.iptv.stubs.StubServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilmesActivityTest {

    private StubServer server;
    private FilmesActivity activity;
    private RecyclerView cats, grid;

    @Before
    public void setUp() {
        server = TestSupport.startStub();
        TestSupport.allow(server);
        AdultContentHelper.clearAdultCategories();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void recentFilmsCarryNovoAndACategoryCardOpensItsInfo() {
        start();
        // Three fixed entries come first, followed by the three server categories in the order
        // shown.
        assertEquals(Arrays.asList("🆕 Recém Adicionados", "⏳ Continuar Assistindo", "★ Favoritos", "Ação", "Comédia", "Drama"),
                texts(cats, R.id.txtNomeCategoria));

        pick(cats, grid, "🆕 Recém Adicionados", 6);
        assertEquals(Arrays.asList("Missão Final", "Corrida Mortal", "O Último Resgate", "Férias em Família",
                "Risos na Cidade", "Caminhos do Sertão"), texts(grid, R.id.txtNomeCanalGrid));
        // Only the first two recent films carry the NOVO badge; the other four show empty badge
        // text.
        assertEquals(Arrays.asList("NOVO", "NOVO", "", "", "", ""), badges(grid));

        pick(cats, grid, "Ação", 3);
        // A film card opens InfoFilmesActivity rather than a player, passing the stub's base URL
        // as dns together with the film's id, extension and category.
        item(grid, 2).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoFilmesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl(), next.getStringExtra("dns"));
        assertEquals("1003", next.getStringExtra("stream_id"));
        assertEquals("O Último Resgate", next.getStringExtra("nome"));
        assertEquals("mkv", next.getStringExtra("stream_ext"));
        assertEquals("10", next.getStringExtra("category_id"));
    }

    @Test
    public void searchNeedsThreeCharactersAndIgnoresAccents() {
        start();
        EditText busca = activity.findViewById(R.id.editBuscaConteudo);
        TextView titulo = activity.findViewById(R.id.txtTituloCategoria);
        // Two letters fall short of the three-character minimum, so the title stays on the
        // starting category, Continuar Assistindo.
        busca.setText("mi");
        activity.findViewById(R.id.btnPesquisar).performClick();
        assertEquals("⏳ Continuar Assistindo", titulo.getText().toString());

        // "MISSAO", typed without the tilde and in capitals, must still find "Missão Final".
        busca.setText("MISSAO");
        activity.findViewById(R.id.btnPesquisar).performClick();
        assertEquals("Busca: MISSAO", titulo.getText().toString());
        // The test waits for exactly one result, and the stub's request log must then show a
        // get_vod_streams call.
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Missão Final"), texts(grid, R.id.txtNomeCanalGrid));
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("action=get_vod_streams UA")));
    }

    @Test
    public void longClickTogglesFavouriteShownUnderFavoritos() {
        start();
        pick(cats, grid, "Comédia", 2);
        assertTrue(item(grid, 0).performLongClick());
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        // The favourite star on the card is expected to be visible only after 50 ms of idle time.
        idle(50);
        assertEquals(View.VISIBLE, item(grid, 0).findViewById(R.id.imgFavoritoGrid).getVisibility());

        pick(cats, grid, "★ Favoritos", 1);
        assertEquals(Arrays.asList("Férias em Família"), texts(grid, R.id.txtNomeCanalGrid));
        item(grid, 0).performLongClick();
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        // Removal reaches the database: film 1004 is no longer a favourite for the stub's URL.
        assertFalse(new DatabaseHelper(activity).isFavorito("1004", server.baseUrl()));
    }

    @Test
    public void continuarShowsProgressAndPagesBy25OnScroll() {
        DatabaseHelper db = new DatabaseHelper(TestSupport.app());
        // Thirty entries are saved at 2500 of 10000 ms each. The first page shows 25 cards, and
        // each bar reads 2500 / 10000 = 25 percent.
        for (int i = 1; i <= 30; i++)
            db.salvarProgresso(String.valueOf(9000 + i), "Filme " + i, "", 2500, 10000, "filme", null, "VOD", server.baseUrl(), "10");
        start();
        TestSupport.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 25);
        ProgressBar progress = item(grid, 0).findViewById(R.id.progressFilme);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(25, progress.getProgress());

        // Scrolling far past the end loads the next page, growing the count from 25 to 30 with the
        // five remaining entries.
        grid.scrollBy(0, 100000);
        idle(300);
        assertEquals(30, grid.getAdapter().getItemCount());
    }

    @Test
    public void unreachableServerHidesTheSpinnerAndSaysSo() throws Exception {
        // A closed local port makes the category request fail; the activity must show the error
        // toast and hide loadingGrid.
        Intent it = new Intent(TestSupport.app(), FilmesActivity.class).putExtra("dns", "http://127.0.0.1:" + TestSupport.closedPort())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS);
        activity = Robolectric.buildActivity(FilmesActivity.class, it).setup().get();
        TestSupport.waitUntil(() -> "Erro ao carregar categorias".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingGrid).getVisibility());
    }

    private void start() {
        activity = Robolectric.buildActivity(FilmesActivity.class).setup().get();
        cats = activity.findViewById(R.id.recyclerCategorias);
        grid = activity.findViewById(R.id.recyclerFilmes);
        // Six cards means the three fixed entries and the three server categories have all
        // arrived; a short idle follows before the tests read the lists.
        TestSupport.waitUntil(() -> cats.getAdapter() != null && cats.getAdapter().getItemCount() == 6);
        idle(50);
    }
}
