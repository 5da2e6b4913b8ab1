/*
 * Opens InfoSeriesActivity for stub series 2001 and checks its details, season and episode lists,
 * and the player intent for an episode. It also covers the resume prompts, the continue-watching
 * entry and autoplay into the next episode. open merges the test's extras with fixed series extras
 * and waits for the synopsis, so every test starts after the series info has loaded. Progress is
 * seeded with watched, against a length of 100000 ms, before the screen opens; the chosen episode
 * and resume time come from that record.
 */
package com.zalnolia.iptv;

import static com.zalnolia.iptv.TestSupport.idle;
import static com.zalnolia.iptv.TestSupport.item;
import static com.zalnolia.iptv.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoSeriesActivityTest {

    /**
     * Titles of the three season-1 episodes as the stub returns them; E2 is stream 3002 and E3 is
     * stream 3003.
     */
    private static final String E1 = "Fronteira Norte - S01E01 - Chegada", E2 = "Fronteira Norte - S01E02 - A Carga",
            E3 = "Fronteira Norte - S01E03 - Emboscada";
    private StubServer server;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        server = TestSupport.startStub();
        TestSupport.allow(server);
        db = new DatabaseHelper(TestSupport.app());
        AdultContentHelper.clearAdultCategories();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsSeasonsAndEpisodesAndAnEpisodeClickPlaysIt() {
        InfoSeriesActivity a = open(new Intent());
        assertEquals("Fronteira Norte", text(a, R.id.txtNomeSerieTopo));
        assertEquals("2023-03-01", text(a, R.id.txtAnoSerie));
        assertEquals("Drama, Policial", text(a, R.id.txtGeneroSerie));
        assertEquals("8.3/10", text(a, R.id.txtNotaImdb));
        // The episode lists stay hidden until btnEscolherEpisodio is pressed, and pressing it also
        // hides the top info block.
        assertEquals(View.GONE, a.findViewById(R.id.layoutListasEpisodios).getVisibility());

        a.findViewById(R.id.btnEscolherEpisodio).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutListasEpisodios).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layoutInfoTopo).getVisibility());
        RecyclerView seasons = a.findViewById(R.id.recyclerTemporadas), episodes = a.findViewById(R.id.recyclerEpisodios);
        assertEquals(Arrays.asList("Temporada 1", "Temporada 2"), texts(seasons, R.id.txtNomeTemporada));
        assertEquals(Arrays.asList(E1, E2, E3), texts(episodes, R.id.txtTituloEpisodio));

        // Index 1 is E2. is_ultimo_temporada is false here, but true for E3, the season's last
        // episode, in the continue test.
        item(episodes, 1).performClick();
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        assertEquals("3002", p.getStringExtra("stream_id"));
        assertEquals("serie", p.getStringExtra("tipo"));
        assertEquals(E2, p.getStringExtra("nome"));
        assertEquals("2001", p.getStringExtra("id_serie"));
        // nome_categoria carries the series name, not a category name.
        assertEquals("Fronteira Norte", p.getStringExtra("nome_categoria"));
        assertEquals(0, p.getIntExtra("resume_time", -1));
        assertEquals("1", p.getStringExtra("temporada_atual"));
        assertEquals(3, p.getIntExtra("proximo_episodio_index", -1));
        assertEquals(E3, p.getStringExtra("proximo_episodio_titulo"));
        assertFalse(p.getBooleanExtra("is_ultimo_temporada", true));

        // Picking the second season swaps the episode list to that season's two episodes after a
        // short idle.
        item(seasons, 1).performClick();
        idle(50);
        assertEquals(Arrays.asList("Fronteira Norte - S02E01 - Retorno", "Fronteira Norte - S02E02 - Acerto de Contas"),
                texts(episodes, R.id.txtTituloEpisodio));

        a.findViewById(R.id.btnFavoritoSerie).performClick();
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        assertEquals("Fronteira Norte", db.buscarFavoritos("serie", server.baseUrl()).get(0).getNome());
    }

    @Test
    public void episodePastTenSecondsAsksRetomarOrReiniciar() {
        // 30000 of 100000 ms is 30 percent, shown on the episode's bar, and is past ten seconds,
        // so a click asks before playing.
        watched("3002", 30000);
        InfoSeriesActivity a = open(new Intent());
        a.findViewById(R.id.btnEscolherEpisodio).performClick();
        RecyclerView episodes = a.findViewById(R.id.recyclerEpisodios);
        ProgressBar bar = item(episodes, 1).findViewById(R.id.progressEpisodio);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(30, bar.getProgress());

        item(episodes, 1).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("RETOMAR", ((TextView) d.findViewById(R.id.btnPositive)).getText().toString());
        assertEquals("REINICIAR", ((TextView) d.findViewById(R.id.btnNegative)).getText().toString());
        // RETOMAR resumes at 30000 ms; REINICIAR, clicked on a fresh dialog, starts at 0.
        d.findViewById(R.id.btnPositive).performClick();
        assertEquals(30000, shadowOf(a).getNextStartedActivity().getIntExtra("resume_time", -1));
        item(episodes, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("resume_time", -1));
    }

    @Test
    public void continuarResumesTheLastEpisodeOrTheNextPastNinetyPercent() {
        watched("3002", 30000);
        InfoSeriesActivity a = open(new Intent().putExtra("from_continue", true));
        // 30000 ms is 30 s, which shows as 0m in the progress text, while the overall bar shows
        // 30.
        assertEquals("Atual: T1 E2 • 0m assistidos", text(a, R.id.txtInfoProgresso));
        assertEquals(30, ((ProgressBar) a.findViewById(R.id.progressSerieGeral)).getProgress());
        a.findViewById(R.id.btnContinuarAssistindo).performClick();
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals("3002", p.getStringExtra("stream_id"));
        assertEquals(30000, p.getIntExtra("resume_time", -1));

        // At 95000 of 100000 ms the episode is 95 percent watched, past the ninety-percent mark,
        // so continuing moves on to E3 (3003) from 0.
        watched("3002", 95000);
        a = open(new Intent().putExtra("from_continue", true));
        assertEquals("Atual: T1 E3", text(a, R.id.txtInfoProgresso));
        a.findViewById(R.id.btnContinuarAssistindo).performClick();
        p = shadowOf(a).getNextStartedActivity();
        assertEquals("3003", p.getStringExtra("stream_id"));
        assertEquals(0, p.getIntExtra("resume_time", -1));
        // E3 is the last episode of season 1 and a second season exists, so both flags are true.
        assertTrue(p.getBooleanExtra("is_ultimo_temporada", false));
        assertTrue(p.getBooleanExtra("tem_proxima_temporada", false));
    }

    @Test
    public void autoplayExtrasPlayTheNextEpisodeAndCrossToTheNextSeason() {
        // After 3002, autoplay stays in season 1 with 3003. After 3003, the season's last episode,
        // it crosses to 3004 in season 2 and starts from 0.
        Intent p = autoplayAfter("3002");
        assertEquals("3003", p.getStringExtra("stream_id"));
        assertEquals("1", p.getStringExtra("temporada_atual"));

        p = autoplayAfter("3003");
        assertEquals("3004", p.getStringExtra("stream_id"));
        assertEquals("2", p.getStringExtra("temporada_atual"));
        assertEquals(0, p.getIntExtra("resume_time", -1));
    }

    private Intent autoplayAfter(String episodeId) {
        // With autoplay_next, target_series_id and current_episode_id set, the screen starts the
        // player on its own; 600 ms of idling passes before the intent is read.
        InfoSeriesActivity a = open(new Intent().putExtra("autoplay_next", true).putExtra("target_series_id", "2001")
                .putExtra("current_episode_id", episodeId));
        idle(600);
        Intent p = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), p.getComponent().getClassName());
        return p;
    }

    private void watched(String episodeId, long position) {
        // The 100000 ms length makes positions read directly as percentages, so 30000 is 30
        // percent.
        db.salvarProgresso(episodeId, "ep", "", position, 100000, "serie", "2001", "Fronteira Norte", server.baseUrl(), "20");
    }

    private InfoSeriesActivity open(Intent extras) {
        // The caller's extras go in first, so the fixed dns, credentials, series and category
        // extras set after them win on any clash.
        Intent it = new Intent(TestSupport.app(), InfoSeriesActivity.class).putExtras(extras).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS).putExtra("series_id", "2001")
                .putExtra("series_nome", "Fronteira Norte").putExtra("series_cover", "").putExtra("category_id", "20");
        InfoSeriesActivity a = Robolectric.buildActivity(InfoSeriesActivity.class, it).setup().get();
        // Waiting on the synopsis ensures the stub's series info has been applied before any test
        // reads the screen.
        TestSupport.waitUntil(() -> text(a, R.id.txtSinopseSerie).equals("Policiais de fronteira investigam uma rede de contrabando."));
        idle(50);
        return a;
    }

    private static String text(InfoSeriesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
