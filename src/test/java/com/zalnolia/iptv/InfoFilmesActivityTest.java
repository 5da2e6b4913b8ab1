/*
 * Opens InfoFilmesActivity for one stub film, stream 1001, changing only its category between
 * tests. It checks the loaded details, the player intent, the resume prompt, favourites and the
 * VLC path. open builds the intent and runs the activity to resumed; play clicks the play
 * container and returns the next intent Robolectric recorded. Saved progress is written with
 * DatabaseHelper.salvarProgresso before the play click, and it decides whether a dialog appears
 * first.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalnolia.iptv.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoFilmesActivityTest {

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
        // Clearing again here removes the "99" adult category that the favourite test adds,
        // alongside the clear in setUp.
        AdultContentHelper.clearAdultCategories();
        server.stop();
    }

    @Test
    public void showsVodInfoAndPlayOpensPlayerWithTheMovieExtras() {
        InfoFilmesActivity a = open("10");
        // The test waits for the synopsis to arrive from the stub before it reads the other
        // fields.
        TestSupport.waitUntil(() -> text(a, R.id.txtSinopseFilme).equals("Um agente aposentado volta para uma última missão."));
        assertEquals("Missão Final", text(a, R.id.txtTituloFilmeInfo));
        assertEquals("2025-02-14", text(a, R.id.txtAnoFilme));
        assertEquals("7.4/10", text(a, R.id.txtNotaImdbFilme));
        assertEquals("Ação", text(a, R.id.txtGeneroFilme));
        // The 7.4/10 score also appears as stars, consistent with 7.4 / 2 = 3.7 within a tolerance
        // of 0.3.
        assertEquals(3.7f, ((RatingBar) a.findViewById(R.id.ratingFilme)).getRating(), 0.3f);

        Intent player = play(a);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(server.baseUrl(), player.getStringExtra("dns"));
        assertEquals(TestSupport.USER, player.getStringExtra("user"));
        assertEquals(TestSupport.PASS, player.getStringExtra("pass"));
        assertEquals("1001", player.getStringExtra("stream_id"));
        assertEquals("filme", player.getStringExtra("tipo"));
        assertEquals("mp4", player.getStringExtra("stream_ext"));
        assertEquals("Missão Final", player.getStringExtra("nome"));
        assertEquals("10", player.getStringExtra("category_id"));
        // With no saved progress, the player starts at 0.
        assertEquals(0, player.getIntExtra("resume_time", -1));
    }

    @Test
    public void savedProgressPastTenSecondsAsksRetomarOrDoInicio() {
        // A saved position of 125000 ms out of 300000 is past the ten-second mark, so play asks
        // first; 125 s appears in the message as "2 minutos".
        db.salvarProgresso("1001", "Missão Final", "", 125000, 300000, "filme", null, "VOD", server.baseUrl(), "10");
        InfoFilmesActivity a = open("10");
        a.findViewById(R.id.btnPlayFilmeContainer).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Continuar Assistindo", ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
        assertTrue(((TextView) d.findViewById(R.id.dialogMessage)).getText().toString().contains("2 minutos"));
        assertEquals("RETOMAR", ((TextView) d.findViewById(R.id.btnPositive)).getText().toString());
        assertEquals("DO INÍCIO", ((TextView) d.findViewById(R.id.btnNegative)).getText().toString());
        // RETOMAR resumes at the saved 125000 ms, while DO INÍCIO below starts at 0.
        d.findViewById(R.id.btnPositive).performClick();
        assertEquals(125000, shadowOf(a).getNextStartedActivity().getIntExtra("resume_time", -1));

        a.findViewById(R.id.btnPlayFilmeContainer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("resume_time", -1));

        // Saving again at 9000 ms, under ten seconds, makes play start at 0 with no new dialog,
        // which the unchanged dialog count confirms.
        db.salvarProgresso("1001", "Missão Final", "", 9000, 300000, "filme", null, "VOD", server.baseUrl(), "10");
        int shown = ShadowDialog.getShownDialogs().size();
        assertEquals(0, play(a).getIntExtra("resume_time", -1));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void favouriteTogglesButAnAdultCategoryIsRefused() {
        InfoFilmesActivity a = open("10");
        a.findViewById(R.id.btnFavoritoFilme).performClick();
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        // The favourite is stored as a "filme" entry keyed by the stub's URL.
        assertEquals("Missão Final", db.buscarFavoritos("filme", server.baseUrl()).get(0).getNome());
        a.findViewById(R.id.btnFavoritoFilme).performClick();
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        assertTrue(db.buscarFavoritos("filme", server.baseUrl()).isEmpty());

        // Once "99" is registered as adult, a film opened under that category cannot be made a
        // favourite and nothing is saved.
        AdultContentHelper.addAdultCategoryId("99");
        open("99").findViewById(R.id.btnFavoritoFilme).performClick();
        assertEquals("Não é permitido favoritar conteúdo adulto", ShadowToast.getTextOfLatestToast());
        assertFalse(db.isFavorito("1001", server.baseUrl()));
    }

    @Test
    public void vlcPlayerNotInstalledIsReported() {
        TestSupport.app().getSharedPreferences("SmartView", Context.MODE_PRIVATE).edit().putString("player_tipo", "vlc").commit();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves. The test expects a toast and no started activity.
        shadowOf((android.app.Application) TestSupport.app()).checkActivities(true); // no org.videolan.vlc here
        InfoFilmesActivity a = open("10");
        a.findViewById(R.id.btnPlayFilmeContainer).performClick();
        assertEquals("Player nao instalado!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    private InfoFilmesActivity open(String categoryId) {
        // Every call uses the same stream 1001, title, empty cover and mp4 extension; only
        // category_id changes.
        Intent it = new Intent(TestSupport.app(), InfoFilmesActivity.class).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS).putExtra("stream_id", "1001")
                .putExtra("nome", "Missão Final").putExtra("capa", "").putExtra("stream_ext", "mp4")
                .putExtra("category_id", categoryId);
        return Robolectric.buildActivity(InfoFilmesActivity.class, it).setup().get();
    }

    private static Intent play(InfoFilmesActivity a) {
        a.findViewById(R.id.btnPlayFilmeContainer).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only newer
        // starts, or null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(InfoFilmesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
