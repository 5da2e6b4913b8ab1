/*
 * Shows a provider's series catalogue as a five-column grid beside a category sidebar, with
 * search, favourites and a "continue watching" list. onCreate takes the server and login details
 * from the intent or from saved settings, then calls carregarCategorias, which builds the sidebar
 * and opens "continuar". buscarSeriesPorCategoria fills listaSeriesPorCategoriaTotal from the
 * local database or from get_series, exibirResultadosIniciais shows its first 25 items, and
 * carregarMaisItens adds 25 more as the user scrolls. Two and a half seconds after creation,
 * carregarSeriesGeral streams the whole catalogue into listaSeriesGeral; search reads it, and it
 * refreshes names, covers and badges of local items. currentCategoryId decides whether late
 * results are used, and isSearching stops paging.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalnolia.iptv.QueryEncoding.encode;

public class SeriesActivity extends AppCompatActivity {

    private RecyclerView recyclerCats, recyclerSeries;
    private TextView txtTituloCat, txtSidebar, txtAvisoVazio;
    private ProgressBar loading;
    private EditText editBusca;
    private View btnPesquisar;

    /**
     * Taken from the intent extras or from the saved settings. dns is the base of every
     * player_api.php URL and also the key for history and favourites in the database, so items
     * saved under one server do not appear for another.
     */
    private String dns, user, pass;
    /**
     * One client shared by every request in this screen: 15 s to connect, 30 s to read, and a
     * resolver that prefers IPv4 addresses.
     */
    private OkHttpClient clientBlindado;
    private DatabaseHelper db;

    /**
     * catAdapter is built once, when the categories arrive; seriesAdapter is rebuilt by
     * configurarAdapter each time the shown list is replaced.
     */
    private CategoriaAdapter catAdapter;
    private CanalAdapter seriesAdapter;

    /**
     * Sidebar entries: the three fixed ones first, then the server's categories in the order the
     * server sent them.
     */
    private List<Categoria> listaCats = new ArrayList<>();
    /**
     * The list the grid adapter is bound to. Paging adds to it; a search replaces its contents.
     */
    private List<Canal> listaSeriesMostrada = new ArrayList<>();
    /**
     * Every item of the current category. Paging copies slices of it into listaSeriesMostrada.
     */
    private List<Canal> listaSeriesPorCategoriaTotal = new ArrayList<>();
    /**
     * The whole catalogue without adult categories. carregarSeriesGeral fills it once, and search
     * and metadata repair read it.
     */
    private List<Canal> listaSeriesGeral = new ArrayList<>();

    private long lastFavoriteAt = 0L;

    /**
     * How many items of listaSeriesPorCategoriaTotal are already in listaSeriesMostrada. It is
     * also the index where the next page starts.
     */
    private int itemsCarregados = 0;
    /**
     * Size of the first page and of each page added by scrolling.
     */
    private final int ITENS_POR_PAGINA = 25;
    private boolean isLoadingPagination = false;
    /**
     * Uptime of the last page request; the scroll listener waits at least 350 ms between requests.
     */
    private long lastPaginationRequestAt = 0L;
    /**
     * True while search results are shown. It blocks paging, because the shown list is then not a
     * prefix of the category list.
     */
    private boolean isSearching = false;
    /**
     * isLoadingGeral marks a catalogue download in progress and isGeralLoaded marks one that
     * finished. Both are written from OkHttp callback threads and polled by the search thread.
     */
    private boolean isLoadingGeral = false;
    private boolean isGeralLoaded = false;
    /**
     * Only the per-category request is kept here, so picking another category or destroying the
     * screen can cancel it.
     */
    private Call currentCall = null;
    private Handler searchHandler = new Handler(Looper.getMainLooper());

    /**
     * Id of the category now shown. The ids "recentes", "continuar" and "-2" (favourites) are
     * handled locally, not sent to the server as categories.
     */
    private String currentCategoryId = "continuar";

    // NAVEGACAO: manter foco no ultimo clicado
    private String lastClickedSeriesId = "";

    // ===== BADGES: at\u00e9 5 dias desde a adi\u00e7\u00e3o/modifica\u00e7\u00e3o =====
    // At\u00e9 LIMITE_EPISODIOS_SERIE_NOVA epis\u00f3dios: "NOVO".
    // Acima disso (ou sem contagem de epis\u00f3dios): "EP NOVO".
    private static final long BADGE_NOVO_DIAS_MS = 5L * 24L * 60L * 60L * 1000L; // 5 dias
    private static final int LIMITE_EPISODIOS_SERIE_NOVA = 10; // <= 10 = lan\u00e7amento recente "NOVO"

    /**
     * Shorthand without forced "NOVO", used for general catalogue items.
     */
    private void aplicarBadgeNovoSerie(Canal canal, long addedSec, long modifiedSec) {
        aplicarBadgeNovoSerie(canal, addedSec, modifiedSec, false);
    }

    // forceNovo=true para categorias onde tudo \u00e9 lan\u00e7amento (Rec\u00e9m Adicionados s\u00e9ries)
    // Nessas categorias: dentro do prazo, todos recebem "NOVO" sem olhar os epis\u00f3dios.
    private void aplicarBadgeNovoSerie(Canal canal, long addedSec, long modifiedSec, boolean forceNovo) {
        // A null item is left alone.
        if (canal == null) return;
        long now = System.currentTimeMillis();
        // Server times are in seconds and become milliseconds. When the server gives none, the
        // time already stored on the item (in ms) is used.
        long baseAdicao = addedSec > 0 ? (addedSec * 1000L) : canal.getDataAdicao();
        long baseModificacao = modifiedSec > 0 ? (modifiedSec * 1000L) : canal.getDataModificacao();
        // The later of added and modified counts. A series added long ago but modified two days
        // ago is still inside the five-day window.
        long baseMs = Math.max(baseAdicao, baseModificacao);

        // With no date, or more than five days old, the label is set empty, so a label from an
        // earlier pass is cleared. Six days is 518,400,000 ms, more than the 432,000,000 ms limit,
        // so no badge.
        if (baseMs <= 0 || (now - baseMs) > BADGE_NOVO_DIAS_MS) {
            canal.setBadgeLabel("");
            return;
        }

        // In "recentes" the episode count is not checked.
        if (forceNovo) {
            // Categoria Rec\u00e9m Adicionados: recebe "NOVO" sem regra de epis\u00f3dios
            canal.setBadgeLabel("NOVO");
            return;
        }

        // An unknown count (0) gives "EP NOVO". Counts from 1 to 10 give "NOVO", so 10 gives
        // "NOVO" and 12 gives "EP NOVO".
        int episodios = canal.getQuantidadeEpisodios();
        if (episodios > 0 && episodios <= LIMITE_EPISODIOS_SERIE_NOVA) {
            canal.setBadgeLabel("NOVO");
        } else {
            canal.setBadgeLabel("EP NOVO");
        }
    }

    /**
     * Counts the elements of an "episodes" array by skipping each one, so [{..},{..},{..}] gives
     * 3. If the value is not an array, beginArray throws, the value is skipped so the reader stays
     * on the object's next key, and 0 is returned.
     */
    private int extrairQuantidadeEpisodiosJsonReader(JsonReader reader) throws IOException {
        int quantidade = 0;
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                reader.skipValue();
                quantidade++;
            }
            reader.endArray();
        } catch (Exception ignored) {
            try { reader.skipValue(); } catch (Exception ign) {}
            quantidade = 0;
        }
        return quantidade;
    }

    /**
     * Tries episode_count, episodes_count, total_episodes and totalEpisodes in that order, and the
     * first positive one wins. optInt also reads numeric strings, so "8" gives 8. Otherwise the
     * length of an "episodes" array is used. Negative counts become 0.
     */
    private int extrairQuantidadeEpisodiosJSONObject(JSONObject objeto) {
        if (objeto == null) return 0;
        int quantidade = objeto.optInt("episode_count", 0);
        if (quantidade <= 0) quantidade = objeto.optInt("episodes_count", 0);
        if (quantidade <= 0) quantidade = objeto.optInt("total_episodes", 0);
        if (quantidade <= 0) quantidade = objeto.optInt("totalEpisodes", 0);
        if (quantidade <= 0) {
            JSONArray episodios = objeto.optJSONArray("episodes");
            if (episodios != null) quantidade = episodios.length();
        }
        return Math.max(0, quantidade);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the guard returns true, onCreate stops here, before any layout, database or network
        // setup.
        if (AccessGuard.finishIfBlocked(this)) return;

        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // Immersive full-screen flags hide the status and navigation bars; sticky mode lets them
        // come back briefly on a swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_filmes_grid);

        db = new DatabaseHelper(this);

        // OKHTTP BLINDADO: timeouts e preferencia por enderecos IPv4
        clientBlindado = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .dns(hostname -> {
                    // Resolves with the system DNS and keeps only IPv4 addresses when there are
                    // any. Otherwise it returns all addresses. A lookup error gives an empty list
                    // and no exception.
                    try {
                        List<InetAddress> addrs = Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> ipv4 = new ArrayList<>();
                        for (InetAddress a : addrs) if (a instanceof Inet4Address) ipv4.add(a);
                        return ipv4.isEmpty() ? addrs : ipv4;
                    } catch (Exception e) { return Collections.emptyList(); }
                })
                .build();

        recyclerCats = findViewById(R.id.recyclerCategorias);
        recyclerSeries = findViewById(R.id.recyclerFilmes);
        txtTituloCat = findViewById(R.id.txtTituloCategoria);
        txtSidebar = findViewById(R.id.txtTituloSidebar);
        txtAvisoVazio = findViewById(R.id.txtAvisoVazio);
        loading = findViewById(R.id.loadingGrid);
        editBusca = findViewById(R.id.editBuscaConteudo);
        btnPesquisar = findViewById(R.id.btnPesquisar);

        // Forca o teclado a aparecer mesmo em Android TV
        try { editBusca.setShowSoftInputOnFocus(false); } catch (Throwable ignored) {}
        // Because the field does not open the keyboard when it gains focus, a click opens it
        // explicitly, with both showSoftInput and toggleSoftInput.
        editBusca.setOnClickListener(v -> {
            editBusca.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editBusca, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        // On a remote, centre or Enter opens the keyboard on key-up, and returning true consumes
        // the event. Other keys go on to normal handling, such as D-pad moves.
        editBusca.setOnKeyListener((v, keyCode, event) -> {
            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    && event.getAction() == KeyEvent.ACTION_UP) {
                editBusca.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editBusca, InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                return true;
            }
            return false;
        });

        // TITULO INICIAL
        if (txtTituloCat != null) {
            // The same text as the "continuar" sidebar entry. configurarAdapter finds the category
            // id by matching this title to category names, so the two must stay the same.
            txtTituloCat.setText("\u23F3 Continuar Assistindo");
        }

        // SIDEBAR FIXO
        if (txtSidebar != null) {
            txtSidebar.setText("S\u00C9RIES");
        }

        if (btnPesquisar != null) {
            // Three or more characters search the whole catalogue. An empty field shows the
            // current category again. One or two characters change nothing apart from closing the
            // keyboard.
            btnPesquisar.setOnClickListener(v -> {
                editBusca.clearFocus();
                String termo = editBusca.getText().toString().trim();
                if (termo.length() >= 3) filtrarGeral(termo);
                else if (termo.length() == 0) exibirResultadosIniciais(listaSeriesPorCategoriaTotal);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                }

                // Focus goes back to the button, so D-pad navigation continues from it and not
                // from the closed text field.
                btnPesquisar.requestFocus();
            });
        }

        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");

        // Saved settings are read only when the intent has no server. The array is taken as
        // server, user and password in that order.
        if (dns == null || dns.isEmpty()) {
            String[] config = db.buscarConfiguracoes();
            if (config != null) {
                dns = config[0];
                user = config[1];
                pass = config[2];
            }
        }

        recyclerCats.setLayoutManager(new LinearLayoutManager(this));
        // Five columns. The scroll listener below uses this same manager to find the last visible
        // position.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerSeries.setLayoutManager(layoutManager);

        recyclerSeries.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // Pages are loaded only for a category list, only when no page is in progress, and
                // only while items remain unshown.
                if (!isSearching && !isLoadingPagination && itemsCarregados < listaSeriesPorCategoriaTotal.size()) {
                    // Fires near the end. With 25 items shown, the last visible index must reach
                    // 20 (25 - 5).
                    if (lastVisibleItem >= totalItemCount - 5) {
                        long now = SystemClock.uptimeMillis();
                        // Scroll events come in bursts, so requests less than 350 ms apart are
                        // dropped.
                        if (now - lastPaginationRequestAt > 350) {
                            lastPaginationRequestAt = now;
                            carregarMaisItens();
                        }
                    }
                }
            }
        });

        editBusca.setOnEditorActionListener((v, actionId, event) -> {
            // Search and Done keyboard actions and a hardware Enter key-down follow the same rules
            // as the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String termo = editBusca.getText().toString().trim();
                if (termo.length() >= 3) filtrarGeral(termo);
                else if (termo.length() == 0) exibirResultadosIniciais(listaSeriesPorCategoriaTotal);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                }

                return true;
            }
            return false;
        });

        // Categories, and through them the first list, are requested now. The full catalogue
        // download is posted to start 2500 ms later.
        carregarCategorias();
        new Handler(Looper.getMainLooper()).postDelayed(this::carregarSeriesGeral, 2500);
    }

    /**
     * Makes two chained requests. The first reads the categories and collects the ids whose names
     * are adult. The second streams the full get_series array with JsonReader, without holding the
     * body as one string, and drops series in those ids. Every failure path clears isLoadingGeral
     * so a later call can try again. isGeralLoaded is set only after a full parse, and once set it
     * blocks any further download.
     */
    private void carregarSeriesGeral() {
        if (isLoadingGeral || isGeralLoaded) return;
        isLoadingGeral = true;

        // User and password are URL-encoded; dns is used as given, as the URL prefix.
        String urlCats = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series_categories";
        clientBlindado.newCall(new Request.Builder().url(urlCats).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                isLoadingGeral = false;
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    isLoadingGeral = false;
                    return;
                }

                try {
                    // string() reads the whole body and closes it.
                    JSONArray cats = new JSONArray(response.body().string());
                    List<String> adultCatIds = new ArrayList<>();

                    for (int i=0; i<cats.length(); i++) {
                        JSONObject catObj = cats.getJSONObject(i);
                        // These ids are only used in this method; carregarCategorias is what
                        // registers adult ids with AdultContentHelper.
                        if (AdultContentHelper.isAdult(catObj.optString("category_name"))) {
                            adultCatIds.add(catObj.optString("category_id"));
                        }
                    }

                    String urlSeries = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series";
                    clientBlindado.newCall(new Request.Builder().url(urlSeries).build()).enqueue(new Callback() {
                        @Override public void onFailure(Call call, IOException e) {
                            isLoadingGeral = false;
                        }
                        @Override public void onResponse(Call call, Response response) throws IOException {
                            if (!response.isSuccessful() || response.body() == null) {
                                response.close();
                                isLoadingGeral = false;
                                return;
                            }

                            try {
                                ResponseBody rb = response.body();
                                JsonReader reader = new JsonReader(rb.charStream());
                                // Lenient mode accepts JSON that is slightly off-standard.
                                reader.setLenient(true);
                                List<Canal> listaTemp = new ArrayList<>();

                                reader.beginArray();
                                while (reader.hasNext()) {
                                    reader.beginObject();
                                    // Defaults for each object, so a missing key leaves an empty
                                    // string or 0.
                                    String nome = "", cover = "", sid = "", catId = "";
                                    long added = 0, modified = 0;
                                    int quantidadeEpisodios = 0;

                                    while (reader.hasNext()) {
                                        // Any of the four count keys, or an "episodes" array, sets
                                        // the count. A later key in the same object overwrites an
                                        // earlier one.
                                        String key = reader.nextName();
                                        if ("name".equals(key)) nome = safeNextString(reader, "");
                                        else if ("cover".equals(key)) cover = safeNextString(reader, "");
                                        else if ("series_id".equals(key)) sid = safeNextString(reader, "");
                                        else if ("category_id".equals(key)) catId = safeNextString(reader, "");
                                        else if ("added".equals(key)) added = safeNextLong(reader, 0);
                                        else if ("last_modified".equals(key)) modified = safeNextLong(reader, 0);
                                        else if ("episode_count".equals(key) || "episodes_count".equals(key) || "total_episodes".equals(key) || "totalEpisodes".equals(key)) quantidadeEpisodios = (int) safeNextLong(reader, 0);
                                        else if ("episodes".equals(key)) quantidadeEpisodios = extrairQuantidadeEpisodiosJsonReader(reader);
                                        else reader.skipValue();
                                    }
                                    reader.endObject();

                                    // Exact string match on category_id.
                                    if (adultCatIds.contains(catId)) continue;

                                    // The sort key prefers last_modified and falls back to added,
                                    // both in seconds. The date setters take milliseconds.
                                    long dataSort = modified > 0 ? modified : added;
                                    Canal canal = new Canal("serie", nome, cover, sid, dataSort);
                                    if (added > 0) canal.setDataAdicao(added * 1000L);
                                    if (modified > 0) canal.setDataModificacao(modified * 1000L);
                                    canal.setQuantidadeEpisodios(quantidadeEpisodios);

                                    aplicarBadgeNovoSerie(canal, added, modified);

                                    listaTemp.add(canal);
                                }
                                reader.endArray();

                                try { reader.close(); } catch (Exception ignored) {}
                                try { rb.close(); } catch (Exception ignored) {}

                                // The list is replaced only after the whole array has been parsed,
                                // so a parse error leaves the earlier contents as they were.
                                listaSeriesGeral.clear();
                                listaSeriesGeral.addAll(listaTemp);
                                isGeralLoaded = true;

                                runOnUiThread(() -> {
                                    // When "continue watching" or favourites is open, the new
                                    // catalogue fixes its names, covers and badges straight away.
                                    if ("continuar".equals(currentCategoryId) || "-2".equals(currentCategoryId)) {
                                        aplicarMetadadosGeralNasSeriesContinuar();
                                    }
                                });
                            } catch (Exception e) {
                                // Parse errors are logged. finally closes the response and clears
                                // isLoadingGeral; isGeralLoaded stays false, so a later call can
                                // try again.
                                Log.e("SERIES", "Erro carregar geral", e);
                            } finally {
                                response.close();
                                isLoadingGeral = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("SERIES", "Erro carregar categorias", e);
                    // A category parse error also ends this attempt, and the series request is
                    // never sent.
                    isLoadingGeral = false;
                }
            }
        });
    }

    /**
     * null gives the fallback. A JSON number is read with nextLong. Any other token is read as a
     * string, trimmed and parsed, so " 42 " gives 42. A blank string, or any exception such as
     * "abc" failing to parse, gives the fallback.
     */
    private long safeNextLong(JsonReader reader, long fallback) throws IOException {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return fallback;
            }
            if (reader.peek() == JsonToken.NUMBER) {
                return reader.nextLong();
            }
            String value = reader.nextString();
            if (value == null || value.trim().isEmpty()) return fallback;
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            try { reader.skipValue(); } catch (Exception ignored) {}
            return fallback;
        }
    }

    /**
     * null gives the fallback. nextString also returns a number token as text, so a numeric
     * series_id 123 becomes "123".
     */
    private String safeNextString(JsonReader reader, String fallback) throws IOException {
        try {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                return fallback;
            }
            return reader.nextString();
        } catch (Exception e) {
            try { reader.skipValue(); } catch (Exception ignored) {}
            return fallback;
        }
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark. The regex then
     * removes the marks and the result is lower-cased, so "Série" becomes "serie". null gives "".
     */
    private String removerAcentos(String str) {
        if (str == null) return "";
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("").toLowerCase();
    }

    /**
     * Adds the next page of up to 25 items from listaSeriesPorCategoriaTotal. The work is posted
     * 150 ms later on the grid, so it runs on the main thread. isLoadingPagination stays set until
     * it finishes, and that keeps out repeat scroll requests.
     */
    private synchronized void carregarMaisItens() {
        if (isLoadingPagination || itemsCarregados >= listaSeriesPorCategoriaTotal.size()) return;
        isLoadingPagination = true;
        if (loading != null) loading.setVisibility(View.VISIBLE);

        if (recyclerSeries == null) {
            if (loading != null) loading.setVisibility(View.GONE);
            isLoadingPagination = false;
            return;
        }

        recyclerSeries.postDelayed(() -> {
            try {
                if (isFinishing() || isDestroyed()) {
                    if (loading != null) loading.setVisibility(View.GONE);
                    isLoadingPagination = false;
                    return;
                }
                // Inserting while the RecyclerView is computing a layout is refused, so the page
                // is tried again 60 ms later. The flag is cleared first so the retry passes the
                // guard at the top.
                if (recyclerSeries.isComputingLayout()) {
                    isLoadingPagination = false;
                    recyclerSeries.postDelayed(this::carregarMaisItens, 60);
                    return;
                }
                int inicio = itemsCarregados;
                // With 60 items and 50 already shown, inicio is 50 and fim is 60, so 10 items are
                // added.
                int fim = Math.min(inicio + ITENS_POR_PAGINA, listaSeriesPorCategoriaTotal.size());
                if (fim <= inicio) {
                    if (loading != null) loading.setVisibility(View.GONE);
                    isLoadingPagination = false;
                    return;
                }
                // The slice is copied, so later changes to the full list cannot affect this page.
                // posInicial is where the new rows start in the adapter.
                List<Canal> paginaAtual = new ArrayList<>(listaSeriesPorCategoriaTotal.subList(inicio, fim));
                int posInicial = listaSeriesMostrada.size();

                listaSeriesMostrada.addAll(paginaAtual);
                itemsCarregados = fim;

                if (seriesAdapter != null && !paginaAtual.isEmpty()) {
                    seriesAdapter.notifyItemRangeInserted(posInicial, paginaAtual.size());
                }
            } catch (Exception e) {
                Log.e("SERIES", "Erro ao paginar s\u00e9ries", e);
            } finally {
                // Runs on every path, including errors, so the spinner and the guard flag are
                // always reset.
                if (loading != null) loading.setVisibility(View.GONE);
                isLoadingPagination = false;
            }
        }, 150);
    }

    /**
     * Builds the sidebar and then opens "continue watching". On any failure the spinner stops and
     * a toast is shown; the screen then has no categories.
     */
    private void carregarCategorias() {
        if (loading != null) loading.setVisibility(View.VISIBLE);
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series_categories";
        // Nothing is listed until the categories arrive, so a failure stops the spinner and says so.
        Runnable falha = () -> {
            if (loading != null) loading.setVisibility(View.GONE);
            Toast.makeText(SeriesActivity.this, "Erro ao carregar categorias", Toast.LENGTH_SHORT).show();
        };

        clientBlindado.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { runOnUiThread(falha); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) { response.close(); runOnUiThread(falha); return; }
                try {
                    String corpo = response.body().string();
                    JSONArray arr = new JSONArray(corpo);
                    List<Categoria> temp = new ArrayList<>();

                    // Three local entries come first, ahead of the server's categories.
                    temp.add(new Categoria("recentes", "\uD83C\uDD95 Rec\u00E9m Adicionados"));
                    // POSICAO 2: Continuar Assistindo
                    temp.add(new Categoria("continuar", "\u23F3 Continuar Assistindo"));
                    // POSICAO 3: Favoritos
                    temp.add(new Categoria("-2", "\u2605 Favoritos"));

                    // The adult registry is cleared and then filled again from this server's
                    // category names.
                    AdultContentHelper.clearAdultCategories();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject obj = arr.getJSONObject(i);
                        String id = obj.optString("category_id");
                        String nome = obj.optString("category_name");
                        temp.add(new Categoria(id, nome));
                        if (AdultContentHelper.isAdult(nome)) {
                            AdultContentHelper.addAdultCategoryId(id);
                        }
                    }

                    // Lists and adapters are touched only on the UI thread.
                    runOnUiThread(() -> {
                        listaCats.clear();
                        listaCats.addAll(temp);

                        catAdapter = new CategoriaAdapter(listaCats, cat -> {
                            // Adult categories open only after the password check passes. The
                            // callback then does what a normal click does.
                            if (AdultContentHelper.isAdult(cat.getNome())) {
                                AdultContentHelper.pedirSenha(SeriesActivity.this, () -> {
                                    txtTituloCat.setText(cat.getNome());
                                    // Emptying the search field is part of every category switch.
                                    editBusca.setText("");
                                    buscarSeriesPorCategoria(cat.getId());
                                });
                            } else {
                                txtTituloCat.setText(cat.getNome());
                                editBusca.setText("");
                                buscarSeriesPorCategoria(cat.getId());
                            }
                        });
                        recyclerCats.setAdapter(catAdapter);
                        txtTituloCat.setText("\u23F3 Continuar Assistindo");
                        // Called after the title is set, because the grid's click handler reads
                        // the title to find the category.
                        buscarSeriesPorCategoria("continuar");
                    });
                } catch (Exception e) { Log.e("SERIES", "Erro cats", e); runOnUiThread(falha); }
            }
        });
    }

    /**
     * Cancels any category request still running and records the new id before fetching, so late
     * answers for an older id are dropped. It clears both lists and the page counter, then fills
     * the total list from the database or the server.
     */
    private void buscarSeriesPorCategoria(String catId) {
        if (currentCall != null) currentCall.cancel();
        currentCategoryId = catId;

        if (txtAvisoVazio != null) txtAvisoVazio.setVisibility(View.GONE);
        if (loading != null) loading.setVisibility(View.VISIBLE);

        listaSeriesPorCategoriaTotal.clear();
        listaSeriesMostrada.clear();
        itemsCarregados = 0;

        if (seriesAdapter != null) seriesAdapter.notifyDataSetChanged();

        if (catId.equals("continuar")) {
            // History comes from the local database for this server; database order is kept, since
            // aplicarOrdenacao skips this id.
            List<Canal> continuar = db.buscarItensPorTipo("serie", dns);
            listaSeriesPorCategoriaTotal.addAll(continuar);
            exibirResultadosIniciais(listaSeriesPorCategoriaTotal);

            // Corrigir titulos desatualizados do historico local.
            reconciliarTitulosSeriesContinuar();
            return;
        }

        if (catId.equals("-2")) {
            // Favourites go through the same local load and metadata repair as history.
            List<Canal> favoritos = db.buscarFavoritos("serie", dns);
            listaSeriesPorCategoriaTotal.addAll(favoritos);
            exibirResultadosIniciais(listaSeriesPorCategoriaTotal);
            reconciliarTitulosSeriesContinuar();
            return;
        }

        // "recentes" sends no category_id, so the whole list comes back and aplicarOrdenacao sorts
        // it newest first. Any other id is added to the URL as given.
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series" + (catId.equals("recentes") ? "" : "&category_id=" + catId);
        currentCall = clientBlindado.newCall(new Request.Builder().url(url).build());
        currentCall.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // A cancelled call leaves the spinner to the newer request that replaced it.
                if (!call.isCanceled()) runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
            }
            @Override public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    if (!call.isCanceled()) runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
                    return;
                }
                try {
                    String corpo = response.body().string();
                    JSONArray arr = new JSONArray(corpo);
                    List<Canal> temp = new ArrayList<>();
                    for (int i=0; i<arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        String nome = o.optString("name");
                        String cover = o.optString("cover");
                        String sid = o.optString("series_id");
                        int quantidadeEpisodios = extrairQuantidadeEpisodiosJSONObject(o);

                        long added = 0;
                        // optString turns numbers into text; a missing or non-numeric value leaves
                        // 0.
                        try { added = Long.parseLong(o.optString("added", "0")); } catch (Exception ignored) {}
                        long modified = 0;
                        try { modified = Long.parseLong(o.optString("last_modified", "0")); } catch (Exception ignored) {}

                        // A data de ordenacao prioriza a ultima atualizacao (last_modified);
                        // sem ela, usa a data de adicao.
                        long dataSort = modified > 0 ? modified : added;
                        Canal c = new Canal("serie", nome, cover, sid, dataSort);
                        if (added > 0) c.setDataAdicao(added * 1000L);
                        if (modified > 0) c.setDataModificacao(modified * 1000L);
                        c.setQuantidadeEpisodios(quantidadeEpisodios);

                        // Categoria Rec\u00e9m Adicionados: recebe "NOVO" sem regra de epis\u00f3dios
                        aplicarBadgeNovoSerie(c, added, modified, "recentes".equals(catId));

                        temp.add(c);
                    }
                    runOnUiThread(() -> {
                        // A list that arrives after the user picked another category is dropped.
                        if (!catId.equals(currentCategoryId)) return;
                        listaSeriesPorCategoriaTotal.addAll(temp);
                        exibirResultadosIniciais(listaSeriesPorCategoriaTotal);
                    });
                } catch (Exception e) {
                    Log.e("SERIES", "Erro processamento", e);
                    runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
                }
            }
        });
    }

    /**
     * Gets catalogue data for the local history or favourites list. If the full catalogue is
     * already in memory it is used directly. Otherwise get_series is fetched again and mapped by
     * series_id, and the merge runs on the UI thread. All errors are ignored, and local data stays
     * as it was.
     */
    private void reconciliarTitulosSeriesContinuar() {
        if (listaSeriesPorCategoriaTotal == null || listaSeriesPorCategoriaTotal.isEmpty()) return;

        if (isGeralLoaded && !listaSeriesGeral.isEmpty()) {
            aplicarMetadadosGeralNasSeriesContinuar();
            return;
        }

        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_series";
        clientBlindado.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}

            @Override public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) { response.close(); return; }

                try {
                    JSONArray arr = new JSONArray(response.body().string());
                    Map<String, Canal> mapaGeral = new HashMap<>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject o = arr.getJSONObject(i);
                        String nome = o.optString("name");
                        String cover = o.optString("cover");
                        String sid = o.optString("series_id");

                        // Items without a series_id cannot be matched and are skipped.
                        if (sid == null || sid.trim().isEmpty()) continue;

                        int quantidadeEpisodios = extrairQuantidadeEpisodiosJSONObject(o);

                        long added = 0;
                        try { added = Long.parseLong(o.optString("added", "0")); } catch (Exception ignored) {}

                        long modified = 0;
                        try { modified = Long.parseLong(o.optString("last_modified", "0")); } catch (Exception ignored) {}

                        long dataSort = modified > 0 ? modified : added;
                        Canal c = new Canal("serie", nome, cover, sid, dataSort);
                        if (added > 0) c.setDataAdicao(added * 1000L);
                        if (modified > 0) c.setDataModificacao(modified * 1000L);
                        c.setQuantidadeEpisodios(quantidadeEpisodios);
                        aplicarBadgeNovoSerie(c, added, modified);

                        mapaGeral.put(sid, c);
                    }

                    runOnUiThread(() -> aplicarMetadadosNasSeriesContinuar(mapaGeral));
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Maps the downloaded catalogue by stream id; with duplicate ids, the later item wins.
     */
    private void aplicarMetadadosGeralNasSeriesContinuar() {
        Map<String, Canal> mapaGeral = new HashMap<>();
        for (Canal c : listaSeriesGeral) {
            if (c != null && c.getStreamId() != null) {
                mapaGeral.put(c.getStreamId(), c);
            }
        }
        aplicarMetadadosNasSeriesContinuar(mapaGeral);
    }

    /**
     * Updates the local items in place from the catalogue. Name and cover change only when the
     * catalogue value is not blank and differs. The badge is copied whenever it is non-null, even
     * when empty, which clears an old badge. Count and dates are copied only when positive. The
     * shown list holds the same objects, so a redraw is enough.
     */
    private void aplicarMetadadosNasSeriesContinuar(Map<String, Canal> mapaGeral) {
        if (mapaGeral == null || mapaGeral.isEmpty()) return;
        if (listaSeriesPorCategoriaTotal == null || listaSeriesPorCategoriaTotal.isEmpty()) return;

        boolean alterou = false;

        for (Canal local : listaSeriesPorCategoriaTotal) {
            if (local == null) continue;

            Canal geral = mapaGeral.get(local.getStreamId());
            if (geral == null) continue;

            boolean mudouNome = geral.getNome() != null && !geral.getNome().trim().isEmpty() && !geral.getNome().equals(local.getNome());
            boolean mudouLogo = geral.getLogo() != null && !geral.getLogo().trim().isEmpty() && !geral.getLogo().equals(local.getLogo());

            if (mudouNome) local.setNome(geral.getNome());
            if (mudouLogo) local.setLogo(geral.getLogo());

            // Copia a etiqueta de badge para os itens locais (Continuar Assistindo / Favoritos).
            if (geral.getBadgeLabel() != null) {
                local.setBadgeLabel(geral.getBadgeLabel());
            }
            if (geral.getQuantidadeEpisodios() > 0) local.setQuantidadeEpisodios(geral.getQuantidadeEpisodios());
            if (geral.getDataAdicao() > 0) local.setDataAdicao(geral.getDataAdicao());
            if (geral.getDataModificacao() > 0) local.setDataModificacao(geral.getDataModificacao());

            // Name and cover go back to the database when they changed or when a non-empty badge
            // was copied. Any such item triggers one full redraw at the end.
            if (mudouNome || mudouLogo || (geral.getBadgeLabel() != null && !geral.getBadgeLabel().trim().isEmpty())) {
                db.atualizarMetadadosSerie(local.getStreamId(), dns, local.getNome(), local.getLogo());
                alterou = true;
            }
        }

        if (alterou && seriesAdapter != null) {
            seriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the catalogue download if needed, copies the current category on the UI thread, and
     * searches on a new thread. That thread polls up to 100 times, 100 ms apart (about 10 s),
     * while a download is running, then matches and posts the results to the UI thread.
     */
    private void filtrarGeral(String termo) {
        if (isFinishing()) return;
        // Set now so scrolling cannot add category pages over the coming results.
        isSearching = true;
        txtTituloCat.setText("Busca: " + termo);
        if (loading != null) loading.setVisibility(View.VISIBLE);

        if (!isGeralLoaded && !isLoadingGeral) {
            carregarSeriesGeral();
        }

        List<Canal> copiaCategoria = new ArrayList<>(listaSeriesPorCategoriaTotal);
        new Thread(() -> {
            int tentativas = 0;
            while (isLoadingGeral && !isGeralLoaded && tentativas < 100) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                tentativas++;
            }

            List<Canal> encontrados = new ArrayList<>();
            String termoFormatado = removerAcentos(termo);
            // Search uses the whole catalogue once it is loaded. Until then it searches only the
            // current category's list, copied on the UI thread before this thread started. Both are
            // copies so the search thread never iterates a list another thread is changing.
            List<Canal> fonte = (isGeralLoaded && !listaSeriesGeral.isEmpty())
                    ? new ArrayList<>(listaSeriesGeral)
                    : copiaCategoria;

            for (Canal c : fonte) {
                // Match on any part of the accent-free lower-case name: "serie" finds "Série". A
                // null name becomes "" and matches only an empty term.
                if (removerAcentos(c.getNome()).contains(termoFormatado)) {
                    encontrados.add(c);
                }
            }

            runOnUiThread(() -> {
                if (!isFinishing()) exibirResultadosBusca(encontrados);
            });
        }).start();
    }

    /**
     * Sorts the given list in place, newest first by getAdded. Callers pass
     * listaSeriesPorCategoriaTotal, so later pages follow this order. "continuar" and favourites
     * keep their database order.
     */
    private void aplicarOrdenacao(List<Canal> lista) {
        if (lista == null || lista.isEmpty()) return;
        if (currentCategoryId.equals("continuar") || currentCategoryId.equals("-2")) return;
        Collections.sort(lista, (a, b) -> Long.compare(b.getAdded(), a.getAdded()));
    }

    private void exibirResultadosIniciais(List<Canal> lista) {
        // Going back to a category list turns paging on again after a search.
        isSearching = false;
        aplicarOrdenacao(lista);

        runOnUiThread(() -> {
            if (loading != null) loading.setVisibility(View.GONE);
            if (txtAvisoVazio != null) {
                txtAvisoVazio.setVisibility(View.GONE);

                // The empty "continue watching" notice appears only if the list is still empty 500
                // ms later and the category is still "continuar".
                if ("continuar".equals(currentCategoryId) && (lista == null || lista.isEmpty())) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if ("continuar".equals(currentCategoryId)) {
                            if (listaSeriesPorCategoriaTotal == null || listaSeriesPorCategoriaTotal.isEmpty()) {
                                txtAvisoVazio.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 500);
                }
            }

            listaSeriesMostrada.clear();
            // The first page holds at most 25 items: 60 items show 25, 8 items show all 8. The
            // rest come from carregarMaisItens.
            itemsCarregados = Math.min(ITENS_POR_PAGINA, (lista != null) ? lista.size() : 0);
            if (itemsCarregados > 0) {
                listaSeriesMostrada.addAll(new ArrayList<>(lista.subList(0, itemsCarregados)));
            }
            // A new adapter is built, so the grid starts again from the top.
            configurarAdapter();
        });
    }

    /**
     * Shows every match at once. There is no paging here: isSearching is still true, so the scroll
     * listener stays idle.
     */
    private void exibirResultadosBusca(List<Canal> lista) {
        if (loading != null) loading.setVisibility(View.GONE);

        if (txtAvisoVazio != null) {
            if (lista == null || lista.isEmpty()) {
                txtAvisoVazio.setText("Nenhum resultado encontrado para esta pesquisa.");
                txtAvisoVazio.setVisibility(View.VISIBLE);
            } else {
                txtAvisoVazio.setVisibility(View.GONE);
            }
        }

        listaSeriesMostrada.clear();
        listaSeriesMostrada.addAll(lista);
        configurarAdapter();
    }

    /**
     * Builds a new grid adapter over listaSeriesMostrada. A tap opens the series details, and the
     * second handler toggles the favourite. Both capture the current dns.
     */
    private void configurarAdapter() {
        // NAVEGACAO: memoriza o ultimo item clicado e restaura o foco ao voltar.
        seriesAdapter = new CanalAdapter(listaSeriesMostrada, canal -> {
            // onResume puts focus back on this series.
            lastClickedSeriesId = canal.getStreamId();

            Intent i = new Intent(this, InfoSeriesActivity.class);
            i.putExtra("dns", dns);
            i.putExtra("user", user);
            i.putExtra("pass", pass);
            i.putExtra("series_id", canal.getStreamId());
            i.putExtra("series_nome", canal.getNome());
            i.putExtra("series_cover", canal.getLogo());

            // The category id is found by matching the title text to sidebar names. A search title
            // ("Busca: ...") matches none and sends "".
            String catIdAtual = "";
            if (txtTituloCat != null) {
                String tituloAtual = txtTituloCat.getText().toString();
                for (Categoria cat : listaCats) {
                    if (cat.getNome().equals(tituloAtual)) {
                        catIdAtual = cat.getId();
                        break;
                    }
                }
            }
            i.putExtra("category_id", catIdAtual);

            try {
                String tituloAtual = (txtTituloCat != null && txtTituloCat.getText() != null) ? txtTituloCat.getText().toString() : "";
                // from_continue is set when the title contains "continuar assistindo", in any
                // letter case.
                if (tituloAtual.toLowerCase().contains("continuar assistindo")) i.putExtra("from_continue", true);
            } catch (Exception ignored) {}

            startActivity(i);
        }, canal -> {
            lastFavoriteAt = SystemClock.uptimeMillis();
            // The state is read back from the database after toggling, so the toast and cache show
            // what was actually stored.
            db.alternarFavorito(canal, "serie", dns);
            boolean isFav = db.isFavorito(canal.getStreamId(), dns);

            if (seriesAdapter != null) {
                seriesAdapter.setFavoritoCache(canal.getStreamId(), dns, isFav);
            }

            Toast.makeText(this, isFav ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();

            if (seriesAdapter != null) {
                int posPreservar = RecyclerView.NO_POSITION;
                // The row is found by stream id. It is refreshed and refocused after the current
                // frame, so D-pad focus stays on the item just toggled.
                for (int i = 0; i < listaSeriesMostrada.size(); i++) {
                    if (canal.getStreamId().equals(listaSeriesMostrada.get(i).getStreamId())) {
                        posPreservar = i;
                        break;
                    }
                }
                if (posPreservar >= 0) {
                    final int pos = posPreservar;
                    recyclerSeries.post(() -> {
                        seriesAdapter.notifyItemChanged(pos);
                        RecyclerView.ViewHolder vh = recyclerSeries.findViewHolderForAdapterPosition(pos);
                        if (vh != null) vh.itemView.requestFocus();
                    });
                } else {
                    // If the item is not in the shown list, the whole grid is redrawn.
                    recyclerSeries.post(seriesAdapter::notifyDataSetChanged);
                }
            }
        }, dns);
        recyclerSeries.setAdapter(seriesAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NAVEGACAO: volta ao ultimo item clicado; se nao houver clique recente, mantem posicao/foco atual.
        if (seriesAdapter != null) {
            // The grid is redrawn on return, so favourite or history changes made in other screens
            // show up.
            seriesAdapter.notifyDataSetChanged();

            if (!lastClickedSeriesId.isEmpty()) {
                // Waits 300 ms so the redraw has bound the rows. If the row is bound it takes
                // focus; otherwise the grid only scrolls to it.
                recyclerSeries.postDelayed(() -> {
                    int targetPos = RecyclerView.NO_POSITION;
                    for (int i = 0; i < listaSeriesMostrada.size(); i++) {
                        if (listaSeriesMostrada.get(i).getStreamId().equals(lastClickedSeriesId)) {
                            targetPos = i;
                            break;
                        }
                    }

                    if (targetPos >= 0) {
                        RecyclerView.ViewHolder vh = recyclerSeries.findViewHolderForAdapterPosition(targetPos);
                        if (vh != null) {
                            vh.itemView.requestFocus();
                        } else {
                            recyclerSeries.scrollToPosition(targetPos);
                        }
                    }
                }, 300);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the pending category request is cancelled here.
        if (currentCall != null) currentCall.cancel();
        super.onDestroy();
    }


}
