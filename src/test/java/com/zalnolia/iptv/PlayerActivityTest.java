/*
 * Plays movies and episodes in PlayerActivity against the test server and checks the behaviour
 * around the stream. That covers the order of extension fallbacks, the user agent on every
 * request, resume and saved progress, and the aspect, audio and subtitle buttons. It also covers
 * carrying on after leaving for home, requesting a stalled stream again, and the end-of-episode
 * countdown. Intents are built from base() plus movie() or episode(). playUntil steps
 * Robolectric's main looper while ExoPlayer loads on its own threads. setUp clears adult
 * categories so each test starts with none registered.
 */
package com.zalnolia.iptv;

import static com.zalnolia.iptv.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalnolia.iptv.stubs.StubServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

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
    public void movieFallsBackToTheServedExtensionSeeksToResumeAndSavesProgress() {
        // mkv is requested first, and resume_time 1500 should put playback at or past 1500 ms once
        // ready.
        ActivityController<PlayerActivity> c = play(movie().putExtra("stream_ext", "mkv").putExtra("resume_time", 1500));
        Player player = player(c.get());
        // Steps of 100 ms of looper time, up to 200 rounds.
        playUntil(() -> player.getPlaybackState() == Player.STATE_READY, 100);
        assertTrue(player.getCurrentPosition() >= 1500);

        String base = "/movie/teste/1234/1001";
        List<String> paths = new ArrayList<>();
        // Each recorded request is the path, a space, then a UA tag, so every request, fallbacks
        // included, must carry StreamUserAgent's value.
        for (String r : server.requests()) {
            assertTrue(r, r.endsWith(" UA=" + StreamUserAgent.get(TestSupport.app())));
            String path = r.substring(0, r.indexOf(' '));
            // Repeats of one path are collapsed, so only the order of distinct paths is compared.
            if (!paths.contains(path)) paths.add(path);
        }
        // The player falls back from the requested mkv to ts and then to mp4, the extension the
        // server serves.
        assertEquals(Arrays.asList(base + ".mkv", base + ".ts", base + ".mp4"), paths);

        // Progress is read from the database only after pause, the lifecycle step this test relies
        // on to save it.
        c.pause();
        assertTrue(db.buscarTempo("1001", server.baseUrl()) >= 1500);
        assertTrue(db.buscarPercentualProgresso("1001", server.baseUrl()) >= 50);
        assertEquals("Missão Final", db.buscarItensPorTipo("filme", server.baseUrl()).get(0).getNome());
    }

    @Test
    public void audioSubtitleAndAspectButtonsAct() {
        PlayerActivity a = play(movie().putExtra("stream_ext", "mp4")).get();
        StyledPlayerView view = a.findViewById(R.id.player_view);
        Player player = view.getPlayer();
        playUntil(() -> player.getPlaybackState() == Player.STATE_READY, 100);

        view.findViewById(R.id.btn_aspect_ratio).performClick();
        // Starting from FIT, each click cycles FILL, ZOOM and back to FIT.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
        view.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        view.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

        view.findViewById(R.id.btn_audio).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
        view.findViewById(R.id.btn_audio).performClick();
        ListView tracks = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The played media has one audio track, so one item is listed; picking it adds a single
        // override and re-enables audio.
        assertEquals(1, tracks.getCount());
        shadowOf(tracks).performItemClick(0);
        assertEquals(1, player.getTrackSelectionParameters().overrides.size());
        assertFalse(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));

        // The subtitle button opens no new dialog here, so the shown count is unchanged while
        // audio is still present.
        int shown = ShadowDialog.getShownDialogs().size();
        view.findViewById(R.id.btn_subtitle).performClick();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(player.getCurrentTracks().containsType(C.TRACK_TYPE_AUDIO));
    }

    @Test
    public void movieLeftForHomeGoesOnFromWhereItWas() {
        ActivityController<PlayerActivity> c = play(movie().putExtra("stream_ext", "mp4"));
        // Plays past one second so the position left on pause is not zero.
        playUntil(() -> player(c.get()).getCurrentPosition() >= 1000, 100);
        c.pause();
        long left = player(c.get()).getCurrentPosition();
        // stop, restart and resume reproduce leaving for home and coming back.
        c.stop().restart().resume();
        Player again = player(c.get());
        playUntil(() -> again.getPlaybackState() == Player.STATE_READY, 100);
        assertTrue(again.getCurrentPosition() >= left);
    }

    @Test
    public void movieStuckLoadingIsRequestedAgainOnReconnect() throws Exception {
        // A socket that accepts but never answers keeps the movie loading; the 5 s accept timeout
        // fails the test if the player does not connect.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(5000);
            play(movie().putExtra("stream_ext", "mp4").putExtra("dns", "http://127.0.0.1:" + silent.getLocalPort()));
            // The first connection is held open with no reply; after 20 s of looper time a second
            // accept must succeed, showing the player connected again.
            try (Socket first = silent.accept()) {
                idle(20000);
                silent.accept().close();
            }
        }
    }

    @Test
    public void episodeEndCountsDownAndReturnsToSeriesWithAutoplayExtras() {
        // Not the last episode of its season, so the end should offer episode index 2.
        PlayerActivity a = play(episode().putExtra("is_ultimo_temporada", false).putExtra("temporada_atual", "1")
                .putExtra("proximo_episodio_index", 2).putExtra("proximo_episodio_titulo", "Fronteira Norte - S01E02 - A Carga")).get();
        // Steps of 500 ms until the autoplay dialog appears at the end of the episode.
        playUntil(() -> ShadowDialog.getLatestDialog() != null, 500);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Iniciando episódio: S01E02 - Fronteira Norte - S01E02 - A Carga", text(d, R.id.txt_autoplay_mensagem));
        // The counter starts at 5 and drops by one per second of looper time; nothing starts until
        // 5000 ms in total have passed.
        assertEquals("5", text(d, R.id.txt_autoplay_contador));
        idle(1000);
        assertEquals("4", text(d, R.id.txt_autoplay_contador));
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(4000);

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoSeriesActivity.class.getName(), next.getComponent().getClassName());
        // The player does not play the next episode itself: it returns to InfoSeriesActivity with
        // autoplay_next and the current ids, then finishes.
        assertTrue(next.getBooleanExtra("autoplay_next", false));
        assertEquals("2001", next.getStringExtra("target_series_id"));
        assertEquals("2001", next.getStringExtra("series_id"));
        assertEquals("3001", next.getStringExtra("current_episode_id"));
        assertTrue(a.isFinishing());

        // Last of its season with no next season, so the player finishes without starting
        // anything.
        PlayerActivity last = play(episode().putExtra("is_ultimo_temporada", true).putExtra("tem_proxima_temporada", false)).get();
        playUntil(last::isFinishing, 500);
        assertNull(shadowOf(last).getNextStartedActivity());
    }

    private Intent movie() {
        return base().putExtra("stream_id", "1001").putExtra("tipo", "filme").putExtra("nome", "Missão Final")
                .putExtra("nome_categoria", "VOD").putExtra("category_id", "10");
    }

    private Intent episode() {
        return base().putExtra("stream_id", "3001").putExtra("tipo", "serie").putExtra("stream_ext", "mp4")
                .putExtra("nome", "Fronteira Norte - S01E01 - Chegada").putExtra("id_serie", "2001")
                .putExtra("nome_categoria", "Fronteira Norte").putExtra("category_id", "20");
    }

    private Intent base() {
        return new Intent(TestSupport.app(), PlayerActivity.class).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS).putExtra("capa", "");
    }

    private static ActivityController<PlayerActivity> play(Intent it) {
        return Robolectric.buildActivity(PlayerActivity.class, it).setup();
    }

    private static Player player(PlayerActivity a) {
        return ((StyledPlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    /**
     * Alternates a looper step with a 25 ms real sleep so ExoPlayer's background threads progress;
     * after 200 rounds the final assert fails.
     */
    private static void playUntil(BooleanSupplier condition, long stepMs) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(stepMs);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("player did not get there", condition.getAsBoolean());
    }


    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
