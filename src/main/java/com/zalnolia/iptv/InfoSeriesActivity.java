/*
 * Shows one series' detail screen, loads its seasons and episodes from the server's player_api
 * get_series_info action, and starts playback of a chosen, resumed or following episode. onCreate
 * reads the server base, credentials and series data from the launching intent, wires the buttons,
 * then calls buscarDadosSerie. Its asynchronous response fills allEpisodesJson and
 * listaTemporadas, finds the resume point in the local database and loads one season into
 * listaEpisodios. tocarEpisodio builds the stream URL and opens either PlayerActivity or an
 * external player, as chosen in the "SmartView" preferences. An intent with autoplay_next makes
 * executarAutoplay play the episode after a given one, waiting until episodes are loaded.
 */
package com.zalnolia.iptv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalnolia.iptv.QueryEncoding.encode;

public class InfoSeriesActivity extends AppCompatActivity {

    /**
     * dns is the server base that "/player_api.php" and "/series/..." are appended to, and user
     * and pass go into both the API query and the stream path. All seven strings start from the
     * launching intent's extras. seriesNome and seriesCover are later replaced by non-empty values
     * from the API's info block.
     */
    private String dns, user, pass, seriesId, seriesNome, seriesCover, categoryId;
    private RecyclerView recyclerTemporadas, recyclerEpisodios;
    /**
     * Holds only the episodes of the season named by temporadaAtual. It is cleared and refilled in
     * place on each season load, and the adapters are given this same list object.
     */
    private List<Episodio> listaEpisodios = new ArrayList<>();
    /**
     * Season keys in the order allEpisodesJson.keys() yields them. temporadaPosRetomada and the
     * season adapter's selected position are indexes into this list.
     */
    private List<String> listaTemporadas = new ArrayList<>();
    /**
     * The "episodes" object of the API response, mapping each season key to an array of episode
     * objects read for id, title, container_extension and an optional info object. It stays null
     * until a successful response, so the methods reading it either check for null or swallow the
     * exception.
     */
    private JSONObject allEpisodesJson;
    private DatabaseHelper db;
    /**
     * Index in listaEpisodios of the episode last sent to tocarEpisodio, or -1. executarAutoplay
     * uses it plus one when no current episode id was given or found.
     */
    private int posicaoEpisodioAtual = -1;
    private String temporadaAtual = "";
    /**
     * Stream id of the series' last watched episode, read from the database at the start of
     * buscarDadosSerie; an empty value means there is no history to resume.
     */
    private String ultimoEpiIdAssistido = "";
    /**
     * What the "continue" button plays, set only in the response handler of buscarDadosSerie.
     * tempoRetomada is the start time in milliseconds, as the division by 60000 in
     * atualizarUIContinuar shows. It is 0 when the next episode was picked instead of the last
     * watched one.
     */
    private Episodio proximoEpiParaAssistir = null;
    private int tempoRetomada = 0;
    /**
     * Built with the no-argument constructor on the thread that creates the activity, so posted
     * autoplay steps run on the UI thread; onDestroy drops anything still queued.
     */
    private Handler autoplayHandler = new Handler();
    /**
     * Season and episode indexes that the lists preselect and scroll to, set from history in
     * buscarDadosSerie and again in abrirEscolhaDeEpisodiosComFoco. The season adapter is kept in
     * a field so its selection can be changed after it is built.
     */
    private int temporadaPosRetomada = 0;    private int episodioPosRetomada = 0;    private TemporadaAdapter temporadaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When AccessGuard finishes the activity, onCreate stops before any layout, request or
        // listener is set up.
        if (AccessGuard.finishIfBlocked(this)) return;

        setContentView(R.layout.activity_info_series);
        db = new DatabaseHelper(this);

        dns        = getIntent().getStringExtra("dns");
        user       = getIntent().getStringExtra("user");
        pass       = getIntent().getStringExtra("pass");
        seriesId   = getIntent().getStringExtra("series_id");
        seriesNome = getIntent().getStringExtra("series_nome");
        seriesCover= getIntent().getStringExtra("series_cover");
        categoryId = getIntent().getStringExtra("category_id");

        TextView txtNome = findViewById(R.id.txtNomeSerieTopo);
        ImageView imgBackground = findViewById(R.id.imgBackgroundSerie);

        // "Continue watching" mode is on when the category id is "-3" or either boolean extra is
        // true. In this mode the title starts blank and the background shows the placeholder; both
        // are filled in only if the API returns a name or a cover.
        boolean modoContinuar = "-3".equals(categoryId) || getIntent().getBooleanExtra("from_continue", false) || getIntent().getBooleanExtra("from_continuar", false);

        if (txtNome != null) txtNome.setText(modoContinuar ? "" : seriesNome);
        if (imgBackground != null) {
            if (modoContinuar) {
                imgBackground.setImageResource(R.drawable.placeholder_capa);
            } else {
                Glide.with(this).load(seriesCover).placeholder(R.drawable.placeholder_capa).error(R.drawable.placeholder_capa).fitCenter().into(imgBackground);
            }
        }

        recyclerTemporadas = findViewById(R.id.recyclerTemporadas);
        recyclerEpisodios  = findViewById(R.id.recyclerEpisodios);

        if (recyclerTemporadas != null) {
            // Both the season row and the episode row scroll horizontally, matching the left/right
            // focus movement that focarEpisodioPosicao relies on.
            recyclerTemporadas.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        if (recyclerEpisodios != null) {
            recyclerEpisodios.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }

        // Switches between the episode picker and the info header with its banner. Opening the
        // picker also reselects the last watched season and episode and focuses it, so the picker
        // never opens at an arbitrary spot once data has loaded.
        findViewById(R.id.btnEscolherEpisodio).setOnClickListener(v -> {
            View ll = findViewById(R.id.layoutListasEpisodios);
            View infoTopo = findViewById(R.id.layoutInfoTopo);
            View containerBanner = findViewById(R.id.containerBanner);
            if (ll.getVisibility() == View.VISIBLE) {
                ll.setVisibility(View.GONE);
                infoTopo.setVisibility(View.VISIBLE);
                containerBanner.setVisibility(View.VISIBLE);
            } else {
                ll.setVisibility(View.VISIBLE);
                infoTopo.setVisibility(View.GONE);
                containerBanner.setVisibility(View.GONE);
                abrirEscolhaDeEpisodiosComFoco();
            }
        });

        // Botão continuar assistindo
        View btnC = findViewById(R.id.btnContinuarAssistindo);
        if (btnC != null) {
            // Plays the resume target at its saved time. With no history but seasons loaded, it
            // plays the first episode of the first season from the start. Before the API response
            // both fields are empty, so a click does nothing.
            btnC.setOnClickListener(v -> {
                if (proximoEpiParaAssistir != null) {
                    tocarEpisodio(proximoEpiParaAssistir, -1, tempoRetomada);
                } else if (!listaTemporadas.isEmpty()) {
                    // Caso não tenha histórico mas deseje começar pela primeira temporada
                    carregarPrimeiroEpisodioEPlay();
                }
            });
        }

        // Garantir ordem: "Continuar" primeiro e "Escolher episódio" depois
        try {
            boolean isContinuar = ("-3".equals(categoryId) || getIntent().getBooleanExtra("from_continue", false) || getIntent().getBooleanExtra("from_continuar", false));
            View escolher = findViewById(R.id.btnEscolherEpisodio);
            View continuar = findViewById(R.id.btnContinuarAssistindo);
            // Runs only in continue mode and only when both buttons share one ViewGroup parent. If
            // "choose" comes before "continue", both are removed and re-added at indexes 0 and 1,
            // so they become the first two children. For example [escolher, X, continuar] becomes
            // [continuar, escolher, X].
            if (isContinuar && escolher != null && continuar != null && escolher.getParent() == continuar.getParent()
                    && escolher.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) escolher.getParent();

                // garantir ordem na hierarquia
                int idxEscolher = parent.indexOfChild(escolher);
                int idxContinuar = parent.indexOfChild(continuar);
                if (idxEscolher >= 0 && idxContinuar >= 0 && idxEscolher < idxContinuar) {
                    parent.removeView(continuar);
                    parent.removeView(escolher);
                    parent.addView(continuar, 0);
                    parent.addView(escolher, 1);
                }

                // ajustar layout params
                try {
                    // 16 dp converted to pixels (density 2.0 gives 32 px). It becomes the start
                    // margin of the choose button, while the continue button's start margin is set
                    // to zero.
                    int spacing = (int) (getResources().getDisplayMetrics().density * 16.0F);
                    ViewGroup.LayoutParams lpC = continuar.getLayoutParams();
                    if (lpC instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lpC;
                        m.setMarginStart(0);
                        continuar.setLayoutParams(m);
                    }
                    ViewGroup.LayoutParams lpE = escolher.getLayoutParams();
                    if (lpE instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) lpE;
                        m.setMarginStart(spacing);
                        escolher.setLayoutParams(m);
                    }
                } catch (Exception ignored) {}

                // manter foco inicial no "Continuar assistindo"
                continuar.requestFocus();
            }
        } catch (Exception ignored) {}

        // Expandir/colapsar sinopse ao clique
        TextView txtSinopse = findViewById(R.id.txtSinopseSerie);
        TextView txtHint = findViewById(R.id.txtSinopseSerieExpandHint);

        if (txtSinopse != null && txtHint != null) {
            // The two text views are passed in so the toggle keeps no state of its own; the view's
            // tag records whether it is expanded.
            txtSinopse.setOnClickListener(v -> toggleSinopseExpansion(txtSinopse, txtHint));
        }

        // Foco inicial no botão correto
        View btnEscolher = findViewById(R.id.btnEscolherEpisodio);
        View btnContinuar = findViewById(R.id.btnContinuarAssistindo);

        boolean isContinuarMode = ("-3".equals(categoryId) || getIntent().getBooleanExtra("from_continue", false) || getIntent().getBooleanExtra("from_continuar", false));

        // Focus is requested through post so it lands after the first layout pass. Continue mode
        // focuses the continue button; otherwise the choose button is focused.
        if (isContinuarMode && btnContinuar != null) {
            btnContinuar.post(() -> btnContinuar.requestFocus());
        } else if (btnEscolher != null) {
            btnEscolher.post(() -> btnEscolher.requestFocus());
        }

        // Botão de favoritar série
        View btnFav = findViewById(R.id.btnFavoritoSerie);
        ImageView imgFav = findViewById(R.id.imgFavoritoIcon);
        // A one-element array so both listeners below can read and update the same favourite flag.
        // It is re-read from the database after each toggle rather than simply inverted.
        final boolean[] isFav = new boolean[]{ db.isFavorito(seriesId, dns) };

        // Inicializa ícone conforme foco e estado
        boolean hasFocus = btnFav != null && btnFav.hasFocus();
        // hasFocus is normally false this early, so the icon starts in its unfocused colours.
        atualizarIconeFavoritoSerie(imgFav, isFav[0], hasFocus);

        // Atualiza ícone quando o foco muda
        if (btnFav != null) {
            btnFav.setOnFocusChangeListener((v, hasFocusNow) ->
                    atualizarIconeFavoritoSerie(imgFav, isFav[0], hasFocusNow));
        }

        if (btnFav != null) {
            btnFav.setOnClickListener(v -> {
                // Bloqueio explícito para categorias adultas na série, se categoryId estiver disponível
                if (AdultContentHelper.isAdultCategory(categoryId)) {
                    Toast.makeText(this, "Não é permitido favoritar conteúdo adulto", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The series is stored as a Canal of type "serie", keyed by series id and server
                // base, which is the same pair isFavorito reads back.
                db.alternarFavorito(new Canal("serie", seriesNome, seriesCover, seriesId), "serie", dns);
                isFav[0] = db.isFavorito(seriesId, dns);
                // Atualiza conforme estado atual de foco
                boolean focusNow = btnFav != null && btnFav.hasFocus();
                atualizarIconeFavoritoSerie(imgFav, isFav[0], focusNow);
                String msg = isFav[0] ? "Adicionado aos favoritos" : "Removido dos favoritos";
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            });
        }

        // The fetch starts before the autoplay check. Because executarAutoplay keeps re-posting
        // itself until episodes exist, autoplay still works when the response arrives later.
        buscarDadosSerie();
        processarIntentAutoplay(getIntent());
    }

    /**
     * A favourite shows the filled star tinted white when focused and amber (#FFBB00) otherwise. A
     * non-favourite shows the empty star, always tinted white.
     */
    private void atualizarIconeFavoritoSerie(ImageView imgFav, boolean isFav, boolean focused) {
        if (imgFav == null) return;
        if (isFav) {
            // Ícone preenchido oficial no Android (btn_star_big_on)
            imgFav.setImageResource(android.R.drawable.btn_star_big_on);
            // Quando focado use branco; quando não focado, amarelo
            int color = focused ? Color.WHITE : Color.parseColor("#FFBB00");
            imgFav.setColorFilter(color);
        } else {
            imgFav.setImageResource(android.R.drawable.btn_star_big_off);
            // Contorno claro para tematizar
            imgFav.setColorFilter(Color.WHITE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the onResume check read this new intent. The flag cleared in
        // processarIntentAutoplay stops onResume from starting the same autoplay a second time.
        setIntent(intent);
        processarIntentAutoplay(intent);
    }

    private void processarIntentAutoplay(Intent intent) {
        // Only intents whose autoplay_next extra is true start anything.
        if (intent == null || !intent.getBooleanExtra("autoplay_next", false)) return;

        // The flag is cleared on the intent itself before acting. onCreate, onNewIntent and
        // onResume all pass the same intent, so each autoplay request runs once.
        intent.putExtra("autoplay_next", false);
        String targetSerieId = intent.getStringExtra("target_series_id");
        String currentEpiId  = intent.getStringExtra("current_episode_id");

        // A missing target id is accepted; an id for another series ignores the request.
        if (targetSerieId != null && !targetSerieId.equals(seriesId)) return;

        executarAutoplay(currentEpiId);
    }

    private void executarAutoplay(String currentEpId) {
        // Waits 500 ms, then retries every 1000 ms with no limit while the episode list is empty.
        // The next index is the one after current_episode_id in listaEpisodios, or
        // posicaoEpisodioAtual + 1 when that id is absent. For example, an id at index 3 of a
        // 4-episode season gives 4, which equals the size, so the next season's first episode
        // plays. In the last season nothing plays.
        autoplayHandler.postDelayed(() -> {
            if (listaEpisodios.isEmpty()) {
                autoplayHandler.postDelayed(() -> executarAutoplay(currentEpId), 1000);
                return;
            }
            int nextIndex = posicaoEpisodioAtual + 1;
            if (currentEpId != null && !currentEpId.isEmpty()) {
                for (int i = 0; i < listaEpisodios.size(); i++) {
                    if (listaEpisodios.get(i).getStreamId().equals(currentEpId)) {
                        nextIndex = i + 1; break;
                    }
                }
            }
            if (nextIndex < listaEpisodios.size()) {
                tocarEpisodio(listaEpisodios.get(nextIndex), nextIndex, 0);
            } else {
                // indexOf returns -1 while temporadaAtual is still "", and then nothing plays.
                int tempIndex = listaTemporadas.indexOf(temporadaAtual);
                if (tempIndex != -1 && tempIndex < listaTemporadas.size() - 1) {
                    carregarProximaTemporadaEPlay(listaTemporadas.get(tempIndex + 1));
                }
            }
        }, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();
        processarIntentAutoplay(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Stops an autoplay still waiting for the episode list, which would otherwise re-post forever.
        autoplayHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the first episode of the first season key directly from the JSON, with empty plot and
     * image, and plays it from 0 at list position 0. Any JSON error is dropped and nothing plays.
     */
    private void carregarPrimeiroEpisodioEPlay() {
        try {
            if (allEpisodesJson != null && !listaTemporadas.isEmpty()) {
                String primeiraTemp = listaTemporadas.get(0);
                JSONArray arr = allEpisodesJson.optJSONArray(primeiraTemp);
                if (arr != null && arr.length() > 0) {
                    JSONObject ep = arr.getJSONObject(0);
                    Episodio e = new Episodio(ep.optString("title"), ep.optString("id"), "", "", ep.optString("container_extension", ""));
                    tocarEpisodio(e, 0, 0);
                }
            }
        } catch (Exception ignored) {}
    }

    private void buscarDadosSerie() {
        // Read before the request so the response handler can find the resume episode without
        // another database call.
        ultimoEpiIdAssistido = db.buscarUltimoEpisodioDaSerie(seriesId, dns);
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series_info&series_id=" + seriesId;

        // A new client per call, with 15 s connect and read timeouts. Its resolver keeps only IPv4
        // results from the system lookup, and falls back to the full list when there are none, so
        // hosts with only IPv6 addresses still resolve.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        if (hostname == null) throw new UnknownHostException("hostname == null");
                        List<InetAddress> all = Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> onlyV4 = new ArrayList<>();
                        for (InetAddress ip : all) if (ip instanceof Inet4Address) onlyV4.add(ip);
                        return onlyV4.isEmpty() ? all : onlyV4;
                    }
                }).build();
        
        // Every failure says so; otherwise the screen just stays empty.
        Runnable falha = () -> Toast.makeText(this, "Falha ao carregar série", Toast.LENGTH_SHORT).show();
        // OkHttp calls back on a background thread. Every view change and toast is therefore
        // wrapped in runOnUiThread, while the JSON fields are filled before posting.
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { runOnUiThread(falha); }
            @Override public void onResponse(Call call, Response res) throws IOException {
                // A non-2xx response closes the body and shows the failure toast. A parse error,
                // or an "episodes" value that is not an object, makes getJSONObject throw and also
                // shows it.
                if (res.isSuccessful()) {
                    try {
                        JSONObject root = new JSONObject(res.body().string());
                        allEpisodesJson = root.getJSONObject("episodes");
                        listaTemporadas.clear();
                        Iterator<String> keys = allEpisodesJson.keys();
                        while (keys.hasNext()) listaTemporadas.add(keys.next());

                        runOnUiThread(() -> {
                            try {
                                // Atualiza os dados da série com os dados mais recentes da API (capa, nome, etc)
                                JSONObject info = root.optJSONObject("info");
                                if (info != null) {
                                    // The name comes from "name", or else "title"; the cover comes
                                    // from "cover", or else "movie_image". Blank values keep the
                                    // intent's values, and the database is then updated with
                                    // whichever pair is current.
                                    String apiNome = info.optString("name", "").trim();
                                    if (apiNome.isEmpty()) apiNome = info.optString("title", "").trim();
                                    
                                    if (!apiNome.isEmpty()) {
                                        seriesNome = apiNome;
                                        ((TextView) findViewById(R.id.txtNomeSerieTopo)).setText(seriesNome);
                                    }
                                    
                                    String apiCover = info.optString("cover", "").trim();
                                    if (apiCover.isEmpty()) apiCover = info.optString("movie_image", "").trim();
                                    
                                    if (!apiCover.isEmpty()) {
                                        seriesCover = apiCover;
                                        Glide.with(InfoSeriesActivity.this).load(seriesCover)
                                            .placeholder(R.drawable.placeholder_capa)
                                            .error(R.drawable.placeholder_capa)
                                            .fitCenter()
                                            .into((ImageView) findViewById(R.id.imgBackgroundSerie));
                                    }
                                    
                                    // Salva/Atualiza no banco de dados
                                    db.atualizarMetadadosSerie(seriesId, dns, seriesNome, seriesCover);

                                    ((TextView) findViewById(R.id.txtSinopseSerie)).setText(info.optString("plot", "Sem sinopse disponível."));
                                    // A missing year or rating shows nothing rather than a made-up value.
                                    ((TextView) findViewById(R.id.txtAnoSerie)).setText(info.optString("releaseDate", ""));
                                    ((TextView) findViewById(R.id.txtGeneroSerie)).setText(info.optString("genre", "Série"));
                                    // A rating "7.5" is shown as "7.5/10"; an empty rating clears
                                    // the field.
                                    String nota = info.optString("rating", "");
                                    ((TextView) findViewById(R.id.txtNotaImdb)).setText(nota.isEmpty() ? "" : nota + "/10");
                                }
                            } catch (Exception ignored) {}

                            // Starts from the first season key. The history search below replaces
                            // it when the last watched episode is found.
                            String temporadaInicial = !listaTemporadas.isEmpty() ? listaTemporadas.get(0) : "";
                            int indexTemp = 0;
                            
                            // Scans every season in key order for the last watched id and stops at
                            // the first match through the labeled break. If nothing matches, the
                            // resume target stays null and the first season is used.
                            if (!ultimoEpiIdAssistido.isEmpty()) {
                                outer:
                                for (String t : listaTemporadas) {
                                    JSONArray eps = allEpisodesJson.optJSONArray(t);
                                    if (eps != null) {
                                        for (int i = 0; i < eps.length(); i++) {
                                            JSONObject e = eps.optJSONObject(i);
                                            if (e.optString("id").equals(ultimoEpiIdAssistido)) {
                                                int progresso = db.buscarPercentualProgresso(ultimoEpiIdAssistido, dns);
                                                
                                                // Over 90% watched and not the last episode of its
                                                // season: the next episode becomes the target,
                                                // starting at 0. For example, progress 95 at index 2
                                                // of 10 targets index 3, shown as "E4". Otherwise
                                                // the same episode is targeted at its saved time,
                                                // including an over-90% final episode of a season.
                                                if (progresso > 90 && i + 1 < eps.length()) {
                                                    JSONObject nextEp = eps.optJSONObject(i + 1);
                                                    proximoEpiParaAssistir = new Episodio(nextEp.optString("title"), nextEp.optString("id"), "", "", nextEp.optString("container_extension", ""));
                                                    tempoRetomada = 0;
                                                    temporadaInicial = t; indexTemp = listaTemporadas.indexOf(t);
                                                    
                                                    // Atualizar UI mostrando que o anterior foi concluído e o próximo será o novo atual
                                                    atualizarUIContinuar(t, i + 1, progresso);
                                                } else {
                                                    proximoEpiParaAssistir = new Episodio(e.optString("title"), e.optString("id"), "", "", e.optString("container_extension", ""));
                                                    tempoRetomada = db.buscarTempo(ultimoEpiIdAssistido, dns);
                                                    temporadaInicial = t; indexTemp = listaTemporadas.indexOf(t);
                                                    
                                                    // Atualizar UI normalmente
                                                    atualizarUIContinuar(t, i, progresso);
                                                }
                                                break outer;
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // Clamped to 0, so the adapter never gets a negative selection.
                            temporadaPosRetomada = Math.max(0, indexTemp);
                            // This is the last watched episode's own index within the start
                            // season, or 0 when there is no history or no match.
                            episodioPosRetomada = calcularPosicaoEpisodioRetomada(temporadaInicial);
                            if (recyclerTemporadas != null) {
                                // Picking a season loads it from its first episode and moves focus
                                // into the episode row.
                                temporadaAdapter = new TemporadaAdapter(listaTemporadas, t -> {
                                    carregarEpisodios(t, 0, true);
                                });
                                temporadaAdapter.setSelectedPos(temporadaPosRetomada);
                                recyclerTemporadas.setAdapter(temporadaAdapter);
                                recyclerTemporadas.scrollToPosition(temporadaPosRetomada);
                            }
                            // Loaded with focus left alone, so the button focused in onCreate
                            // keeps it.
                            if (!temporadaInicial.isEmpty()) carregarEpisodios(temporadaInicial, episodioPosRetomada, false);
                        });
                    } catch (Exception e) { runOnUiThread(falha); }
                } else { res.close(); runOnUiThread(falha); }
            }
        });
    }

    /**
     * The bar shows the percentage up to 90 and 0 above it. The text reads "Atual: T<season key>
     * E<index+1>", with watched minutes added only when progress is between 1 and 90. For example,
     * season "2", index 4, progress 40 and tempoRetomada 750000 give "Atual: T2 E5 • 12m
     * assistidos". tempoRetomada must already be set, and both callers set it before calling.
     */
    private void atualizarUIContinuar(String t, int epIdx, int progresso) {
        View llProg = findViewById(R.id.layoutProgressoGeral);
        if (llProg != null) llProg.setVisibility(View.VISIBLE);
        
        ProgressBar pb = findViewById(R.id.progressSerieGeral);
        TextView txtInfo = findViewById(R.id.txtInfoProgresso);
        
        if (pb != null) pb.setProgress(progresso <= 90 ? progresso : 0);
        
        String info = "Atual: T" + t + " E" + (epIdx + 1);
        if (progresso > 0 && progresso <= 90) {
            info += " • " + (tempoRetomada / 60000) + "m assistidos";
        }
        
        if (txtInfo != null) txtInfo.setText(info);
    }

    private void carregarEpisodios(String t) {
        carregarEpisodios(t, 0, false);
    }

    /**
     * temporadaAtual and the title change first. If the season key is missing or allEpisodesJson
     * is null, the exception is swallowed and listaEpisodios keeps its previous contents. Plot and
     * image come from the nested info object when present, otherwise from the episode's top level.
     */
    private void carregarEpisodios(String t, int initialIndex, boolean requestFocus) {
        temporadaAtual = t;
        TextView txtTemp = findViewById(R.id.txtTituloTemporada);
        if (txtTemp != null) { txtTemp.setText("Temporada " + t); txtTemp.setVisibility(View.VISIBLE); }

        try {
            JSONArray episodesArray = allEpisodesJson.getJSONArray(t);
            listaEpisodios.clear();
            for (int i = 0; i < episodesArray.length(); i++) {
                JSONObject ep = episodesArray.getJSONObject(i);
                JSONObject epInfo = ep.optJSONObject("info");
                listaEpisodios.add(new Episodio(ep.optString("title"), ep.optString("id"),
                        epInfo != null ? epInfo.optString("plot", "") : ep.optString("plot", ""),
                        epInfo != null ? epInfo.optString("movie_image", "") : ep.optString("movie_image", ""),
                        ep.optString("container_extension", "")));
            }
            // The index is clamped into the list: 7 in a 5-episode season gives 4, and a negative
            // index gives 0.
            final int focusIndex = listaEpisodios.isEmpty() ? 0 : Math.max(0, Math.min(initialIndex, listaEpisodios.size() - 1));
            runOnUiThread(() -> {
                if (recyclerEpisodios != null) {
                    // A new adapter on every load. Each episode click goes through
                    // verificarRetomadaEpi with its adapter position, which tocarEpisodio then
                    // uses for the next-episode extras.
                    recyclerEpisodios.setAdapter(new EpisodioAdapter(listaEpisodios, (e, pos) -> verificarRetomadaEpi(e, pos), dns));
                    recyclerEpisodios.scrollToPosition(focusIndex);
                    if (requestFocus) {
                        focarEpisodioPosicao(focusIndex);
                    }
                }
            });
        } catch (Exception ignored) {}
    }

    /**
     * Repeats the history search across all seasons. It selects and scrolls to the season holding
     * the last watched episode, then loads that season with focus on the episode. Without history
     * or a match, it opens the first season at episode 0. It does nothing before the API data
     * arrives.
     */
    private void abrirEscolhaDeEpisodiosComFoco() {
        if (allEpisodesJson == null || listaTemporadas.isEmpty()) return;

        String chaveTemporada = listaTemporadas.isEmpty() ? "" : listaTemporadas.get(0);
        int epIdx = 0;
        int tIdx = 0;

        if (ultimoEpiIdAssistido != null && !ultimoEpiIdAssistido.isEmpty()) {
            boolean achou = false;
            for (int t = 0; t < listaTemporadas.size() && !achou; t++) {
                String chave = listaTemporadas.get(t);
                JSONArray eps = allEpisodesJson.optJSONArray(chave);
                if (eps == null) continue;
                for (int e = 0; e < eps.length(); e++) {
                    JSONObject epo = eps.optJSONObject(e);
                    if (epo != null && ultimoEpiIdAssistido.equals(epo.optString("id"))) {
                        tIdx = t;
                        epIdx = e;
                        chaveTemporada = chave;
                        achou = true;
                        break;
                    }
                }
            }
        }

        temporadaPosRetomada = tIdx;
        episodioPosRetomada = epIdx;
        if (temporadaAdapter != null) {
            temporadaAdapter.setSelectedPos(tIdx);
            temporadaAdapter.notifyDataSetChanged();
        }
        if (recyclerTemporadas != null) {
            recyclerTemporadas.scrollToPosition(tIdx);
        }

        carregarEpisodios(chaveTemporada, epIdx, true);
    }

    /**
     * The 80 ms delay lets the new adapter lay out first. If the holder is still not bound after
     * scrolling, it only smooth-scrolls there and does not request focus.
     */
    private void focarEpisodioPosicao(int index) {
        if (recyclerEpisodios == null) return;

        recyclerEpisodios.postDelayed(() -> {
            recyclerEpisodios.scrollToPosition(index);
            recyclerEpisodios.post(() -> {
                RecyclerView.ViewHolder vh = recyclerEpisodios.findViewHolderForAdapterPosition(index);
                if (vh != null) {
                    vh.itemView.requestFocus();
                } else {
                    recyclerEpisodios.smoothScrollToPosition(index);
                }
            });
        }, 80);
    }

    /**
     * Returns the last watched episode's index in the given season, and 0 whenever the season, the
     * JSON, the history or a match is missing.
     */
    private int calcularPosicaoEpisodioRetomada(String temporadaInicial) {
        if (temporadaInicial == null || temporadaInicial.isEmpty()) return 0;
        if (allEpisodesJson == null) return 0;
        if (ultimoEpiIdAssistido == null || ultimoEpiIdAssistido.isEmpty()) return 0;

        JSONArray eps = allEpisodesJson.optJSONArray(temporadaInicial);
        if (eps == null) return 0;

        for (int i = 0; i < eps.length(); i++) {
            JSONObject ep = eps.optJSONObject(i);
            if (ep != null && ultimoEpiIdAssistido.equals(ep.optString("id"))) {
                return i;
            }
        }
        return 0;
    }

    private void verificarRetomadaEpi(Episodio episodio, int position) {
        int tempoSalvo = db.buscarTempo(episodio.getStreamId(), dns);
        // Offers to resume only when more than 10000 ms (10 s) were saved; shorter times start
        // from 0 without asking.
        if (tempoSalvo > 10000) {
            DialogHelper.showConfirmDialogWithFocus(this, "Continuar?", "Deseja retomar de onde parou?", "RETOMAR", "REINICIAR", true, new DialogHelper.DialogCallback() {
                @Override public void onPositive() { tocarEpisodio(episodio, position, tempoSalvo); }
                @Override public void onNegative() { tocarEpisodio(episodio, position, 0); }
            });
        } else {
            tocarEpisodio(episodio, position, 0);
        }
    }

    /**
     * A non-negative position is trusted as given. -1, as the continue button passes, is resolved
     * by matching the stream id in the current list and stays -1 when no match is found.
     */
    private int resolverPosicaoEpisodioNaLista(Episodio ep, int positionSolicitada) {
        if (positionSolicitada >= 0) return positionSolicitada;
        if (ep == null || ep.getStreamId() == null || listaEpisodios == null || listaEpisodios.isEmpty()) return positionSolicitada;

        for (int i = 0; i < listaEpisodios.size(); i++) {
            Episodio atual = listaEpisodios.get(i);
            if (atual != null && ep.getStreamId().equals(atual.getStreamId())) {
                return i;
            }
        }

        return positionSolicitada;
    }

    /**
     * Does nothing for a null episode or stream id. The resolved position is stored before
     * launching, so later autoplay steps start from it.
     */
    private void tocarEpisodio(Episodio ep, int position, int resumeTime) {
        if (ep == null || ep.getStreamId() == null) return;

        int positionFinal = resolverPosicaoEpisodioNaLista(ep, position);
        posicaoEpisodioAtual = positionFinal;

        String dnsLimpo = dns;
        // A single trailing slash is removed so "/series/" is not preceded by a double slash. The
        // intent below still receives the untrimmed value.
        if (dnsLimpo != null && dnsLimpo.endsWith("/")) dnsLimpo = dnsLimpo.substring(0, dnsLimpo.length() - 1);
        String streamExt = resolverExtensaoInicialEpisodio(ep);
        String url = dnsLimpo + "/series/" + user + "/" + pass + "/" + ep.getStreamId() + streamExt;
        SharedPreferences sharedPref = getSharedPreferences("SmartView", Context.MODE_PRIVATE);
        // The player type defaults to "exo". Any other stored value goes to the external player
        // and skips every PlayerActivity extra.
        String playerTipo = sharedPref.getString("player_tipo", "exo");

        if (!"exo".equals(playerTipo)) {
            abrirPlayerExterno(url, playerTipo, ep);
            return;
        }

        Intent it = new Intent(this, PlayerActivity.class);
        it.putExtra("dns", dns); 
        it.putExtra("user", user); 
        it.putExtra("pass", pass);
        it.putExtra("stream_id", ep.getStreamId()); 
        it.putExtra("tipo", "serie");
        it.putExtra("stream_ext", ep.getContainerExtension());
        it.putExtra("nome", ep.getTitulo());
        it.putExtra("capa", seriesCover);
        it.putExtra("id_serie", seriesId);
        it.putExtra("nome_categoria", seriesNome);
        it.putExtra("category_id", categoryId);
        it.putExtra("resume_time", resumeTime);

        it.putExtra("temporada_atual", temporadaAtual);
        if (positionFinal >= 0) {
            // position + 2 is the one-based number of the following episode: position 3 (episode
            // 4) gives 5.
            it.putExtra("proximo_episodio_index", positionFinal + 2);
        }
        
        if (positionFinal >= 0 && positionFinal + 1 < listaEpisodios.size()) {
            Episodio prox = listaEpisodios.get(positionFinal + 1);
            if (prox != null) {
                it.putExtra("proximo_episodio_titulo", prox.getTitulo());
            }
        }
        
        // With an empty list and position -1 this is also true. tem_proxima_temporada is true only
        // for the last episode of a season that is followed by another season key.
        boolean isUltimoDaTemp = (positionFinal == listaEpisodios.size() - 1);
        it.putExtra("is_ultimo_temporada", isUltimoDaTemp);

        if (isUltimoDaTemp) {
            int idxTempAtual = listaTemporadas.indexOf(temporadaAtual);
            it.putExtra("tem_proxima_temporada", (idxTempAtual != -1 && idxTempAtual < listaTemporadas.size() - 1));
        } else {
            it.putExtra("tem_proxima_temporada", false);
        }

        // Request code 1001; onActivityResult below only defers to the superclass, so nothing is
        // read back from the player.
        startActivityForResult(it, 1001);
    }

    /**
     * The API's container extension wins when it is not blank. Otherwise the "formato_stream"
     * preference decides: "m3u8" gives ".m3u8" and any other value gives ".ts".
     */
    private String resolverExtensaoInicialEpisodio(Episodio ep) {
        String containerExt = normalizarExtensao(ep != null ? ep.getContainerExtension() : null);
        if (containerExt != null) return containerExt;

        SharedPreferences shared = getSharedPreferences("SmartView", Context.MODE_PRIVATE);
        String formatoPreferido = shared.getString("formato_stream", "ts");
        return "m3u8".equals(formatoPreferido) ? ".m3u8" : ".ts";
    }

    /**
     * " MKV " becomes ".mkv", "mp4" becomes ".mp4", and null or blank gives null so the caller
     * falls back to the preference.
     */
    private String normalizarExtensao(String extFromApi) {
        if (extFromApi == null) return null;
        String ext = extFromApi.trim().toLowerCase();
        if (ext.isEmpty()) return null;
        if (!ext.startsWith(".")) ext = "." + ext;
        return ext;
    }

    private void abrirPlayerExterno(String url, String tipo, Episodio ep) {
        try {
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(Uri.parse(url), "video/*");
            if (tipo.equals("vlc")) {
                it.setPackage("org.videolan.vlc");
            } else if (tipo.equals("mx")) {
                it.setPackage("com.mxtech.videoplayer.ad");
            }
            startActivity(it);
            db.salvarProgresso(ep.getStreamId(), ep.getTitulo(), seriesCover, 0, 0, "serie", seriesId, seriesNome, dns, categoryId);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any tag other than "collapsed", including none, takes the collapse branch, so the first
     * click on an untagged view collapses it to four lines with an ellipsis.
     */
    private void toggleSinopseExpansion(TextView txtSinopse, TextView txtHint) {
        String state = (String) txtSinopse.getTag();
        if ("collapsed".equals(state)) {
            // Expandir
            txtSinopse.setMaxLines(Integer.MAX_VALUE);
            txtSinopse.setEllipsize(null);
            txtSinopse.setTag("expanded");
            txtHint.setText("Clique para recolher");
            txtHint.setVisibility(View.VISIBLE);
        } else {
            // Colapsar
            txtSinopse.setMaxLines(4);
            txtSinopse.setEllipsize(TextUtils.TruncateAt.END);
            txtSinopse.setTag("collapsed");
            txtHint.setText("Clique para expandir");
            txtHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds listaEpisodios for the given season the same way carregarEpisodios does, but
     * without scrolling or focus, then plays its first episode from 0 at once. A missing season
     * key is swallowed, and nothing plays.
     */
    private void carregarProximaTemporadaEPlay(String nomeTemporada) {
        temporadaAtual = nomeTemporada;
        try {
            JSONArray episodes = allEpisodesJson.getJSONArray(nomeTemporada);
            listaEpisodios.clear();
            for (int i = 0; i < episodes.length(); i++) {
                JSONObject ep = episodes.getJSONObject(i);
                JSONObject epInfo = ep.optJSONObject("info");
                listaEpisodios.add(new Episodio(ep.optString("title"), ep.optString("id"), 
                    epInfo != null ? epInfo.optString("plot", "") : ep.optString("plot", ""), 
                    epInfo != null ? epInfo.optString("movie_image", "") : ep.optString("movie_image", ""), 
                    ep.optString("container_extension", "")));
            }
            runOnUiThread(() -> {
                if (recyclerEpisodios != null) {
                    recyclerEpisodios.setAdapter(new EpisodioAdapter(listaEpisodios, (e, pos) -> verificarRetomadaEpi(e, pos), dns));
                }
                TextView txtTemp = findViewById(R.id.txtTituloTemporada);
                if (txtTemp != null) txtTemp.setText("Temporada " + nomeTemporada);
            });
            if (!listaEpisodios.isEmpty()) tocarEpisodio(listaEpisodios.get(0), 0, 0);
        } catch (Exception ignored) {}
    }
}
