/*
 * Drives SeriesActivity against the test server. start() opens it and waits for five category
 * rows, three fixed entries followed by the server's Séries Drama and Séries Comédia. The tests
 * then pick categories, read titles and NOVO or EP NOVO badges from the grid, and check the intent
 * a card starts. Other tests cover a category answer that arrives after another pick, a category
 * request that fails, and a history entry whose name and cover are refreshed from the server's
 * series data.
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
public class SeriesActivityTest {

    /**
     * The cover the server reports for series 2001, compared only as text.
     */
    private static final String COVER = "http://127.0.0.1:9/capas/fronteira.jpg";
    private StubServer server;
    private SeriesActivity activity;
    /**
     * Set by start(), which every test except the failing-categories one calls first.
     */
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
    public void categoriesShowNovoAndEpNovoAndACardOpensSeriesInfo() {
        start();
        assertEquals(Arrays.asList("🆕 Recém Adicionados", "⏳ Continuar Assistindo", "★ Favoritos", "Séries Drama", "Séries Comédia"),
                texts(cats, R.id.txtNomeCategoria));

        pick(cats, grid, "Séries Comédia", 2);
        assertEquals(Arrays.asList("Vizinhos Barulhentos", "Casa Cheia"), texts(grid, R.id.txtNomeCanalGrid));
        // In Comédia the first series carries NOVO and the second EP NOVO.
        assertEquals(Arrays.asList("NOVO", "EP NOVO"), badges(grid));

        pick(cats, grid, "Séries Drama", 2);
        assertEquals(Arrays.asList("Fronteira Norte", "Arquivo Secreto"), texts(grid, R.id.txtNomeCanalGrid));
        // Only the first Drama series is badged; an unbadged card reads as an empty string.
        assertEquals(Arrays.asList("NOVO", ""), badges(grid));
        item(grid, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoSeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2001", next.getStringExtra("series_id"));
        assertEquals("Fronteira Norte", next.getStringExtra("series_nome"));
        assertEquals(COVER, next.getStringExtra("series_cover"));
        assertEquals("20", next.getStringExtra("category_id"));
        // A card opened from a server category is not marked as coming from continue watching,
        // unlike in the history test below.
        assertFalse(next.getBooleanExtra("from_continue", false));
    }

    @Test
    public void aListArrivingAfterAnotherCategoryWasPickedIsDropped() throws Exception {
        start();
        // Rows 3 and 4 are Drama and Comédia, after the three fixed entries.
        View drama = item(cats, 3), comedia = item(cats, 4);
        comedia.performClick();
        // Comédia's list is answered and handed to the UI thread, which has not run it yet, when Drama is picked.
        for (int i = 0; i < 250 && !server.requests().toString().contains("category_id=21"); i++) Thread.sleep(20);
        // Half a second more so Comédia's answer is ready before Drama is clicked.
        Thread.sleep(500);
        drama.performClick();
        TestSupport.waitUntil(() -> grid.getAdapter().getItemCount() > 0);
        // The grid must end up with Drama's list, Comédia's late answer having been dropped.
        assertEquals(Arrays.asList("Fronteira Norte", "Arquivo Secreto"), texts(grid, R.id.txtNomeCanalGrid));
    }

    @Test
    public void categoriesFailingStopTheSpinnerAndSaySo() throws Exception {
        activity = Robolectric.buildActivity(SeriesActivity.class, new Intent(TestSupport.app(), SeriesActivity.class)
                .putExtra("dns", "http://127.0.0.1:" + TestSupport.closedPort())).setup().get();
        TestSupport.waitUntil(() -> "Erro ao carregar categorias".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingGrid).getVisibility());
    }

    @Test
    public void historyNameAndCoverAreRefreshedFromGetSeries() {
        DatabaseHelper db = new DatabaseHelper(TestSupport.app());
        // Episode 3002 of series 2001 is saved under the short name Fronteira with an empty cover,
        // which the screen should replace with the series name and cover.
        db.salvarProgresso("3002", "Fronteira Norte - S01E02 - A Carga", "", 60000, 100000, "serie", "2001", "Fronteira",
                server.baseUrl(), "20");
        start();
        // The refresh reaches the database asynchronously, so the name is waited for before the
        // cover is checked.
        TestSupport.waitUntil(() -> "Fronteira Norte".equals(db.buscarItensPorTipo("serie", server.baseUrl()).get(0).getNome()));
        assertEquals(COVER, db.buscarItensPorTipo("serie", server.baseUrl()).get(0).getLogo());
        idle(50);
        assertEquals(Arrays.asList("Fronteira Norte"), texts(grid, R.id.txtNomeCanalGrid));
        assertEquals(Arrays.asList("NOVO"), badges(grid));

        item(grid, 0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("2001", next.getStringExtra("series_id"));
        // Opened from history, the intent is marked from_continue.
        assertTrue(next.getBooleanExtra("from_continue", false));
    }

    private void start() {
        activity = Robolectric.buildActivity(SeriesActivity.class).setup().get();
        cats = activity.findViewById(R.id.recyclerCategorias);
        grid = activity.findViewById(R.id.recyclerFilmes);
        // Waits for all five categories, then idles 50 ms so rows are laid out before item() and
        // pick() look them up.
        TestSupport.waitUntil(() -> cats.getAdapter() != null && cats.getAdapter().getItemCount() == 5);
        idle(50);
    }
}
