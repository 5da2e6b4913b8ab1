/*
 * Runs a connection diagnostic as a full-screen overlay. After a three-second countdown it pauses
 * the player by broadcast, checks the device network and the panel, then streams each requested
 * channel from the current server and from any selected extra servers, posting progress and a
 * growing JSON report to the panel. The static entry points store the test id and an in-progress
 * flag in a preferences file, so a test can be reopened after a relaunch; finalizarFluxo clears
 * them. The network work runs on one worker thread that updates the views through runOnUiThread,
 * while both countdowns are delayed posts on a main-looper handler. The first server's channel
 * picks are passed to later servers, so each one is checked on the same channels.
 */
package com.zalnolia.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TesteConexaoActivity extends AppCompatActivity {

    /**
     * These keys live in the diagnostic preferences file that the static starters, onCreate,
     * finalizarFluxo and onDestroy share. The in-progress flag and the pending id together decide
     * whether resumePendingIfNeeded reopens a test.
     */
    private static final String PREFS_DIAG = "diag_conexao";
    private static final String PREFS_SMART = "SmartView";
    private static final String KEY_PENDING_ID = "pending_test_id";
    private static final String KEY_LAST_STARTED_ID = "last_started_test_id";
    private static final String KEY_IN_PROGRESS = "in_progress";
    private static final String KEY_OVERLAY_ACTIVE = "overlay_active";

    private static final String EXTRA_PLAYER_ACTION = "player_action";
    private static final String PLAYER_ACTION_PAUSE = "pause";
    private static final String PLAYER_ACTION_RESUME = "resume";
    private static final String PLAYER_ACTION_RECONNECT = "reconnect";

    /**
     * These test parameters are read once in onCreate from the diagnostic preferences. Absent keys
     * fall back to the same defaults the fields below start with.
     */
    private static final String KEY_REQ_CHANNELS = "requested_channels";
    private static final String KEY_REQ_SECONDS = "seconds_per_channel";
    private static final String KEY_REQ_RESERVE = "test_reserve";
    private static final String KEY_REQ_SERVER_IDS = "test_server_ids";

    /**
     * Ranks the labels returned by detectarResolucaoLabel, and a lower index wins, so plain HD
     * beats FHD and Original is taken last. Every label detectarResolucaoLabel can return is in
     * this list, so indexOf on it never yields -1.
     */
    private static final List<String> RESOLUTION_PRIORITY = Arrays.asList(
            "HD", "HD¹", "HD²", "FHD", "H265", "SD", "Original"
    );

    /**
     * Used only when the requested channel string produces no names. Each entry is matched as a
     * normalized substring of the stream names.
     */
    private static final List<String> DEFAULT_CHANNELS = Arrays.asList(
            "Discovery Channel",
            "Telecine Action",
            "Globo Curitiba",
            "Globo SP",
            "Globo RJ",
            "SBT SP",
            "SBT RJ",
            "Record SP",
            "Record RJ",
            "TNT",
            "Space",
            "Cartoon Network",
            "SporTV",
            "Premiere Clubes"
    );

    /**
     * Carries both countdowns. The removeCallbacksAndMessages(null) calls in finalizarFluxo and
     * onDestroy cancel any pending ticks, so none of them runs against a finished activity.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private LinearLayout rootLayout;
    private TextView txtTitulo;
    private TextView txtSubtitulo;
    private ProgressBar progressBar;
    private TextView txtPercent;
    private Button btnOk;

    private OkHttpClient client;

    /**
     * testStarted turns true only when the pause is broadcast at the 3 s mark, so leaving during
     * the countdown sends neither resume nor reconnect. completed marks that the final countdown
     * began, and playerPauseSent limits the pause to one broadcast.
     */
    private boolean testStarted = false;
    private boolean playerPauseSent = false;
    private boolean completed = false;

    private String testId = "";
    private String mac = "";
    private String urlBase = "";
    /**
     * Filled by the worker thread and serialized by enviarProgress on that same thread, so every
     * progress post carries all details gathered so far.
     */
    private JSONObject detalhes = new JSONObject();

    /**
     * These start as the success case. classificarResultadoPublico or the failure branch of
     * executarTesteCompleto replaces them before the final report and the final countdown text.
     */
    private String publicType = "ok";
    private String publicMessage = "Teste concluído. A conexão do dispositivo está operacional.";

    private String requestedChannelsRaw = "";
    private int secondsPerChannel = 55;
    private boolean testReserve = true;
    private String requestedServerIdsRaw = "";

    /**
     * Skips the launch when this same id is already the last started one and still flagged in
     * progress, so repeated calls for one test open a single overlay. A different id overwrites
     * both the pending and last ids. The flag stays true until finalizarFluxo clears it, so a test
     * that ends another way still counts as in progress here. apply() writes asynchronously, but
     * later reads of the same preferences in this process see the new values at once.
     */
    public static void startIfNeeded(Activity activity, String testId) {
        if (activity == null || activity.isFinishing()) return;
        if (testId == null || testId.trim().isEmpty()) return;
        if (activity instanceof TesteConexaoActivity) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        String last = prefs.getString(KEY_LAST_STARTED_ID, "");
        boolean inProgress = prefs.getBoolean(KEY_IN_PROGRESS, false);

        if (testId.equals(last) && inProgress) {
            return;
        }

        prefs.edit()
                .putString(KEY_PENDING_ID, testId)
                .putString(KEY_LAST_STARTED_ID, testId)
                .putBoolean(KEY_IN_PROGRESS, true)
                .apply();

        Intent intent = new Intent(activity, TesteConexaoActivity.class);
        intent.putExtra("test_id", testId);
        activity.startActivity(intent);
    }

    /**
     * Reopens the overlay for a test that is still flagged in progress. Unlike startIfNeeded it
     * does not compare against the last started id, so every qualifying call starts the activity
     * again.
     */
    public static void resumePendingIfNeeded(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof TesteConexaoActivity) return;

        SharedPreferences prefs = activity.getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        String pending = prefs.getString(KEY_PENDING_ID, "");
        boolean inProgress = prefs.getBoolean(KEY_IN_PROGRESS, false);
        if (!inProgress || pending == null || pending.isEmpty()) return;

        Intent intent = new Intent(activity, TesteConexaoActivity.class);
        intent.putExtra("test_id", pending);
        activity.startActivity(intent);
    }

    /**
     * Reads the overlay flag, which onCreate sets once a test id is known and which finalizarFluxo
     * and onDestroy clear.
     */
    public static boolean isOverlayActive(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        return prefs.getBoolean(KEY_OVERLAY_ACTIVE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The immersive and layout flags let the overlay cover the whole screen, including the
        // areas under the system bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        try {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        } catch (Exception ignored) {}

        setContentView(R.layout.activity_teste_conexao);

        rootLayout = findViewById(R.id.root_diag_overlay);
        txtTitulo = findViewById(R.id.txt_diag_titulo);
        txtSubtitulo = findViewById(R.id.txt_diag_subtitulo);
        progressBar = findViewById(R.id.progress_diag);
        txtPercent = findViewById(R.id.txt_diag_percent);
        btnOk = findViewById(R.id.btn_diag_ok);

        // The button stays hidden and disabled until iniciarContagemFinal. Pressing it ends the
        // flow at once instead of waiting out the 10 s countdown.
        btnOk.setEnabled(false);
        btnOk.setVisibility(View.GONE);
        btnOk.setOnClickListener(v -> finalizarFluxo());

        // The 20 s limits apply to connecting and to each single read, including every stream read
        // in testarCanal, not to a whole call. Redirects are followed, so callers see the final
        // response.
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        SharedPreferences prefs = getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        // The intent extra wins, and the pending id from preferences covers a launch without one.
        // With neither, the activity finishes before it sets any flag or sends any broadcast.
        testId = getIntent().getStringExtra("test_id");
        if (testId == null || testId.trim().isEmpty()) {
            testId = prefs.getString(KEY_PENDING_ID, "");
        }

        if (testId == null || testId.trim().isEmpty()) {
            finish();
            return;
        }

        mac = DeviceIdManager.getMacLikeId(this);
        SharedPreferences smartPrefs = getSharedPreferences(PREFS_SMART, MODE_PRIVATE);
        // The base URL is made to contain a mac parameter so the device id can be appended right
        // after it. A base without '?' gains '?mac=' and one with a query gains '&mac='. Each
        // request then adds its own '&check=' or '&diagnostico_update=' part after the id.
        urlBase = smartPrefs.getString("url_atual", "https://painel.example/api.php?mac=");
        if (!urlBase.contains("mac=")) {
            urlBase += (urlBase.contains("?") ? "&" : "?") + "mac=";
        }

        SharedPreferences diagPrefs = getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        requestedChannelsRaw = diagPrefs.getString(KEY_REQ_CHANNELS, "");
        // Clamped so a channel reads for between 1 and 300 seconds. Zero or a negative stored
        // value falls back to 55.
        secondsPerChannel = diagPrefs.getInt(KEY_REQ_SECONDS, 55);
        if (secondsPerChannel <= 0) secondsPerChannel = 55;
        if (secondsPerChannel > 300) secondsPerChannel = 300;
        testReserve = diagPrefs.getBoolean(KEY_REQ_RESERVE, true);
        requestedServerIdsRaw = diagPrefs.getString(KEY_REQ_SERVER_IDS, "");

        getSharedPreferences(PREFS_DIAG, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_OVERLAY_ACTIVE, true)
                .apply();

        // From here on, all work runs in handler posts and in the worker thread that starts at the
        // 3 s mark.
        iniciarContagemInicial();
    }

    /**
     * Posts three ticks at 0, 1000 and 2000 ms showing 3, 2 and 1 seconds left. The bar shows
     * max(1, (4 − restante) · 3), which gives 3, 6 and then 9. The test itself starts at 3000 ms
     * and sets the bar to 4.
     */
    private void iniciarContagemInicial() {
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(0x66000000);
        }

        progressBar.setProgress(0);
        txtPercent.setText("3s");
        btnOk.setVisibility(View.GONE);
        btnOk.setEnabled(false);

        for (int i = 3; i >= 1; i--) {
            final int restante = i;
            uiHandler.postDelayed(() -> {
                txtTitulo.setText("Teste de conexão vai iniciar");
                txtSubtitulo.setText("O teste começará em " + restante + " segundo" + (restante == 1 ? "" : "s") + ".");
                txtPercent.setText(restante + "s");
                progressBar.setProgress(Math.max(1, (4 - restante) * 3));
            }, (3 - i) * 1000L);
        }

        // At 3 s the player is paused and testStarted is set, which later decides between
        // reconnect and resume. The first progress post and the test run on their own thread
        // because every HTTP call here blocks.
        uiHandler.postDelayed(() -> {
            enviarControlePlayer(PLAYER_ACTION_PAUSE);
            testStarted = true;
            if (rootLayout != null) {
                rootLayout.setBackgroundColor(0xF00F172A);
            }
            atualizarUI(4, "Preparando teste", "Estamos realizando um teste de conexão. Aguarde...");
            new Thread(() -> {
                enviarProgress(4, "Preparando teste", "running");
                executarTesteCompleto();
            }).start();
        }, 3000);
    }

    /**
     * Runs on the UI thread once the worker finishes, whether it succeeded or failed. Ticks at 0
     * through 9000 ms show 10 down to 1. The post at 10000 ms calls finalizarFluxo unless the
     * activity is already finishing. Pressing OK cancels all of these posts through
     * removeCallbacksAndMessages.
     */
    private void iniciarContagemFinal() {
        completed = true;
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(0xE0000000);
        }
        btnOk.setEnabled(true);
        btnOk.setVisibility(View.VISIBLE);
        // Giving the button focus lets a single key press on a remote or keyboard confirm it
        // without moving a cursor first.
        btnOk.requestFocus();
        btnOk.requestFocusFromTouch();

        for (int i = 10; i >= 1; i--) {
            final int restante = i;
            uiHandler.postDelayed(() -> {
                if (isFinishing()) return;
                txtTitulo.setText("Teste concluído com sucesso");
                txtSubtitulo.setText(publicMessage + "\n\nVoltando ao canal em " + restante + " segundo" + (restante == 1 ? "" : "s") + ".");
                txtPercent.setText(restante + "s");
            }, (10 - i) * 1000L);
        }

        uiHandler.postDelayed(() -> {
            if (!isFinishing()) {
                finalizarFluxo();
            }
        }, 10000);
    }

    /**
     * Sends the action as an extra on a broadcast limited to this app's own package. Only pause is
     * deduplicated; resume and reconnect go out on every call.
     */
    private void enviarControlePlayer(String action) {
        if (action == null || action.isEmpty()) return;
        if (PLAYER_ACTION_PAUSE.equals(action)) {
            if (playerPauseSent) return;
            playerPauseSent = true;
        }
        Intent control = new Intent(getPackageName() + ".DIAG_PLAYER_CONTROL");
        control.setPackage(getPackageName());
        control.putExtra(EXTRA_PLAYER_ACTION, action);
        sendBroadcast(control);
    }

    /**
     * Runs on the worker thread, so each HTTP call blocks it and the views change only through
     * atualizarUI. The steps are: local network, requested channels, server list, first server,
     * other servers, then the public verdict. Each part goes into detalhes as soon as it exists,
     * so the intermediate enviarProgress posts carry partial results.
     */
    private void executarTesteCompleto() {
        try {
            JSONObject network = diagnosticarRedeLocal();
            detalhes.put("network", network);
            detalhes.put("requested_channels", requestedChannelsRaw == null ? "" : requestedChannelsRaw);
            detalhes.put("seconds_per_channel", secondsPerChannel);
            detalhes.put("test_reserve", testReserve);

            atualizarUI(10, "Teste da rede local", "Validando internet do dispositivo...");
            enviarProgress(10, "Teste da rede local", "running");

            // The request string yields one RequestedChannel per non-blank name, or the default
            // list.
            List<RequestedChannel> requestedChannels = montarCanaisSolicitados();
            detalhes.put("requested_count", requestedChannels.size());

            List<ServerConfig> servers = carregarServidores();
            servers = selecionarServidoresParaTeste(servers);
            detalhes.put("requested_server_ids", requestedServerIdsRaw == null ? "" : requestedServerIdsRaw);
            JSONArray serversJson = new JSONArray();
            List<ChannelPick> sharedPicks = new ArrayList<>();

            // Splits 80 progress points evenly across the servers, and the first server starts at
            // 18. With two servers basePerServer is 40, so the second starts at 58. With three it
            // is 26, so the starts are 18, 44 and 70.
            int basePerServer = (int) Math.floor(80d / Math.max(1, servers.size()));
            JSONObject officialResult = null;
            if (!servers.isEmpty()) {
                // The first server gets a null reference list and fills sharedPicks as its output,
                // with one slot per requested channel and null where a channel was not found.
                // Later servers read those slots by index as their reference.
                officialResult = testarServidorMulti(servers.get(0), "official", 0, servers.size(), 18, requestedChannels, null, sharedPicks);
                serversJson.put(officialResult);
            } else {
                officialResult = criarResultadoServidorAusente("Servidor atual não configurado");
            }
            detalhes.put("official", officialResult);

            if (servers.size() > 1) {
                for (int i = 1; i < servers.size(); i++) {
                    int start = 18 + (basePerServer * i);
                    JSONObject result = testarServidorMulti(servers.get(i), "server_" + i, i, servers.size(), start, requestedChannels, sharedPicks, new ArrayList<>());
                    serversJson.put(result);
                }
            }
            detalhes.put("servers", serversJson);

            // The reserve entry is the second tested server, which is either the first requested
            // extra or servers.get(1). With a single server, a placeholder records whether the
            // reserve was missing or switched off.
            JSONObject reserveResult = null;
            if (servers.size() > 1) {
                reserveResult = serversJson.optJSONObject(1);
            } else if (testReserve) {
                reserveResult = criarResultadoServidorAusente("Segundo servidor não configurado");
                reserveResult.put("status_label", "Não testado");
            } else {
                reserveResult = criarResultadoServidorAusente("Teste no segundo servidor desativado");
                reserveResult.put("status_label", "Não testado");
            }
            detalhes.put("reserve", reserveResult);

            classificarResultadoPublico(network, serversJson);
            atualizarUI(100, "Teste concluído", publicMessage);
            enviarProgress(100, "Teste concluído", "done");
            runOnUiThread(this::iniciarContagemFinal);
        } catch (Exception e) {
            try {
                detalhes.put("fatal_error", e.getMessage() == null ? "Erro inesperado" : e.getMessage());
            } catch (Exception ignored) {}

            publicType = "analise_suporte";
            publicMessage = "Teste concluído. Alguns parâmetros foram enviados para análise do suporte.";
            atualizarUI(100, "Teste concluído", publicMessage);
            enviarProgress(100, "Teste concluído", "error");
            runOnUiThread(this::iniciarContagemFinal);
        }
    }

    /**
     * connected only means the active network declares internet capability, not that traffic
     * flows. The transport is checked as Wi-Fi, then Ethernet, then cellular, and any other
     * transport or no network keeps "Internet". The panel check times a fast GET up to the
     * response headers. A failure stores latency -1, which classificarResultadoPublico treats as
     * unstable.
     */
    private JSONObject diagnosticarRedeLocal() throws Exception {
        JSONObject json = new JSONObject();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean connected = false;
        String type = "Internet";

        if (cm != null) {
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null) {
                connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    type = "Wi-Fi";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = "Cabo de internet";
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    type = "Dados móveis";
                }
            }
        }

        json.put("connected", connected);
        json.put("type_label", type);

        long start = SystemClock.elapsedRealtime();
        // The _ts value changes on every call, so no two checks use the same URL.
        Request request = new Request.Builder()
                .url(urlBase + mac + "&check=fast&_ts=" + System.currentTimeMillis())
                .build();
        try (Response response = client.newCall(request).execute()) {
            json.put("panel_http", response.code());
            json.put("panel_ok", response.isSuccessful());
            json.put("panel_latency_ms", SystemClock.elapsedRealtime() - start);
        } catch (Exception e) {
            json.put("panel_ok", false);
            json.put("panel_latency_ms", -1);
            json.put("panel_error", e.getMessage() == null ? "Falha ao consultar painel" : e.getMessage());
        }

        return json;
    }

    /**
     * Prefers the configured name. A blank name falls back to "servidor atual" at index 0 and to a
     * 1-based number otherwise, so index 2 becomes "servidor 3".
     */
    private String nomeExibicaoServidor(ServerConfig server, String kind, int index, int total) {
        String serverName = server == null || server.name == null ? "" : server.name.trim();
        if (!serverName.isEmpty()) return serverName;
        if (index == 0) return "servidor atual";
        return "servidor " + (index + 1);
    }

    /**
     * The result starts as error/Falha and only the fully parsed path replaces that. Early returns
     * for HTTP errors, IOException or a body that is not a JSON array (such as a wrong password's
     * auth-failure object) keep those defaults, and the run goes on with the next server.
     */
    private JSONObject testarServidorMulti(ServerConfig server, String kind, int index, int total, int baseProgress, List<RequestedChannel> requestedChannels, List<ChannelPick> sharedPicks, List<ChannelPick> outPicks) throws Exception {
        String serverDisplayName = nomeExibicaoServidor(server, kind, index, total);
        atualizarUI(baseProgress, "Testando " + serverDisplayName, "Executando diagnóstico no " + serverDisplayName + "...");
        enviarProgress(baseProgress, "Testando " + serverDisplayName, "running");

        JSONObject json = new JSONObject();
        json.put("server_name", server.name);
        json.put("server_id", server.id);
        json.put("dns", server.dns);
        json.put("kind", kind);
        json.put("tests", new JSONArray());
        json.put("requested_total", requestedChannels.size());
        json.put("tested_total", 0);
        json.put("status", "error");
        json.put("status_label", "Falha");

        // Fetches the full live stream list for this account. The user and password are
        // form-encoded by encode before they go into the query.
        String playerApi = server.dns + "/player_api.php?username=" + encode(server.user) + "&password=" + encode(server.pass) + "&action=get_live_streams";
        Request request = new Request.Builder().url(playerApi).build();

        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                json.put("error", "HTTP " + response.code() + " ao carregar canais");
                json.put("status_label", "Erro HTTP");
                return json;
            }

            // A missing body is treated as an empty array, so no channel is found and the result
            // ends as "Canal não localizado".
            String body = response.body() != null ? response.body().string() : "[]";
            JSONArray liveStreams = new JSONArray(body);

            JSONArray tests = new JSONArray();
            int testedTotal = 0;
            int successes = 0;
            int failures = 0;
            int slowTotal = 0;
            int unstableTotal = 0;

            JSONObject bestResult = null;
            long bestLatency = Long.MAX_VALUE;

            for (int i = 0; i < requestedChannels.size(); i++) {
                RequestedChannel requested = requestedChannels.get(i);
                ChannelPick pick;
                // The first server always searches by name. Later servers reuse the first server's
                // pick at the same index, so both test the same channel and, where possible, the
                // same resolution. A null slot or a short list falls back to a plain search.
                if ("official".equals(kind) || sharedPicks == null || sharedPicks.size() <= i || sharedPicks.get(i) == null) {
                    pick = escolherCanalPorConsulta(liveStreams, requested, null);
                } else {
                    pick = escolherCanalCompatívelPorReferencia(liveStreams, requested, sharedPicks.get(i));
                }

                if (pick == null || pick.item == null) {
                    JSONObject missing = new JSONObject();
                    missing.put("requested_name", requested.original);
                    missing.put("channel_name", JSONObject.NULL);
                    missing.put("resolution_label", JSONObject.NULL);
                    missing.put("status", "error");
                    missing.put("status_label", "Canal não localizado");
                    missing.put("error", "Canal solicitado não localizado");
                    tests.put(missing);
                    // One slot is added even for a miss, so outPicks stays aligned by index with
                    // requestedChannels for the servers that read it later.
                    if (outPicks != null) outPicks.add(null);
                    failures++;
                    continue;
                }

                if (outPicks != null) outPicks.add(pick);
                JSONObject channelResult = testarCanal(server, pick, requested.original, i, requestedChannels.size(), baseProgress, kind, index, total);
                tests.put(channelResult);
                testedTotal++;

                // Each tested channel lands in exactly one bucket. An ok status with Lento counts
                // as slow, with Instável as unstable, and otherwise as a success. Any error status
                // counts as a failure, just like the channels that were not found.
                String chanStatusLabel = channelResult.optString("status_label", "");
                if ("ok".equalsIgnoreCase(channelResult.optString("status", ""))) {
                    if ("Lento".equalsIgnoreCase(chanStatusLabel)) {
                        slowTotal++;
                    } else if ("Instável".equalsIgnoreCase(chanStatusLabel)) {
                        unstableTotal++;
                    } else {
                        successes++;
                    }
                } else {
                    failures++;
                }

                // The summary channel is the one with the lowest positive latency. A channel whose
                // connection threw has no latency_ms, reads as Long.MAX_VALUE and is never chosen.
                long latency = channelResult.optLong("latency_ms", Long.MAX_VALUE);
                if (latency > 0 && latency < bestLatency) {
                    bestLatency = latency;
                    bestResult = channelResult;
                }
            }

            json.put("tests", tests);
            json.put("tested_total", testedTotal);

            if (bestResult != null) {
                json.put("channel_name", bestResult.opt("channel_name"));
                json.put("resolution_label", bestResult.opt("resolution_label"));
                json.put("latency_ms", bestResult.opt("latency_ms"));
                json.put("stream_url", bestResult.opt("stream_url"));
            } else {
                json.put("channel_name", JSONObject.NULL);
                json.put("resolution_label", JSONObject.NULL);
                json.put("latency_ms", JSONObject.NULL);
                json.put("stream_url", JSONObject.NULL);
            }

            // Example with 14 requested channels: 10 Estável, 2 Lento and 2 not found give
            // testedTotal 12 and status ok, labelled Instável because failures > 0. Only Lento
            // channels, even with some misses, give Lento. Lento mixed with successes and no
            // misses or unstable channels also gives Lento. All Estável gives Estável.
            if (testedTotal == 0) {
                json.put("status", "error");
                json.put("status_label", "Canal não localizado");
                json.put("error", "Nenhum canal solicitado foi localizado");
            } else if (successes + slowTotal + unstableTotal == 0) {
                json.put("status", "error");
                json.put("status_label", "Falha");
                json.put("error", "Todos os canais testados falharam");
            } else {
                json.put("status", "ok");
                if (slowTotal > 0 && successes == 0 && unstableTotal == 0) {
                    json.put("status_label", "Lento");
                } else if (unstableTotal > 0 || failures > 0) {
                    json.put("status_label", "Instável");
                } else if (slowTotal > 0) {
                    json.put("status_label", "Lento");
                } else {
                    json.put("status_label", "Estável");
                }
            }

            return json;
        } catch (IOException | JSONException e) {
            json.put("error", e.getMessage() == null ? "Falha ao carregar canais" : e.getMessage());
            json.put("status_label", classificarErro(e.getMessage()));
            return json;
        }
    }

    /**
     * Builds the live URL from the server, the encoded credentials and the stream id. The
     * extension is .m3u8 when the saved format is m3u8 and .ts otherwise. It opens the URL and
     * reads for secondsPerChannel, recording the first byte time, the bytes read and why reading
     * stopped.
     */
    private JSONObject testarCanal(ServerConfig server, ChannelPick pick, String requestedName, int requestedIndex, int requestedTotal, int baseProgress, String kind, int serverIndex, int serverTotal) throws Exception {
        JSONObject json = new JSONObject();
        String channelName = pick.exactName;
        String resolution = pick.resolution;
        String streamId = pick.item.optString("stream_id", "");

        SharedPreferences prefs = getSharedPreferences(PREFS_SMART, MODE_PRIVATE);
        String formatoStream = prefs.getString("formato_stream", "ts");
        String extensao = "m3u8".equalsIgnoreCase(formatoStream) ? ".m3u8" : ".ts";

        String streamUrl = server.dns + "/live/" + encode(server.user) + "/" + encode(server.pass) + "/" + streamId + extensao;
        json.put("requested_name", requestedName);
        json.put("channel_name", channelName);
        json.put("resolution_label", resolution);
        json.put("stream_url", streamUrl);
        json.put("channel_group", pick.canonicalGroup == null ? "" : pick.canonicalGroup);
        json.put("test_duration_ms", secondsPerChannel * 1000L);

        // Example with two servers and 14 channels: step is 40, and channel index 6 adds round(7 ·
        // 40 / 14) = 20. The first server then shows 38 and the second 78. The cap of 95 turns the
        // second server's last channel (58 + 40 = 98) into 95.
        int step = (int) Math.floor(80d / Math.max(1, serverTotal));
        int inside = (int) Math.round((requestedIndex + 1) * ((double) step / Math.max(1, requestedTotal)));
        int progress = Math.min(95, baseProgress + inside);
        String serverDisplayName = nomeExibicaoServidor(server, kind, serverIndex, serverTotal);
        atualizarUI(progress, "Testando " + serverDisplayName, "Canal: " + channelName + " · aguardando " + secondsPerChannel + "s");
        enviarProgress(progress, "Testando " + channelName, "running");

        long start = SystemClock.elapsedRealtime();
        Request request = new Request.Builder()
                .url(streamUrl)
                .header("User-Agent", StreamUserAgent.get(this))
                .build();

        try (Response response = client.newCall(request).execute()) {
            // Timed from before the request to the response headers. Because the client follows
            // redirects, any redirect hops are included.
            json.put("latency_ms", SystemClock.elapsedRealtime() - start);
            json.put("http_code", response.code());

            // isSuccessful already covers all 2xx codes, 206 among them. A 302 is accepted as
            // well, and every other code ends the channel as Erro HTTP.
            if (!response.isSuccessful() && response.code() != 206 && response.code() != 302) {
                json.put("status", "error");
                json.put("status_label", "Erro HTTP");
                json.put("error", "HTTP " + response.code() + " ao abrir stream");
                return json;
            }

            if (response.body() == null) {
                json.put("status", "error");
                json.put("status_label", "Falha");
                json.put("error", "Resposta sem corpo para o stream");
                return json;
            }

            InputStream stream = response.body().byteStream();
            if (stream == null) {
                json.put("status", "error");
                json.put("status_label", "Falha");
                json.put("error", "Resposta sem corpo para o stream");
                return json;
            }

            byte[] buffer = new byte[32768];
            // The read window starts only after the headers arrive, so connection time does not
            // shorten it. first_byte_ms, however, is measured from the request start.
            long end = SystemClock.elapsedRealtime() + (secondsPerChannel * 1000L);
            long firstByteAt = -1;
            long totalBytes = 0;
            int reads = 0;
            String streamError = "";
            boolean endedTooSoon = false;

            // The clock is checked only between reads. A blocked read can therefore run past end
            // by up to the 20 s read timeout, and a timeout surfaces as an IOException that stops
            // reading.
            while (SystemClock.elapsedRealtime() < end) {
                try {
                    int read = stream.read(buffer);
                    if (read < 0) {
                        streamError = "Stream encerrado antes do tempo esperado";
                        endedTooSoon = true;
                        break;
                    }
                    if (firstByteAt < 0) {
                        firstByteAt = SystemClock.elapsedRealtime() - start;
                    }
                    totalBytes += read;
                    reads++;
                } catch (IOException e) {
                    streamError = e.getMessage() == null ? "Falha durante a leitura do stream" : e.getMessage();
                    endedTooSoon = true;
                    break;
                }
            }

            json.put("first_byte_ms", firstByteAt >= 0 ? firstByteAt : JSONObject.NULL);
            json.put("bytes_read", totalBytes);
            json.put("read_loops", reads);
            // Example: with a 55 s window and a stream that ends 20 s in, end − now is about
            // 35000, so observed_ms is about 20000. When a read overruns end, max gives 0 and the
            // value is exactly the window.
            json.put("observed_ms", secondsPerChannel * 1000L - Math.max(0L, end - SystemClock.elapsedRealtime()));

            // With no bytes at all the channel fails, even when the stream closed normally.
            if (firstByteAt < 0 || totalBytes <= 0) {
                json.put("status", "error");
                json.put("status_label", "Falha");
                json.put("error", streamError.isEmpty() ? "Não houve leitura útil do stream" : streamError);
                return json;
            }

            // Data arrived but the stream closed or broke early. The status stays ok, labelled
            // Instável, and the server counts it as unstable.
            if (endedTooSoon) {
                json.put("status", "ok");
                json.put("status_label", "Instável");
                json.put("error", streamError);
                return json;
            }

            json.put("status", "ok");
            // A full window whose first byte came after 2500 ms, counted from the request start,
            // is Lento.
            if (firstByteAt > 2500) {
                json.put("status_label", "Lento");
            } else {
                json.put("status_label", "Estável");
            }
            return json;
        } catch (IOException e) {
            json.put("status", "error");
            json.put("error", e.getMessage() == null ? "Falha ao conectar" : e.getMessage());
            json.put("status_label", classificarErro(e.getMessage()));
            return json;
        }
    }

    /**
     * Uses the same keys as a real server result, with nulls for the channel fields, so readers of
     * "official" or "reserve" find the same shape.
     */
    private JSONObject criarResultadoServidorAusente(String message) throws Exception {
        JSONObject json = new JSONObject();
        json.put("status", "error");
        json.put("status_label", "Não configurado");
        json.put("error", message);
        json.put("channel_name", JSONObject.NULL);
        json.put("resolution_label", JSONObject.NULL);
        json.put("latency_ms", JSONObject.NULL);
        json.put("stream_url", JSONObject.NULL);
        return json;
    }

    /**
     * Any ok server gives the success message, even if the panel check failed. Otherwise an
     * unstable network or timeout or connect text picks the local network message for the
     * connection type, and anything else goes to support analysis. The network counts as unstable
     * when the panel failed, the latency is -1 or it exceeds 2000 ms. For example, an ok panel at
     * 2300 ms with no ok server gives rede_local.
     */
    private void classificarResultadoPublico(JSONObject network, JSONArray servers) {
        boolean hasOkServer = false;
        boolean hasTimeoutOrConnect = false;

        for (int i = 0; i < servers.length(); i++) {
            JSONObject item = servers.optJSONObject(i);
            if (item == null) continue;

            if ("ok".equalsIgnoreCase(item.optString("status"))) {
                hasOkServer = true;
            }

            // The error and the label are joined and lower-cased. The label Timeout matches, but
            // Erro de conexão does not contain "connect", so a connection failure counts only when
            // its exception text has that word.
            String error = (item.optString("error", "") + " " + item.optString("status_label", "")).toLowerCase(Locale.ROOT);
            if (error.contains("timeout") || error.contains("connect")) {
                hasTimeoutOrConnect = true;
            }
        }

        long panelLatency = network.optLong("panel_latency_ms", -1);
        boolean panelOk = network.optBoolean("panel_ok", false);
        String type = network.optString("type_label", "Internet");

        boolean networkUnstable = !panelOk || panelLatency < 0 || panelLatency > 2000;

        if (hasOkServer) {
            publicType = "ok";
            publicMessage = "Teste concluído. A conexão do dispositivo está operacional.";
        } else if (networkUnstable || hasTimeoutOrConnect) {
            publicType = "rede_local";
            if ("Wi-Fi".equalsIgnoreCase(type)) {
                publicMessage = "Detectamos instabilidade na conexão com a internet deste dispositivo. Verifique o Wi-Fi.";
            } else if (type.toLowerCase(Locale.ROOT).contains("cabo")) {
                publicMessage = "Detectamos instabilidade na conexão com a internet deste dispositivo. Verifique o Cabo de internet.";
            } else {
                publicMessage = "Detectamos instabilidade na conexão com a internet deste dispositivo. Verifique a conexão de internet.";
            }
        } else {
            publicType = "analise_suporte";
            publicMessage = "Teste concluído. Alguns parâmetros foram enviados para análise do suporte.";
        }
    }

    /**
     * Builds the server list from the JSON in preferences, using the keys id_servidor, dns,
     * usuario, senha and nome_servidor, and drops duplicates. The server saved in the database,
     * with the DNS in slot 0 and the user in slot 1, only changes the order. It moves to the front
     * when found later in the list, and the list stays unchanged when it is absent. A parse
     * failure keeps whatever entries were added before it.
     */
    private List<ServerConfig> carregarServidores() {
        List<ServerConfig> result = new ArrayList<>();

        String dnsAtual = "";
        String userAtual = "";
        try {
            String[] dados = new DatabaseHelper(this).buscarConfiguracoes();
            if (dados != null && dados.length >= 3) {
                dnsAtual = sanitizarDnsServidor(dados[0]);
                userAtual = dados[1] == null ? "" : dados[1].trim();
            }
        } catch (Exception ignored) {}

        SharedPreferences prefs = getSharedPreferences(PREFS_SMART, MODE_PRIVATE);
        String servidoresJson = prefs.getString("servidores_json", "[]");

        try {
            JSONArray servidores = new JSONArray(servidoresJson);
            for (int i = 0; i < servidores.length(); i++) {
                JSONObject item = servidores.optJSONObject(i);
                if (item == null) continue;

                adicionarServidorUnico(
                        result,
                        item.optString("id_servidor", "").trim(),
                        sanitizarDnsServidor(item.optString("dns", "")),
                        item.optString("usuario", "").trim(),
                        item.optString("senha", "").trim(),
                        item.optString("nome_servidor", "").trim().isEmpty() ? "Servidor " + (i + 1) : item.optString("nome_servidor").trim()
                );
            }
        } catch (Exception ignored) {}

        // O servidor salvo nas configurações passa a ser o primeiro da lista
        if (!dnsAtual.isEmpty()) {
            int existingIndex = -1;
            for (int i = 0; i < result.size(); i++) {
                ServerConfig srv = result.get(i);
                if (mesmoServidor(srv.dns, dnsAtual, srv.user, userAtual)) {
                    existingIndex = i;
                    break;
                }
            }

            if (existingIndex > 0) {
                ServerConfig atual = result.remove(existingIndex);
                result.add(0, atual);
            }
        }

        return result;
    }

    /**
     * Entries without a DNS, user or password are dropped. When two entries share a DNS and user,
     * the first one wins.
     */
    private void adicionarServidorUnico(List<ServerConfig> result, String id, String dns, String user, String pass, String name) {
        String cleanDns = sanitizarDnsServidor(dns);
        if (cleanDns.isEmpty() || user == null || user.isEmpty() || pass == null || pass.isEmpty()) {
            return;
        }

        for (ServerConfig srv : result) {
            if (mesmoServidor(srv.dns, cleanDns, srv.user, user)) {
                return;
            }
        }

        result.add(new ServerConfig(id, cleanDns, user, pass, name == null || name.isEmpty() ? "Servidor" : name));
    }

    /**
     * Accepts a JSON-like or plain list. For example, ["3|Reserva"; 2] becomes "3|Reserva, 2",
     * which yields ["3|Reserva", "2"]. Blanks and repeats are removed, and the input order is
     * kept.
     */
    private List<String> parseRequestedServerIds() {
        List<String> ids = new ArrayList<>();
        String raw = requestedServerIdsRaw == null ? "" : requestedServerIdsRaw.trim();
        if (raw.isEmpty()) return ids;
        raw = raw.replace("[", "").replace("]", "").replace("\"", "").replace("'", "").replace(";", ",");
        String[] parts = raw.split(",");
        for (String part : parts) {
            String clean = part == null ? "" : part.trim();
            if (!clean.isEmpty() && !ids.contains(clean)) {
                ids.add(clean);
            }
        }
        return ids;
    }

    /**
     * The current server is always first. An explicit id list replaces the reserve rule, so if ids
     * are given but none match, only the current server is tested, even with testReserve on.
     * Matches are added in the order they were requested.
     */
    private List<ServerConfig> selecionarServidoresParaTeste(List<ServerConfig> servers) {
        List<ServerConfig> result = new ArrayList<>();
        if (servers == null || servers.isEmpty()) return result;

        ServerConfig current = servers.get(0);
        result.add(current);

        List<String> requestedIds = parseRequestedServerIds();
        if (!requestedIds.isEmpty()) {
            for (String rawRequested : requestedIds) {
                ServerConfig match = encontrarServidorSelecionado(servers, rawRequested);
                if (match == null) continue;
                if (mesmoServidor(match.dns, current.dns, match.user, current.user)) continue;
                if (!contemServidor(result, match)) {
                    result.add(match);
                }
            }
            return result;
        }

        if (testReserve && servers.size() > 1) {
            ServerConfig reserva = servers.get(1);
            if (!contemServidor(result, reserva)) {
                result.add(reserva);
            }
        }

        return result;
    }

    /**
     * Two servers count as the same if their DNS and user match, or their non-empty ids are equal,
     * or their non-empty names normalize alike.
     */
    private boolean contemServidor(List<ServerConfig> lista, ServerConfig alvo) {
        if (lista == null || alvo == null) return false;
        for (ServerConfig item : lista) {
            if (item == null) continue;
            if (mesmoServidor(item.dns, alvo.dns, item.user, alvo.user)) return true;
            if (!item.id.isEmpty() && !alvo.id.isEmpty() && item.id.equals(alvo.id)) return true;
            if (!item.name.isEmpty() && !alvo.name.isEmpty() && normalizarNome(item.name).equals(normalizarNome(alvo.name))) return true;
        }
        return false;
    }

    /**
     * For example, "7|Reserva" is tried as id 7, then as the normalized name "reserva", then as
     * position 7. A bare "2" with no server of id "2" gives servers.get(1). Positions follow the
     * list order after carregarServidores moved the current server to the front.
     */
    private ServerConfig encontrarServidorSelecionado(List<ServerConfig> servers, String rawRequested) {
        if (servers == null || servers.isEmpty()) return null;
        String raw = rawRequested == null ? "" : rawRequested.trim();
        if (raw.isEmpty()) return null;

        String requestedId = raw;
        String requestedName = "";
        int sep = raw.indexOf('|');
        if (sep >= 0) {
            requestedId = raw.substring(0, sep).trim();
            requestedName = raw.substring(sep + 1).trim();
        }

        if (!requestedId.isEmpty()) {
            for (ServerConfig item : servers) {
                if (!item.id.isEmpty() && item.id.equals(requestedId)) return item;
            }
        }

        if (!requestedName.isEmpty()) {
            String target = normalizarNome(requestedName);
            for (ServerConfig item : servers) {
                if (!item.name.isEmpty() && normalizarNome(item.name).equals(target)) return item;
            }
        }

        if (!requestedId.isEmpty() && requestedId.matches("\\d+")) {
            try {
                int idx = Integer.parseInt(requestedId);
                if (idx >= 1 && idx <= servers.size()) return servers.get(idx - 1);
            } catch (Exception ignored) {}
        }

        return null;
    }

    /**
     * DNS values are compared after sanitizing and users after trimming, both ignoring case.
     * Passwords and ids play no part.
     */
    private boolean mesmoServidor(String dnsA, String dnsB, String userA, String userB) {
        return sanitizarDnsServidor(dnsA).equalsIgnoreCase(sanitizarDnsServidor(dnsB))
                && (userA == null ? "" : userA.trim()).equalsIgnoreCase(userB == null ? "" : userB.trim());
    }

    /**
     * Removes the query string, the two script paths and any trailing slashes. For example, "
     * srv:8080/get.php?u=a/ " is cut at '?' to "srv:8080/get.php" and becomes "srv:8080".
     */
    private String sanitizarDnsServidor(String dns) {
        if (dns == null) return "";
        String raw = dns.trim();
        if (raw.isEmpty()) return "";
        int queryIndex = raw.indexOf('?');
        if (queryIndex >= 0) raw = raw.substring(0, queryIndex);
        raw = raw.replace("/player_api.php", "").replace("/get.php", "");
        while (raw.endsWith("/")) raw = raw.substring(0, raw.length() - 1);
        return raw;
    }

    /**
     * Splits on commas and trims each part. For example, " TNT, ,Space " gives TNT and Space. When
     * every part is blank, the default list is used.
     */
    private List<RequestedChannel> montarCanaisSolicitados() {
        List<RequestedChannel> result = new ArrayList<>();
        String raw = requestedChannelsRaw == null ? "" : requestedChannelsRaw.trim();
        if (!raw.isEmpty()) {
            String[] parts = raw.split(",");
            for (String part : parts) {
                String clean = part == null ? "" : part.trim();
                if (!clean.isEmpty()) {
                    result.add(new RequestedChannel(clean));
                }
            }
        }

        if (result.isEmpty()) {
            for (String defaultName : DEFAULT_CHANNELS) {
                result.add(new RequestedChannel(defaultName));
            }
        }

        return result;
    }

    /**
     * A stream matches when its normalized name contains the normalized request, so "SBT SP"
     * matches "SBT SP FHD" and "SBT SP HD". The lowest priority index wins, and the first stream
     * wins ties. Here HD (0) beats FHD (3). A preferred resolution moves to the front of the
     * ranking.
     */
    private ChannelPick escolherCanalPorConsulta(JSONArray liveStreams, RequestedChannel requested, String preferredResolution) {
        List<String> priority = new ArrayList<>();
        if (preferredResolution != null && !preferredResolution.isEmpty()) {
            priority.add(preferredResolution);
        }
        for (String label : RESOLUTION_PRIORITY) {
            if (!priority.contains(label)) {
                priority.add(label);
            }
        }

        String normalizedRequested = normalizarNome(requested.original);
        ChannelPick best = null;
        int bestScore = Integer.MAX_VALUE;

        for (int i = 0; i < liveStreams.length(); i++) {
            JSONObject item = liveStreams.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            String normalizedName = normalizarNome(name);
            if (!normalizedName.contains(normalizedRequested)) continue;

            String resolution = detectarResolucaoLabel(name);
            int score = priority.indexOf(resolution);
            if (score < 0) score = 999;
            if (score < bestScore) {
                bestScore = score;
                // For a pick made by name, canonicalGroup holds the normalized request, and later
                // servers carry it over through the reference.
                best = new ChannelPick(item, normalizedRequested, name, resolution);
            }
        }

        return best;
    }

    /**
     * Tries the request with the reference resolution first. That returns a pick whenever any
     * stream contains the request, so the loop below runs only when none does. It then matches by
     * containment against the reference's exact name, and a stream with the same resolution as the
     * reference is returned at once.
     */
    private ChannelPick escolherCanalCompatívelPorReferencia(JSONArray liveStreams, RequestedChannel requested, ChannelPick reference) {
        if (reference == null) return escolherCanalPorConsulta(liveStreams, requested, null);

        ChannelPick exact = escolherCanalPorConsulta(liveStreams, requested, reference.resolution);
        if (exact != null) return exact;

        ChannelPick best = null;
        int bestScore = Integer.MAX_VALUE;
        String canon = normalizarNome(reference.exactName);

        for (int i = 0; i < liveStreams.length(); i++) {
            JSONObject item = liveStreams.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            String normalizedName = normalizarNome(name);
            if (!(normalizedName.contains(canon) || canon.contains(normalizedName) || normalizedName.contains(normalizarNome(requested.original)))) {
                continue;
            }

            String resolution = detectarResolucaoLabel(name);
            int score = RESOLUTION_PRIORITY.indexOf(resolution);
            if (reference.resolution != null && reference.resolution.equalsIgnoreCase(resolution)) {
                score = -1;
            }
            if (score < 0 || score < bestScore) {
                bestScore = score;
                best = new ChannelPick(item, reference.canonicalGroup, name, resolution);
                if (score == -1) {
                    return best;
                }
            }
        }

        return best;
    }

    private ChannelPick encontrarMelhorCanal(JSONArray liveStreams, String canonicalGroup, List<String> aliases, String preferredResolution) {
        List<String> priority = new ArrayList<>();
        if (preferredResolution != null && !preferredResolution.isEmpty()) {
            priority.add(preferredResolution);
        }
        for (String label : RESOLUTION_PRIORITY) {
            if (!priority.contains(label)) {
                priority.add(label);
            }
        }

        ChannelPick best = null;
        int bestScore = Integer.MAX_VALUE;

        for (int i = 0; i < liveStreams.length(); i++) {
            JSONObject item = liveStreams.optJSONObject(i);
            if (item == null) continue;
            String name = item.optString("name", "");
            String normalizedName = normalizarNome(name);
            boolean matches = false;
            for (String alias : aliases) {
                if (normalizedName.contains(normalizarNome(alias))) {
                    matches = true;
                    break;
                }
            }
            if (!matches) continue;

            String resolution = detectarResolucaoLabel(name);
            int score = priority.indexOf(resolution);
            if (score < 0) score = 999;
            if (score < bestScore) {
                bestScore = score;
                best = new ChannelPick(item, canonicalGroup, name, resolution);
            }
        }

        return best;
    }

    /**
     * The order of the checks matters: HD² and HD¹ come before FHD, and FHD before the generic HD
     * test, since those names also contain "HD". For example, "Globo SP FHD" gives FHD, "Globo SP
     * HD" gives HD, "TNT SD" gives SD, and a name with none of these gives Original.
     */
    private String detectarResolucaoLabel(String rawName) {
        String upper = rawName == null ? "" : rawName.toUpperCase(Locale.ROOT);
        if (upper.contains("HD²") || upper.contains("HD2")) return "HD²";
        if (upper.contains("HD¹") || upper.contains("HD1")) return "HD¹";
        if (upper.contains("FHD")) return "FHD";
        if (upper.contains("H265")) return "H265";
        if (upper.contains(" HD") || upper.endsWith("HD")) return "HD";
        if (upper.contains("SD")) return "SD";
        return "Original";
    }

    /**
     * Strips accents, turns superscripts into digits, drops everything that is not a letter or
     * digit, and lower-cases the rest. For example, "SporTV HD²" becomes "sportvhd2" and "Telecine
     * Action" becomes "telecineaction".
     */
    private String normalizarNome(String raw) {
        if (raw == null) return "";
        String n = Normalizer.normalize(raw, Normalizer.Form.NFD);
        n = n.replaceAll("\\p{M}+", "");
        n = n.replace("¹", "1").replace("²", "2");
        n = n.replaceAll("[^a-zA-Z0-9]", "");
        return n.toLowerCase(Locale.ROOT);
    }

    /**
     * Checks the message in order: timeout, then connect, then the three HTTP codes. Null or
     * unmatched text gives Falha.
     */
    private String classificarErro(String raw) {
        String text = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (text.contains("timeout")) return "Timeout";
        if (text.contains("connect")) return "Erro de conexão";
        if (text.contains("403") || text.contains("404") || text.contains("500")) return "Erro HTTP";
        return "Falha";
    }

    /**
     * Safe to call from the worker thread, because every view change is posted to the UI thread.
     * The OK button appears here only at 100% once completed is set. Otherwise
     * iniciarContagemFinal shows it.
     */
    private void atualizarUI(int progress, String titulo, String subtitulo) {
        runOnUiThread(() -> {
            txtTitulo.setText(titulo);
            txtSubtitulo.setText(subtitulo);
            progressBar.setProgress(progress);
            txtPercent.setText(progress + "%");
            if (progress >= 100 && completed) {
                btnOk.setEnabled(true);
                btnOk.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Blocking POST, so it is called only from the worker thread. It sends the whole detalhes
     * object each time, along with the current public type and message. Network errors are
     * swallowed so a failed report never stops the test.
     */
    private void enviarProgress(int progress, String stage, String statusDiag) {
        try {
            FormBody body = new FormBody.Builder()
                    .add("progress", String.valueOf(progress))
                    .add("stage", stage == null ? "" : stage)
                    .add("status_diag", statusDiag == null ? "running" : statusDiag)
                    .add("test_id", testId == null ? "" : testId)
                    .add("public_type", publicType == null ? "" : publicType)
                    .add("public_message", publicMessage == null ? "" : publicMessage)
                    .add("details_json", detalhes.toString())
                    .build();

            Request request = new Request.Builder()
                    .url(urlBase + mac + "&diagnostico_update=1&_ts=" + System.currentTimeMillis())
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            if (response != null) {
                response.close();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Form-encodes the value as UTF-8, so a space becomes '+'. A null value is sent as an empty
     * string.
     */
    private String encode(String raw) throws Exception {
        return URLEncoder.encode(raw == null ? "" : raw, "UTF-8");
    }

    /**
     * Sends reconnect only if the pause went out. It clears the pending id and both flags, so
     * neither starter reopens this test. finish() is followed by a zero-animation transition.
     */
    private void finalizarFluxo() {
        uiHandler.removeCallbacksAndMessages(null);
        if (testStarted) {
            enviarControlePlayer(PLAYER_ACTION_RECONNECT);
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_DIAG, MODE_PRIVATE);
        prefs.edit()
                .remove(KEY_PENDING_ID)
                .putBoolean(KEY_IN_PROGRESS, false)
                .putBoolean(KEY_OVERLAY_ACTIVE, false)
                .apply();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // bloqueado
    }

    /**
     * Resume is sent only when the activity is destroyed without finishing and mid-test. The
     * normal finish path sends reconnect instead, from finalizarFluxo. The overlay flag is cleared
     * in every case, but the in-progress flag is left set.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeCallbacksAndMessages(null);
        if (!completed && !isFinishing() && testStarted) {
            enviarControlePlayer(PLAYER_ACTION_RESUME);
        }
        getSharedPreferences(PREFS_DIAG, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_OVERLAY_ACTIVE, false)
                .apply();
        super.onDestroy();
    }

    /**
     * An id is stored as an empty string when null. The other fields are kept as given;
     * adicionarServidorUnico, the only place shown to build one, passes a non-empty DNS, user,
     * password and name.
     */
    static class ServerConfig {
        final String id;
        final String dns;
        final String user;
        final String pass;
        final String name;

        ServerConfig(String id, String dns, String user, String pass, String name) {
            this.id = id == null ? "" : id;
            this.dns = dns;
            this.user = user;
            this.pass = pass;
            this.name = name;
        }
    }

    static class RequestedChannel {
        final String original;

        RequestedChannel(String original) {
            // The name is trimmed once here, and both name matching and the reports use this
            // trimmed form.
            this.original = original == null ? "" : original.trim();
        }
    }

    /**
     * item is the raw stream entry from the server. exactName is its display name. resolution is
     * the label from detectarResolucaoLabel, and canonicalGroup is the group name the pick was
     * made under.
     */
    static class ChannelPick {
        final JSONObject item;
        final String canonicalGroup;
        final String exactName;
        final String resolution;

        ChannelPick(JSONObject item, String canonicalGroup, String exactName, String resolution) {
            this.item = item;
            this.canonicalGroup = canonicalGroup;
            this.exactName = exactName;
            this.resolution = resolution;
        }
    }
}
