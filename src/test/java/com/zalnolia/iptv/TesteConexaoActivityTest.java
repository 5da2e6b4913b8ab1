/*
 * Robolectric tests of TesteConexaoActivity, the connection-test overlay, run against the loopback
 * StubServer that TestSupport starts and points the app at. Each test first writes what the
 * activity reads: the server list goes into the SmartView preferences and the panel's request into
 * diag_conexao. It then drives the overlay through its 3 s start countdown, the test itself and
 * the 10 s end countdown. Last, it reads the progress posts the stub server recorded and checks
 * the details_json of the final one. A fresh server per test keeps each test's recorded requests
 * and posts apart.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.zalnolia.iptv.stubs.StubServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TesteConexaoActivityTest {

    /**
     * Replaced in every setUp, so diagnosticUpdates() and requests() only hold what the current
     * test caused.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.startStub();
        server.setPanelExtra("{}");
        // Done before any activity is built, because allow() saves the server and panel URL the
        // activities read at start.
        TestSupport.allow(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Private preference files by name: "SmartView" holds the server list and panel URL,
     * "diag_conexao" the request and test state, "prefs" the last channel.
     */
    private static SharedPreferences prefs(String name) {
        return TestSupport.app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Advances the main looper's clock by ms and runs the posts due in that span, such as
     * countdown ticks; unlike TestSupport.waitUntil it does not wait on other threads.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(TesteConexaoActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * One entry of servidores_json; every field, the id included, is written as a JSON string.
     */
    private static String srv(String id, String dns, String user, String pass, String nome) throws Exception {
        return new JSONObject().put("id_servidor", id).put("dns", dns).put("usuario", user).put("senha", pass)
                .put("nome_servidor", nome).toString();
    }

    /**
     * Replaces the whole list; with no entries the saved value is "[]".
     */
    private static void servers(String... entries) {
        prefs("SmartView").edit().putString("servidores_json", "[" + String.join(",", entries) + "]").commit();
    }

    /** What the panel asks for (as CanaisActivity stores it): channels, seconds each, reserve, server ids. */
    private static void request(String channels, int seconds, boolean reserve, String serverIds) {
        // commit() writes before returning, so the activity built next reads these values.
        prefs("diag_conexao").edit().putString("requested_channels", channels).putInt("seconds_per_channel", seconds)
                .putBoolean("test_reserve", reserve).putString("test_server_ids", serverIds).commit();
    }

    /**
     * Starts the overlay with an id (null: the pending one), runs the 3 s countdown and the test,
     * lets the 10 s end countdown close it; gives the public message it showed.
     */
    private static String run(String testId) {
        Intent intent = new Intent(TestSupport.app(), TesteConexaoActivity.class);
        if (testId != null) intent.putExtra("test_id", testId);
        TesteConexaoActivity a = Robolectric.buildActivity(TesteConexaoActivity.class, intent).setup().get();
        // Runs the start countdown; the test itself then runs on OkHttp threads, hence the wait
        // below.
        idleFor(3000);
        View ok = a.findViewById(R.id.btn_diag_ok);
        // btn_diag_ok only shows once the test is done, so it marks the end of the run.
        TestSupport.waitUntil(() -> ok.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        // The subtitle also carries a "Voltando ao canal em 10 segundos." part after a blank line,
        // as the first test shows; splitting on "\n\n" keeps only the public message.
        String message = text(a, R.id.txt_diag_subtitulo).split("\n\n")[0];
        idleFor(10000);
        // After 10 s of looper time the end countdown has finished the activity.
        assertTrue(a.isFinishing());
        return message;
    }

    /** The details of the last progress post, after checking it is the final one of that test. */
    private JSONObject finalDetails(String testId) throws Exception {
        // Throws if the server recorded no post at all, which also fails the test.
        List<Map<String, String>> updates = server.diagnosticUpdates();
        // Only the last post is checked, so a later post from another run would make the id check
        // fail.
        Map<String, String> last = updates.get(updates.size() - 1);
        assertEquals(testId, last.get("test_id"));
        assertEquals("done", last.get("status_diag"));
        return details(last);
    }

    /** Names of the servers a run tested, in order. */
    private static String tested(JSONObject details) throws Exception {
        JSONArray s = details.getJSONArray("servers");
        StringBuilder sb = new StringBuilder();
        // Gives e.g. "Servidor Teste, Reserva A" for two results.
        for (int i = 0; i < s.length(); i++) sb.append(i > 0 ? ", " : "").append(s.getJSONObject(i).getString("server_name"));
        return sb.toString();
    }

    private static JSONObject details(Map<String, String> update) throws Exception {
        return new JSONObject(update.get("details_json"));
    }

    /** "name/resolution" of each channel a server result tested, or "-" for one not found. */
    private static String picks(JSONObject serverResult) {
        StringBuilder sb = new StringBuilder();
        JSONArray tests = serverResult.optJSONArray("tests");
        // A result without a tests array gives "".
        for (int i = 0; tests != null && i < tests.length(); i++) {
            JSONObject t = tests.optJSONObject(i);
            // isNull is true both for a JSON null and for an absent channel_name, and either shows
            // as "-".
            sb.append(i > 0 ? ", " : "").append(t.isNull("channel_name") ? "-" : t.optString("channel_name") + "/" + t.optString("resolution_label"));
        }
        return sb.toString();
    }

    @Test
    public void remoteTestPausesThePlayingChannelProbesTheServersReportsAndReconnects() throws Exception {
        // The reserve uses a wrong password and a localhost URL, while the saved server is given
        // with a trailing "/"; the official result is still the saved one, though it is listed
        // second.
        servers(srv("2", "http://localhost:" + server.port(), "teste", "errada", "Reserva"),
                srv("1", server.baseUrl() + "/", "teste", "1234", "Servidor Teste"));
        // No test_reserve or test_server_ids are set here, unlike in request().
        prefs("diag_conexao").edit().putString("requested_channels", "SporTV, Globo RJ").putInt("seconds_per_channel", 5).commit();
        // With auto_play, channel 102 is what starts playing.
        prefs("prefs").edit().putString("ultimo_canal", "102").commit();
        Intent live = new Intent(TestSupport.app(), CanaisActivity.class).putExtra("dns", server.baseUrl())
                .putExtra("user", TestSupport.USER).putExtra("pass", TestSupport.PASS).putExtra("auto_play", true);
        ActivityController<CanaisActivity> controller = Robolectric.buildActivity(CanaisActivity.class, live).setup();
        CanaisActivity canais = controller.get();
        // Two seconds of looper time let playback start before the test begins.
        idleFor(2000);
        // player is a private field of CanaisActivity, read by reflection to see whether it plays.
        Field f = CanaisActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        ExoPlayer player = (ExoPlayer) f.get(canais);
        assertTrue(player.getPlayWhenReady());

        TesteConexaoActivity.startIfNeeded(canais, "diag-1");
        Intent started = shadowOf(canais).getNextStartedActivity();
        assertEquals("diag-1", started.getStringExtra("test_id"));
        // A second call with the same id while the first overlay is pending starts nothing.
        TesteConexaoActivity.startIfNeeded(canais, "diag-1");
        assertEquals(null, shadowOf(canais).getNextStartedActivity());
        TesteConexaoActivity a = Robolectric.buildActivity(TesteConexaoActivity.class, started).setup().get();
        // The overlay counts as active as soon as it is set up, before its countdown ends.
        assertTrue(TesteConexaoActivity.isOverlayActive(canais));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after setup the countdown shows 3 s; two seconds later the subtitle uses the
        // singular "1 segundo".
        assertEquals("3s", text(a, R.id.txt_diag_percent));
        assertEquals("O teste come\u00e7ar\u00e1 em 3 segundos.", text(a, R.id.txt_diag_subtitulo));
        idleFor(2000);
        assertEquals("O teste come\u00e7ar\u00e1 em 1 segundo.", text(a, R.id.txt_diag_subtitulo));
        idleFor(1000);
        // Once the 3 s have passed, the playing channel is paused for the test.
        assertFalse(player.getPlayWhenReady());

        View ok = a.findViewById(R.id.btn_diag_ok);
        TestSupport.waitUntil(() -> ok.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Teste conclu\u00eddo com sucesso", text(a, R.id.txt_diag_titulo));
        assertEquals("Teste conclu\u00eddo. A conex\u00e3o do dispositivo est\u00e1 operacional.\n\nVoltando ao canal em 10 segundos.",
                text(a, R.id.txt_diag_subtitulo));
        idleFor(1000);
        // One second into the end countdown the 10 has become 9.
        assertEquals("9s", text(a, R.id.txt_diag_percent));

        List<Map<String, String>> updates = server.diagnosticUpdates();
        Map<String, String> last = updates.get(updates.size() - 1);
        // Every progress value the run posted, in order; the run ends on 100.
        assertEquals(List.of("4", "10", "18", "38", "58", "58", "100"),
                updates.stream().map(u -> u.get("progress")).collect(Collectors.toList()));
        assertEquals("done", last.get("status_diag"));
        assertEquals("100", last.get("progress"));
        assertEquals("ok", last.get("public_type"));
        JSONObject d = details(last);
        assertEquals("Servidor Teste", d.getJSONObject("official").getString("server_name"));
        // The two requested names matched "SporTV HD" and "Globo RJ FHD" in the server's listing.
        assertEquals("SporTV HD/HD, Globo RJ FHD/FHD", picks(d.getJSONObject("official")));
        assertEquals("Reserva", d.getJSONObject("reserve").getString("server_name"));
        // The reserve's wrong password makes its result an error, yet the run still ends as ok.
        assertEquals("error", d.getJSONObject("reserve").getString("status"));
        String mac = DeviceIdManager.getMacLikeId(canais);
        List<String> req = server.requests();
        // The panel was asked for the fast check with this device's MAC-like id.
        assertTrue(req.stream().anyMatch(r -> r.startsWith("/api.php?mac=" + mac + "&check=fast")));
        // Stream 503 was fetched with a VLC user agent, as the stub server records it.
        assertTrue(req.contains("/live/teste/1234/503.ts UA=VLC/3.0.18 LibVLC/3.0.18"));

        // Cleared so the toast checked below is the one shown after closing.
        ShadowToast.reset();
        // OK finishes the overlay at once, without waiting out the end countdown.
        ok.performClick();
        assertTrue(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sinal inst\u00e1vel, reconectando...", ShadowToast.getTextOfLatestToast());
        // true is passed as the default, so a missing in_progress key would also fail here.
        assertFalse(prefs("diag_conexao").getBoolean("in_progress", true));
        assertFalse(TesteConexaoActivity.isOverlayActive(canais));
        // Once the overlay is gone the same id can start it again.
        TesteConexaoActivity.startIfNeeded(canais, "diag-1");
        assertEquals("diag-1", shadowOf(canais).getNextStartedActivity().getStringExtra("test_id"));
        // Runs CanaisActivity through its remaining lifecycle so it is shut down before the server
        // stops.
        controller.pause().stop().destroy();
    }

    @Test
    public void savedServerGoesFirstThenTheReserveOrTheRequestedIds() throws Exception {
        // The same stub server under another host name, and a port with no listener for servers
        // that must fail to connect.
        String other = "http://localhost:" + server.port();
        String closed = "http://127.0.0.1:" + TestSupport.closedPort();
        // The saved server is given with "/player_api.php" appended, "Duplicado" is the same base
        // with another user and password, and "Sem senha" has an empty password.
        servers(srv("7", other, "teste", "1234", "Reserva A"),
                srv("1", server.baseUrl() + "/player_api.php", "teste", "1234", "Servidor Teste"),
                srv("8", server.baseUrl(), "TESTE", "outra", "Duplicado"),
                srv("9", closed, "teste", "", "Sem senha"),
                srv("5", closed, "teste", "1234", "Reserva B"));

        // With the reserve on and no ids, only the first other entry, Reserva A, is tested after
        // the saved server.
        request("Globo SP", 5, true, "");
        assertEquals("Teste conclu\u00eddo. A conex\u00e3o do dispositivo est\u00e1 operacional.", run("sel-1"));
        JSONObject d = finalDetails("sel-1");
        assertEquals("Servidor Teste, Reserva A", tested(d));
        assertEquals("Globo SP HD/HD", picks(d.getJSONObject("reserve")));

        // Ids win over the reserve rule: "1" is the current one (skipped), a name after '|', a 1-based position.
        request("Globo SP", 5, false, "[\"1\";'x|reserva b',2]");
        // The ids string mixes a semicolon and single quotes, so it is not strict JSON; the run
        // tests Reserva B, then Reserva A.
        run("sel-2");
        d = finalDetails("sel-2");
        assertEquals("Servidor Teste, Reserva B, Reserva A", tested(d));
        // Reserva B is on the closed port, so its result is a connection error.
        assertEquals("Erro de conex\u00e3o", d.getJSONObject("reserve").getString("status_label"));

        request("Globo SP", 5, false, "");
        // Reserve off and no ids: only the saved server is tested.
        run("sel-3");
        d = finalDetails("sel-3");
        assertEquals("Servidor Teste", tested(d));
        assertEquals("Teste no segundo servidor desativado", d.getJSONObject("reserve").getString("error"));
    }

    @Test
    public void channelsArePickedByNormalizedNameAndResolutionPriority() throws Exception {
        servers(srv("1", server.baseUrl(), "teste", "1234", "Servidor Teste"));
        // An empty channel request makes the activity use its own list, 14 names long as the
        // assertion below shows.
        request("", 5, true, "");
        run("ch-1");
        JSONObject d = finalDetails("ch-1");
        assertEquals(14, d.getInt("requested_count"));
        // A "-" marks a name the server's listing does not hold.
        assertEquals("-, Telecine Action HD/HD, -, Globo SP HD/HD, Globo RJ FHD/FHD, SBT SP HD/HD, SBT RJ SD/SD, -, -, -, -, -,"
                + " SporTV HD/HD, Premiere Clubes FHD/FHD", picks(d.getJSONObject("official")));
        // With a single saved server there is no second one to test.
        assertEquals("Segundo servidor n\u00e3o configurado", d.getJSONObject("reserve").getString("error"));
        assertEquals("Inst\u00e1vel", d.getJSONObject("official").getString("status_label"));

        // HD before FHD and SD; equal ranks keep the listing's first; accents and case do not count.
        request(" sportv ,R\u00e9cord,, Globo,canal ACAO,globo rj", 5, true, "");
        // The request splits on commas with spaces trimmed and empty parts dropped: " sportv
        // ,Récord,, Globo,canal ACAO,globo rj" gives 5 names and 5 picks.
        run("ch-2");
        assertEquals("SporTV HD/HD, Record HD/HD, Globo News HD/HD, Canal A\u00e7\u00e3o/Original, Globo RJ FHD/FHD",
                picks(finalDetails("ch-2").getJSONObject("official")));
    }

    @Test
    public void resultBlamesTheLocalNetworkOnConnectFailuresOrAFailingPanelElseGoesToSupport() throws Exception {
        request("SporTV", 5, true, "");
        // A wrong password on the only server makes it fail, and the message sends the case to
        // support.
        servers(srv("1", server.baseUrl(), "teste", "errada", "Servidor Teste"));
        assertEquals("Teste conclu\u00eddo. Alguns par\u00e2metros foram enviados para an\u00e1lise do suporte.", run("res-1"));
        JSONObject official = finalDetails("res-1").getJSONObject("official");
        assertEquals("Falha", official.getString("status_label"));
        assertEquals("analise_suporte", server.diagnosticUpdates().get(server.diagnosticUpdates().size() - 1).get("public_type"));

        // One channel not found and every found one failing (its stream is not found): the server failed.
        request("SporTV, Inexistente", 5, true, "");
        // The "/sub" path leaves the found channels' streams not found.
        servers(srv("1", server.baseUrl() + "/sub", "teste", "1234", "Servidor Teste"));
        assertEquals("Teste conclu\u00eddo. Alguns par\u00e2metros foram enviados para an\u00e1lise do suporte.", run("res-4"));
        assertEquals("Falha", finalDetails("res-4").getJSONObject("official").getString("status_label"));

        // The active network is made to report Wi-Fi with internet, which the network part of the
        // details records.
        ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // Nothing listens on this port, so every connection is refused and the local network is
        // blamed.
        servers(srv("1", "http://127.0.0.1:" + TestSupport.closedPort(), "teste", "1234", "Servidor Teste"));
        assertEquals("Detectamos instabilidade na conex\u00e3o com a internet deste dispositivo. Verifique o Wi-Fi.", run("res-2"));
        JSONObject d = finalDetails("res-2");
        assertEquals("rede_local", server.diagnosticUpdates().get(server.diagnosticUpdates().size() - 1).get("public_type"));
        assertEquals("Wi-Fi", d.getJSONObject("network").getString("type_label"));
        assertTrue(d.getJSONObject("network").getBoolean("connected"));

        // A panel that does not answer (its own posts are lost too); the test id comes from the pending one.
        servers(srv("1", server.baseUrl(), "teste", "errada", "Servidor Teste"));
        // The panel URL now points at a closed port, so the activity's own posts never arrive.
        TestSupport.setPanelUrl("http://127.0.0.1:" + TestSupport.closedPort() + "/api.php");
        // run(null) sends no test_id extra, so the id comes from pending_test_id.
        prefs("diag_conexao").edit().putString("pending_test_id", "res-3").commit();
        int posts = server.diagnosticUpdates().size();
        assertEquals("Detectamos instabilidade na conex\u00e3o com a internet deste dispositivo. Verifique o Wi-Fi.", run(null));
        // No new post reached the stub server during this run.
        assertEquals(posts, server.diagnosticUpdates().size());
    }
}
