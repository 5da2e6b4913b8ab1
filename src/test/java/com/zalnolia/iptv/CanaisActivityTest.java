/*
 * Robolectric tests that drive CanaisActivity on a 960x540 screen against StubServer, whose access
 * answer TestSupport.allow makes pass before each test. Each test opens the screen, either through
 * start or a hand-built lifecycle, and waits for the rows that load asynchronously. It then
 * clicks, focuses, types or sends keys and checks the views, toasts, dialogs, preferences and the
 * request log the stub keeps. Log entries are a path followed by the caller's user agent, so
 * player fetches ending in UA can be told from API calls ending in okhttp. Two tests call private
 * EPG helpers by reflection on an activity that is built but never created.
 */
package com.zalnolia.iptv;

import static com.zalnolia.iptv.TestSupport.enterPin;
import static com.zalnolia.iptv.TestSupport.idle;
import static com.zalnolia.iptv.TestSupport.names;
import static com.zalnolia.iptv.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalnolia.iptv.stubs.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Live TV (J2-J7) from CanaisActivity against the stub server, begun behind the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class CanaisActivityTest {
    /**
     * User-agent suffix the stub logs for stream fetches; API calls carry the okhttp suffix
     * instead.
     */
    private static final String UA = " UA=VLC/3.0.18 LibVLC/3.0.18";
    private StubServer server;
    private ActivityController<CanaisActivity> controller;
    private CanaisActivity a;
    private RecyclerView cats, chans;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startStub();
        TestSupport.allow(server);
        // The manager is an app-wide singleton: drop the one a previous test's application made.
        Field f = GlobalMessageManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        // controller is null when a test has already destroyed the screen itself.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    private void start(Intent intent) {
        // setup runs create, start, resume and visible. The channel list fills asynchronously, so
        // tests begin only once it has rows.
        controller = Robolectric.buildActivity(CanaisActivity.class, intent).setup();
        a = controller.get();
        cats = a.findViewById(R.id.recyclerCategorias);
        chans = a.findViewById(R.id.recyclerCanais);
        TestSupport.waitUntil(() -> chans.getChildCount() > 0);
    }

    private void start() {
        start(new Intent(TestSupport.app(), CanaisActivity.class));
    }

    private String title() {
        return ((TextView) a.findViewById(R.id.txtTituloCategoria)).getText().toString();
    }

    private String epg() {
        return ((TextView) a.findViewById(R.id.txtEpgAtual)).getText().toString();
    }

    private void openCategory(String name, String firstChannel) {
        row(cats, name).performClick();
        // The title can change before the new list arrives, so both are awaited. A null
        // firstChannel is for a list expected to be empty.
        TestSupport.waitUntil(() -> title().equals(name) && (firstChannel == null || names(chans).contains(firstChannel)));
    }

    private Player player() {
        return ((StyledPlayerView) a.findViewById(R.id.playerPreview)).getPlayer();
    }

    private void waitRequest(String entry) {
        TestSupport.waitUntil(() -> server.requests().contains(entry));
    }


    private void key(int code) {
        // Both halves of the key press go through the activity. The main looper is then drained so
        // that posted UI work has run before the caller checks anything.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browseShowsLocalCategoriesFirstAndAdultCategoryAsksPin() {
        start();
        // The two local lists lead, followed by the server's categories in their own order. The
        // first server category is open by default.
        assertEquals(List.of("🕒 Recentes", "★ Favoritos", "Esportes", "Notícias", "Filmes 24h", "Adultos XXX", "Abertos"),
                names(cats));
        assertEquals("Esportes", title());
        assertEquals(List.of("SporTV HD", "SporTV SD", "ESPN HD", "Premiere Clubes FHD"), names(chans));

        openCategory("Notícias", "CNN Brasil HD");
        assertEquals(List.of("Globo News HD", "CNN Brasil HD"), names(chans));

        // A wrong PIN shows a toast and keeps the dialog open without leaving Notícias. The right
        // one closes it and loads category 4 using the stub's credentials.
        row(cats, "Adultos XXX").performClick();
        enterPin("1234");
        assertEquals("Senha incorreta!", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Notícias", title());

        enterPin("0000");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.waitUntil(() -> names(chans).equals(List.of("Canal Adulto XXX")));
        assertEquals("Adultos XXX", title());
        assertTrue(server.requests().contains(
                "/player_api.php?username=teste&password=1234&action=get_live_streams&category_id=4 UA=okhttp/4.12.0"));
    }

    @Test
    public void channelClickPlaysRecordsHistoryAndGoesFullscreenWithLiveControls() {
        start();
        idle(1000); // history is ordered by access time: a later click, a later row
        // Playing requests /live/user/password/stream_id.ts and stores the id in the prefs file as
        // the last channel.
        row(chans, "ESPN HD").performClick();
        waitRequest("/live/teste/1234/103.ts" + UA);
        assertNotEquals(Player.STATE_IDLE, player().getPlaybackState());
        assertEquals("ESPN HD", ((TextView) a.findViewById(R.id.txtNomeCanalPreview)).getText().toString());
        assertEquals("103", a.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("ultimo_canal", ""));
        openCategory("🕒 Recentes", "ESPN HD");
        // History is newest first, so the channel just clicked leads the list.
        assertEquals(List.of("ESPN HD", "SporTV HD"), names(chans));

        // Clicking the channel again, now that it is playing, hides the list and shows the
        // fullscreen overlay.
        row(chans, "ESPN HD").performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layoutListaCanais).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_overlay).getVisibility());

        StyledPlayerView pv = a.findViewById(R.id.playerPreview);
        // Waits until the stream has tracks and the EPG has a current entry, so the overlay has
        // data to show.
        TestSupport.waitUntil(() -> !player().getCurrentTracks().getGroups().isEmpty() && epg().startsWith("● AGORA"));
        // DPAD_DOWN brings up the live info panel. Its program title must equal the text after the
        // time on the AGORA line.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, pv.findViewById(R.id.live_info_container).getVisibility());
        assertEquals("ESPN HD", ((TextView) pv.findViewById(R.id.txt_player_titulo)).getText().toString());
        String program = ((TextView) pv.findViewById(R.id.txt_live_program_title)).getText().toString();
        assertTrue(program, epg().startsWith("● AGORA: ") && epg().split("\n")[0].endsWith(" - " + program));
        assertTrue(((TextView) pv.findViewById(R.id.txt_live_program_end)).getText().toString().matches("\\d\\d:\\d\\d"));

        pv.findViewById(R.id.btn_audio).performClick();
        Dialog audio = ShadowDialog.getLatestDialog();
        assertTrue(audio.isShowing());
        assertEquals("Selecionar Áudio", shadowOf((android.app.AlertDialog) audio).getTitle().toString());
        audio.dismiss();
        pv.findViewById(R.id.btn_subtitle).performClick();
        assertEquals("Nenhuma legenda disponível", ShadowToast.getTextOfLatestToast());

        // Each press moves the resize mode one step, so three presses must give fill, then zoom,
        // then fit.
        int[] modes = new int[3];
        for (int i = 0; i < 3; i++) {
            pv.findViewById(R.id.btn_aspect_ratio).performClick();
            modes[i] = pv.getResizeMode();
        }
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, modes[0]);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, modes[1]);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, modes[2]);

        // The first BACK only hides the info panel; the second leaves fullscreen and shows the
        // list again.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, pv.findViewById(R.id.live_info_container).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutListaCanais).getVisibility());
    }

    @Test
    public void homePressedBeforeAnyChannelPlayedStillPlaysOnReturn() {
        // Home at once (onStop releases the player), back before the first channels arrive; then a pick.
        Intent in = new Intent(TestSupport.app(), CanaisActivity.class);
        controller = Robolectric.buildActivity(CanaisActivity.class, in).create().start().postCreate(null).resume()
                .pause().stop().restart().resume().visible();
        a = controller.get();
        chans = a.findViewById(R.id.recyclerCanais);
        TestSupport.waitUntil(() -> chans.getChildCount() > 0);
        row(chans, "ESPN HD").performClick();
        waitRequest("/live/teste/1234/103.ts" + UA);
        controller.pause().stop().destroy();

        // Home at once on the next opening: the last channel, started while away, plays on the return.
        controller = Robolectric.buildActivity(CanaisActivity.class, in).create().start().postCreate(null).resume().pause().stop();
        a = controller.get();
        // The preview name shows the saved last channel was picked up while the screen was
        // stopped.
        TestSupport.waitUntil(() -> ((TextView) a.findViewById(R.id.txtNomeCanalPreview)).getText().toString().equals("ESPN HD"));
        // Counting the fetches before the return proves that the new fetch comes from coming back,
        // not from the start while away.
        int before = java.util.Collections.frequency(server.requests(), "/live/teste/1234/103.ts" + UA);
        controller.restart().resume().visible();
        TestSupport.waitUntil(() -> java.util.Collections.frequency(server.requests(), "/live/teste/1234/103.ts" + UA) > before);
    }

    @Test
    public void autoPlayReplaysLastChannelInChosenFormat() {
        a = null;
        // With m3u8 chosen and 503 saved as the last channel, the first fetch is channel 101 in
        // that format, and 503 is not fetched yet.
        TestSupport.app().getSharedPreferences("SmartView", Context.MODE_PRIVATE).edit().putString("formato_stream", "m3u8").commit();
        TestSupport.app().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("ultimo_canal", "503").commit();
        start(new Intent(TestSupport.app(), CanaisActivity.class).putExtra("auto_play", true));
        waitRequest("/live/teste/1234/101.m3u8" + UA);
        assertFalse(server.requests().toString().contains("/503."));

        // After two more seconds the saved channel is fetched. The HLS segment request shows that
        // its playlist was read.
        idle(2000);
        waitRequest("/live/teste/1234/503.m3u8" + UA);
        TestSupport.waitUntil(() -> server.requests().contains("/hls/seg0.ts" + UA));
    }

    @Test
    public void focusedChannelShowsItsEpgOrUnavailable() {
        start();
        openCategory("Notícias", "CNN Brasil HD");
        // The EPG is fetched only after focus has rested for a second. CNN's current line must
        // show a time and one of the stub's titles.
        row(chans, "CNN Brasil HD").requestFocus();
        idle(1000);
        TestSupport.waitUntil(() -> epg().contains("CNN"));
        assertTrue(epg(), epg().split("\n")[0].matches("● AGORA: \\d\\d:\\d\\d - (Jornal da Manhã|Live CNN|Agora CNN)"));

        // Globo News, stream 201, gets the unavailable text after its short EPG request.
        row(chans, "Globo News HD").requestFocus();
        idle(1000);
        TestSupport.waitUntil(() -> epg().equals("Programação indisponível."));
        assertTrue(server.requests().contains(
                "/player_api.php?username=teste&password=1234&action=get_short_epg&stream_id=201 UA=okhttp/4.12.0"));
    }

    @Test
    public void searchFindsChannelsAcrossCategoriesIgnoringAccents() throws Exception {
        start();
        // Search runs over the channels of every category, held in listaCanaisGeral, so the test
        // waits until that list is filled.
        Field f = CanaisActivity.class.getDeclaredField("listaCanaisGeral");
        f.setAccessible(true);
        List<?> geral = (List<?>) f.get(a);
        TestSupport.waitUntil(() -> !geral.isEmpty());
        EditText busca = a.findViewById(R.id.editBuscaConteudo);

        // Written in uppercase and without the tilde, AÇAO still finds Canal Ação.
        busca.setText("AÇAO");
        idle(800);
        TestSupport.waitUntil(() -> title().equals("Busca: AÇAO"));
        assertEquals(List.of("Canal Ação"), names(chans));

        busca.setText("globo");
        idle(800);
        TestSupport.waitUntil(() -> title().equals("Busca: globo"));
        assertEquals(List.of("Globo News HD", "Globo SP HD", "Globo SP SD", "Globo RJ FHD"), names(chans));

        // xxx returns an empty list, so Canal Adulto XXX is not among the results.
        busca.setText("xxx");
        idle(800);
        TestSupport.waitUntil(() -> title().equals("Busca: xxx"));
        assertEquals(List.of(), names(chans));

        // Two letters start no search, so the title still shows the previous one.
        busca.setText("sb");
        idle(800);
        assertEquals("Busca: xxx", title());

        // Clearing the box brings back the category listing.
        busca.setText("");
        idle(800);
        TestSupport.waitUntil(() -> names(chans).contains("ESPN HD"));
    }

    @Test
    public void longClickTogglesFavouriteShownUnderFavoritosAndRefusesAdult() {
        start();
        row(chans, "ESPN HD").performLongClick();
        assertEquals("Adicionado aos favoritos", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The star on the row appears only once the looper has run.
        assertEquals(View.VISIBLE, row(chans, "ESPN HD").findViewById(R.id.imgFavoritoLista).getVisibility());
        openCategory("★ Favoritos", "ESPN HD");
        assertEquals(List.of("ESPN HD"), names(chans));

        row(chans, "ESPN HD").performLongClick();
        assertEquals("Removido dos favoritos", ShadowToast.getTextOfLatestToast());
        // Leaving and reopening Favoritos reloads it. It must now be empty, and the database
        // agrees for this server.
        openCategory("Esportes", "ESPN HD");
        openCategory("★ Favoritos", null);
        assertEquals(List.of(), names(chans));
        assertFalse(new DatabaseHelper(a).isFavorito("103", server.baseUrl()));

        row(cats, "Adultos XXX").performClick();
        enterPin("0000");
        TestSupport.waitUntil(() -> names(chans).equals(List.of("Canal Adulto XXX")));
        // Adult channels are refused as favourites even after the PIN has been entered.
        row(chans, "Canal Adulto XXX").performLongClick();
        assertEquals("Não é permitido favoritar conteúdo adulto", ShadowToast.getTextOfLatestToast());
        assertFalse(new DatabaseHelper(a).isFavorito("401", server.baseUrl()));
    }

    @Test
    public void panelMessageShowsDialogAndDiagnosticBroadcastPausesPlayer() {
        start();
        // The first panel check runs at 10 s. It sends the device id, which the stub records, and
        // the stub's message appears in a dialog.
        idle(10000);
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Aviso de teste", ((TextView) d.findViewById(R.id.tvTituloMensagem)).getText().toString());
        assertEquals("Mensagem de exemplo do painel local.", ((TextView) d.findViewById(R.id.tvConteudoMensagem)).getText().toString());
        assertEquals("🕐 Enviado em: 01/01/2025 12:00", ((TextView) d.findViewById(R.id.tvDataMensagem)).getText().toString());
        assertTrue(server.panelMacs().contains(DeviceIdManager.getMacLikeId(a)));
        d.findViewById(R.id.btnOkMensagem).performClick();
        assertFalse(d.isShowing());

        // The diagnostic broadcast's action is the package name plus this suffix. Its pause and
        // resume extras flip playWhenReady.
        String action = a.getPackageName() + ".DIAG_PLAYER_CONTROL";
        assertTrue(player().getPlayWhenReady());
        a.sendBroadcast(new Intent(action).putExtra("player_action", "pause"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player().getPlayWhenReady());
        a.sendBroadcast(new Intent(action).putExtra("player_action", "resume"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void severalPanelMessagesShowOnePerCheck() {
        server.setPanelExtra("{\"mensagens\": [{\"id_servidor\": \"1\", \"titulo\": \"Primeira\"}, {\"id_servidor\": \"1\", \"titulo\": \"Segunda\"}]}");
        start();
        idle(10000);
        // One dialog at a time: each check (10 s, then every 60 s) shows the next message.
        for (String titulo : new String[]{"Primeira", "Segunda"}) {
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(titulo, ((TextView) d.findViewById(R.id.tvTituloMensagem)).getText().toString());
            d.findViewById(R.id.btnOkMensagem).performClick();
            idle(60000);
        }
    }

    @Test
    public void upFromTheFirstChannelLeavesTheListForTheSearchBox() {
        start();
        View first = TestSupport.item(chans, 0);
        first.requestFocus();
        // UP from the first row leaves for the search box. From the second row it does not leave:
        // focusSearch returns that same row.
        assertEquals(a.findViewById(R.id.editBuscaConteudo), first.focusSearch(View.FOCUS_UP));
        View second = TestSupport.item(chans, 1);
        assertEquals(second, second.focusSearch(View.FOCUS_UP));
    }

    @Test
    public void panelConnectionTestStartsTesteConexaoWithItsId() {
        // A panel answer asking for a connection test starts TesteConexaoActivity at the first
        // check. It passes the test id and stores the seconds per channel.
        server.setPanelExtra("{\"teste_conexao\": true, \"teste_conexao_id\": \"diag-42\", \"teste_conexao_segundos\": 7}");
        start();
        // Nothing starts before the 10 s check.
        assertNull(shadowOf(a).peekNextStartedActivity());
        idle(10000);
        TestSupport.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TesteConexaoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("diag-42", next.getStringExtra("test_id"));
        assertEquals(7, a.getSharedPreferences("diag_conexao", Context.MODE_PRIVATE).getInt("seconds_per_channel", 0));
    }

    @Test
    public void panelPollingStopsWhenTheScreenCloses() throws Exception {
        start();
        controller.pause().stop().destroy();
        controller = null;
        // 70 s would cover the first check at 10 s and the repeat 60 s later, so a destroyed
        // screen must leave no panel call in the stub's log.
        idle(70000);
        Thread.sleep(1000); // a poll would reach the panel on an OkHttp thread
        assertEquals(List.of(), server.panelMacs());
    }

    @Test
    public void lostSignalShowsOfflineImageAndReconnects() {
        server.setPanelExtra("{}");
        start();
        waitRequest("/live/teste/1234/101.ts" + UA);
        int before = java.util.Collections.frequency(server.requests(), "/live/teste/1234/101.ts" + UA);
        // No frame renders on the host: past the 12 s startup grace the watchdog gives up on it.
        idle(11000);
        // At 11 s the startup grace has not run out, so the offline image is still hidden. By 13 s
        // it shows, together with a reconnect toast.
        assertEquals(View.GONE, a.findViewById(R.id.imgCanalOffline).getVisibility());
        idle(2000);
        assertEquals("Sinal instável, reconectando...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.imgCanalOffline).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtCanalOffline).getVisibility());
        // The player's own thread runs on the host clock: let it move while waiting.
        TestSupport.waitUntil(() -> {
            idle(50);
            return java.util.Collections.frequency(server.requests(), "/live/teste/1234/101.ts" + UA) > before;
        });
    }

    @Test
    public void epgTextMarksNowKeepsUndecodableTitlesAndFallsBackWhenEmpty() throws Exception {
        // Called by reflection on an activity that is built but not created; the method needs only
        // its argument.
        Method texto = CanaisActivity.class.getDeclaredMethod("montarTextoEpg", JSONArray.class);
        texto.setAccessible(true);
        CanaisActivity c = Robolectric.buildActivity(CanaisActivity.class).get();
        String b64 = android.util.Base64.encodeToString("Jornal da Manhã".getBytes("UTF-8"), android.util.Base64.NO_WRAP);
        JSONArray l = new JSONArray()
                .put(new JSONObject().put("title", b64).put("start", "2025-01-01 10:00:00"))
                .put(new JSONObject().put("start", "2025-01-01 11:00:00"))
                .put(new JSONObject().put("title", "Globo").put("start", "11:30"));
        // The first entry is marked AGORA and the rest are marked ○. A Base64 title is decoded and
        // a plain title stays as it is. A missing title leaves nothing after the dash, and a start
        // of 11:30 alone shows 00:00.
        assertEquals("● AGORA: 10:00 - Jornal da Manhã\n○ 11:00 - \n○ 00:00 - Globo", texto.invoke(c, l));
        // Six entries still give only five lines, because the text is capped.
        for (int i = 0; i < 3; i++) l.put(new JSONObject().put("title", b64).put("start", "2025-01-01 12:00:00"));
        assertEquals(5, ((String) texto.invoke(c, l)).split("\n").length);
        // An empty array and a null array both give the unavailable text.
        assertEquals("Programação indisponível.", texto.invoke(c, new JSONArray()));
        assertEquals("Programação indisponível.", texto.invoke(c, (Object) null));
    }

    @Test
    public void epgTimesReadSecondsMillisAndTextInEachForm() throws Exception {
        Method t = CanaisActivity.class.getDeclaredMethod("parseEpgTimeMillis", JSONObject.class, String[].class);
        t.setAccessible(true);
        CanaisActivity c = Robolectric.buildActivity(CanaisActivity.class).get();
        String[] keys = {"start_timestamp", "start"};
        long local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2025-03-04 10:20:00").getTime();
        // The keys are tried in order. A numeric string is read as seconds, so 1700000000 becomes
        // 1700000000000 ms. A long already in milliseconds is kept as it is.
        assertEquals(1700000000000L, t.invoke(c, new JSONObject().put("start_timestamp", "1700000000"), keys));
        assertEquals(1700000000123L, t.invoke(c, new JSONObject().put("start_timestamp", 1700000000123L), keys));
        // The string null under the first key falls through to start. All four text forms,
        // including the one ending in Z, must give the same local time as the plain form parsed
        // here.
        for (String text : new String[]{"2025-03-04 10:20:00", "2025-03-04T10:20:00Z", "2025-03-04 10:20", "04-03-2025 10:20:00"})
            assertEquals(text, local, t.invoke(c, new JSONObject().put("start_timestamp", "null").put("start", text), keys));
        // Text that matches no form gives 0.
        assertEquals(0L, t.invoke(c, new JSONObject().put("start", "amanhã"), keys));
    }
}
