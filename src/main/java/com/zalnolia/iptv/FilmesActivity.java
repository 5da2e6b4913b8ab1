/*
 * Shows a two-pane movie browser: a category list beside a five-column poster grid, filled from
 * the player_api.php endpoint on the configured server and from the local DatabaseHelper. onCreate
 * reads the server URL and credentials, then loads the categories, and that callback opens the
 * first category. Each category's movies go into listaFilmesPorCategoriaTotal and are copied 25 at
 * a time into listaFilmesMostrada, the list the adapter shows, as the grid scrolls. A delayed
 * background fetch of the whole catalogue fills listaFilmesGeral for accent-insensitive title
 * search. Tapping a poster opens InfoFilmesActivity, and a second item callback toggles the
 * favourite flag.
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
import java.util.List;
import java.util.PriorityQueue;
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

public class FilmesActivity extends AppCompatActivity {

    private RecyclerView recyclerCats, recyclerFilmes;
    private TextView txtTituloCat, txtTituloSidebar, txtAvisoVazio;
    private ProgressBar loading;
    private EditText editBusca;
    private View btnPesquisar;
    private DatabaseHelper db;
    private CategoriaAdapter catAdapter;
    private CanalAdapter filmeAdapter;
    /**
     * Base URL and credentials, taken from the intent extras or from the saved configuration, and
     * joined into every request URL and every extra sent to the details screen.
     */
    private String dns, user, pass;
    /**
     * One client is shared by every request in this screen; its resolver, set up in onCreate,
     * prefers IPv4 addresses.
     */
    private OkHttpClient clientBlindado;

    /**
     * Holds three fixed local entries followed by the server's categories; the click handler also
     * searches it by display name to recover a category id.
     */
    private List<Categoria> listaCats = new ArrayList<>();
    /**
     * This list object is handed to every CanalAdapter instance, so it is mutated in place and the
     * adapter is then notified, never replaced.
     */
    private List<Canal> listaFilmesMostrada = new ArrayList<>();
    /**
     * The full result of the selected category; pagination copies slices of it into
     * listaFilmesMostrada.
     */
    private List<Canal> listaFilmesPorCategoriaTotal = new ArrayList<>();
    /**
     * The whole non-adult catalogue, used only by search; it is replaced in a single step once a
     * full parse succeeds.
     */
    private List<Canal> listaFilmesGeral = new ArrayList<>();

    /**
     * Written from OkHttp callback threads and polled by the search thread; every failure path
     * resets isLoadingGeral so a later search can start the load again.
     */
    private boolean isLoadingGeral = false;
    private boolean isGeralLoaded = false;

    /**
     * Count of items already copied from listaFilmesPorCategoriaTotal, which is also the start
     * index of the next page.
     */
    private int itemsCarregados = 0;
    private final int ITENS_POR_PAGINA = 25;
    private boolean isLoadingPagination = false;

    /**
     * True while search results are on screen; the scroll listener checks it so that pagination
     * does not append category items under the results.
     */
    private boolean isSearching = false;
    /**
     * Tracks only the per-category stream request, so that picking another category or destroying
     * the activity can cancel it.
     */
    private Call currentCall = null;

    private Handler searchHandler = new Handler(Looper.getMainLooper());

    /**
     * Async callbacks compare their category against this value and drop results that arrive after
     * the user has switched away.
     */
    private String currentCategoryId = "continuar";

    /**
     * Five days in milliseconds: 5 × 24 × 60 × 60 × 1000 = 432,000,000.
     */
    private static final long BADGE_NOVO_DIAS_MS = 5L * 24L * 60L * 60L * 1000L;

    // Armazena ID do último conteúdo clicado
    private String lastClickedStreamId = "";

    /**
     * The server's added value is in seconds and is converted to milliseconds; when it is missing,
     * the Canal's own date, read as milliseconds, is used instead. For example, added = 1,000,000
     * gives 1,000,000,000 ms. A non-new item gets an empty label, which also clears any label it
     * carried before.
     */
    private void aplicarBadgeNovoFilme(Canal canal, long added) {
        if (canal == null) return;
        long addedMs = added > 0 ? added * 1000L : canal.getDataAdicao();
        // Requiring addedMs > 0 keeps undated items from being marked new; a date in the future
        // gives a negative difference and therefore also counts as new.
        boolean isNovo = addedMs > 0 && (System.currentTimeMillis() - addedMs) <= BADGE_NOVO_DIAS_MS;
        if (isNovo) {
            canal.setBadgeLabel("NOVO");
        } else {
            canal.setBadgeLabel("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns at once when AccessGuard reports a block, before any view, client or request is
        // set up.
        if (AccessGuard.finishIfBlocked(this)) return;
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // Immersive sticky fullscreen hides the status and navigation bars, and the layout flags
        // let the content draw underneath them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_filmes_grid);

        db = new DatabaseHelper(this);

        // Configurar OkHttpClient blindado
        clientBlindado = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .dns(hostname -> {
                    // Resolves with the system DNS and returns only the IPv4 addresses when any
                    // exist, otherwise every address found; a lookup exception returns an empty
                    // list, which leaves the connection with no address to try.
                    try {
                        List<InetAddress> todos = Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> prioridadeIPv4 = new ArrayList<>();
                        for (InetAddress address : todos) {
                            if (address instanceof Inet4Address) {
                                prioridadeIPv4.add(address);
                            }
                        }
                        return prioridadeIPv4.isEmpty() ? todos : prioridadeIPv4;
                    } catch (Exception e) {
                        return Collections.emptyList();
                    }
                })
                .build();

        recyclerCats = findViewById(R.id.recyclerCategorias);
        recyclerFilmes = findViewById(R.id.recyclerFilmes);
        txtTituloCat = findViewById(R.id.txtTituloCategoria);
        txtTituloSidebar = findViewById(R.id.txtTituloSidebar);
        txtAvisoVazio = findViewById(R.id.txtAvisoVazio);
        loading = findViewById(R.id.loadingGrid);
        editBusca = findViewById(R.id.editBuscaConteudo);
        btnPesquisar = findViewById(R.id.btnPesquisar);

        // Desativa a exibição automática do teclado virtual
        try { editBusca.setShowSoftInputOnFocus(false); } catch (Throwable ignored) {}

        // Because automatic keyboard display is turned off above, a click shows the keyboard
        // explicitly; the forced toggle follows showSoftInput to make it appear.
        editBusca.setOnClickListener(v -> {
            editBusca.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editBusca, InputMethodManager.SHOW_FORCED);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        });
        // Garante que o D-pad Central/Enter cause o focus exato como o click
        editBusca.setOnKeyListener((v, keyCode, event) -> {
            // Acts only on ACTION_UP and consumes that event; every other key returns false so
            // that D-pad navigation out of the field keeps working.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    editBusca.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(editBusca, InputMethodManager.SHOW_FORCED);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    return true;
                }
            }
            return false;
        });

        // Matches the default category "continuar" that is opened once categories arrive, unless a
        // cat_id extra overrides it.
        if (txtTituloCat != null) txtTituloCat.setText("⏳ Continuar Assistindo");
        if (txtTituloSidebar != null) txtTituloSidebar.setText("FILMES");

        if (btnPesquisar != null) {
            btnPesquisar.setOnClickListener(v -> {
                editBusca.clearFocus();
                // Three or more characters start a search, and an empty field restores the first
                // page of the current category; one or two characters do nothing beyond hiding the
                // keyboard.
                String termo = editBusca.getText().toString().trim();
                if (termo.length() >= 3) {
                    filtrarGeral(termo);
                } else if (termo.length() == 0) {
                    exibirResultadosIniciais(listaFilmesPorCategoriaTotal);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                // Focus moves back to the button so the D-pad does not stay inside the text field.
                btnPesquisar.requestFocus();
            });
        }

        // The extras take priority; the saved configuration is read only when dns is missing or
        // empty, and it then replaces all three values from indexes 0, 1 and 2.
        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");

        if(dns == null || dns.isEmpty()){
            String[] dados = db.buscarConfiguracoes();
            if(dados != null){ dns = dados[0]; user = dados[1]; pass = dados[2]; }
        }

        recyclerCats.setLayoutManager(new LinearLayoutManager(this));

        // Configura o grid
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        // Both the scroll listener and the pagination check read this same manager, so its item
        // count is the number of posters currently shown.
        recyclerFilmes.setLayoutManager(layoutManager);

        recyclerFilmes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 25 posters shown, totalItemCount is 25, so the next page loads
                // once lastVisible reaches 20. The itemsCarregados check stops the loading when
                // every item of the category is already shown.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisible = layoutManager.findLastVisibleItemPosition();

                // Carrega a próxima página quando chegar perto do final (dentro dos últimos 5 itens)
                if (!isSearching && !isLoadingPagination &&
                        itemsCarregados < listaFilmesPorCategoriaTotal.size() &&
                        lastVisible >= (totalItemCount - 5)) {
                    carregarMaisItens();
                }
            }
        });

        // Applies the same rules as the search button, but leaves focus in the field; any matching
        // action is consumed by returning true.
        editBusca.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                String termo = editBusca.getText().toString().trim();
                if (termo.length() >= 3) {
                    filtrarGeral(termo);
                } else if (termo.length() == 0) {
                    exibirResultadosIniciais(listaFilmesPorCategoriaTotal);
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                return true;
            }
            return false;
        });

        // Categories load first; the whole catalogue is requested 2.5 s later on the main looper,
        // and because that method only enqueues network calls the UI thread is not blocked.
        carregarCategorias();

        // Inicia carregamento geral em background após um delay
        new Handler(Looper.getMainLooper()).postDelayed(this::carregarFilmesGeral, 2500);
    }

    /**
     * Chains two requests: the category list, used to collect adult category ids by name, then
     * every VOD stream, parsed token by token with JsonReader. Adult ids are computed here rather
     * than read from AdultContentHelper, so this load does not depend on carregarCategorias having
     * finished.
     */
    private void carregarFilmesGeral() {
        // Stops a second concurrent load, and any reload once the catalogue is in memory.
        if (isLoadingGeral || isGeralLoaded) return;
        isLoadingGeral = true;

        // Primeiro pega categorias para saber quais ignorar
        String urlCat = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_categories";
        clientBlindado.newCall(new Request.Builder().url(urlCat).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                isLoadingGeral = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Each early exit resets isLoadingGeral so that filtrarGeral's wait loop ends and
                // a later search can retry.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    isLoadingGeral = false;
                    return;
                }

                try {
                    String jsonStr = response.body().string();
                    JSONArray catArray = new JSONArray(jsonStr);
                    List<String> idsAdultos = new ArrayList<>();
                    for (int i = 0; i < catArray.length(); i++) {
                        JSONObject obj = catArray.getJSONObject(i);
                        String catNome = obj.optString("category_name");
                        if (AdultContentHelper.isAdult(catNome)) {
                            idsAdultos.add(obj.optString("category_id"));
                        }
                    }

                    // Agora pega todos os streams
                    String urlStreams = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_streams";
                    clientBlindado.newCall(new Request.Builder().url(urlStreams).build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) { isLoadingGeral = false; }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful() && response.body() != null) {
                                try {
                                    ResponseBody body = response.body();
                                    JsonReader reader = new JsonReader(body.charStream());
                                    // Lenient mode accepts slightly malformed JSON from the server
                                    // instead of throwing on the first deviation.
                                    reader.setLenient(true);
                                    List<Canal> tempGeral = new ArrayList<>();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        // Defaults are reset for every object, so a field that is
                                        // missing in one stream never inherits the value from the
                                        // previous stream.
                                        String name = "", icon = "", id = "", ext = "", catId = "";
                                        long added = 0;
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            // Unknown fields are skipped with skipValue, which
                                            // keeps the reader aligned on the next name.
                                            String fName = reader.nextName();
                                            if ("name".equals(fName))
                                                name = safeNextString(reader, "");
                                            else if ("stream_icon".equals(fName))
                                                icon = safeNextString(reader, "");
                                            else if ("stream_id".equals(fName))
                                                id = safeNextString(reader, "");
                                            else if ("category_id".equals(fName))
                                                catId = safeNextString(reader, "");
                                            else if ("container_extension".equals(fName))
                                                ext = safeNextString(reader, "");
                                            else if ("added".equals(fName))
                                                added = safeNextLong(reader, 0L);
                                            else reader.skipValue();
                                        }
                                        reader.endObject();
                                        // The filter runs after endObject, so the reader has
                                        // consumed the whole object before the stream is dropped.
                                        if (idsAdultos.contains(catId)) continue;
                                        Canal canal = new Canal("filme", name, icon, id, added, ext);
                                        aplicarBadgeNovoFilme(canal, added);
                                        tempGeral.add(canal);
                                    }
                                    reader.endArray();
                                    try {
                                        reader.close();
                                    } catch (Exception ignored) {}
                                    try {
                                        body.close();
                                    } catch (Exception ignored) {}

                                    // The shared list is swapped only after the whole array has
                                    // parsed; an exception leaves the previous contents and
                                    // isGeralLoaded unchanged.
                                    listaFilmesGeral.clear();
                                    listaFilmesGeral.addAll(tempGeral);
                                    isGeralLoaded = true;
                                } catch (Exception e) {
                                    Log.e("FILMES", "Erro carregar geral (streaming)", e);
                                } finally {
                                    // Runs on both the success and the exception path, so the
                                    // response is closed and the loading flag cleared either way.
                                    response.close();
                                    isLoadingGeral = false;
                                }
                            } else {
                                response.close();
                                isLoadingGeral = false;
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("FILMES", "Erro carregar categorias", e);
                    isLoadingGeral = false;
                }
            }
        });
    }

    /**
     * NFD splits each accented letter into its base letter plus a combining mark, the pattern
     * removes the marks, and the result is lower-cased; for example, "Ação" becomes "acao". Null
     * becomes "" so title comparisons never fail.
     */
    private String removerAcentos(String str) {
        if (str == null) return "";
        String nfdNormalizedString = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(nfdNormalizedString).replaceAll("").toLowerCase();
    }

    /**
     * Sets the flag and shows the spinner at once, then defers the real insert by 150 ms so that
     * it runs outside the scroll callback that triggered it.
     */
    private synchronized void carregarMaisItens() {
        if (isLoadingPagination || itemsCarregados >= listaFilmesPorCategoriaTotal.size()) return;
        isLoadingPagination = true;
        if (loading != null) loading.setVisibility(View.VISIBLE);

        if (recyclerFilmes != null) {
            recyclerFilmes.postDelayed(this::adicionarProximaPagina, 150);
        } else {
            if (loading != null) loading.setVisibility(View.GONE);
            isLoadingPagination = false;
        }
    }

    /**
     * Copies the next page into the shown list and notifies the adapter of only the inserted
     * range. The finally block hides the spinner and clears the flag on every path, including the
     * early return after the insert.
     */
    private void adicionarProximaPagina() {
        try {
            if (isFinishing() || isDestroyed()) {
                if (loading != null) loading.setVisibility(View.GONE);
                isLoadingPagination = false;
                return;
            }

            // Evita crash: nunca chame notifyItemRangeInserted durante layout/scroll
            if (recyclerFilmes.isComputingLayout()) {
                isLoadingPagination = false;
                // The flag is cleared before the retry is posted, otherwise carregarMaisItens
                // would see it set and return without ever retrying.
                recyclerFilmes.postDelayed(this::carregarMaisItens, 60);
                return;
            }

            // Example: with 25 loaded and 60 in total, novoFim becomes 50, then 60 on the next
            // call; after that novoFim equals itemsCarregados and the method stops.
            int novoFim = Math.min(itemsCarregados + ITENS_POR_PAGINA, listaFilmesPorCategoriaTotal.size());
            if (novoFim <= itemsCarregados) {
                if (loading != null) loading.setVisibility(View.GONE);
                isLoadingPagination = false;
                return;
            }

            // A copy is taken so that clearing listaFilmesPorCategoriaTotal later cannot
            // invalidate the slice that was added.
            List<Canal> proximosItens = new ArrayList<>(listaFilmesPorCategoriaTotal.subList(itemsCarregados, novoFim));
            int tamanhoAntigo = listaFilmesMostrada.size();
            listaFilmesMostrada.addAll(proximosItens);
            itemsCarregados = novoFim;

            if (filmeAdapter == null || proximosItens.isEmpty()) return;

            // Items are inserted at the old size, which is where addAll placed them.
            filmeAdapter.notifyItemRangeInserted(tamanhoAntigo, proximosItens.size());

        } catch (Exception e) {
            Log.e("FILMES", "Erro ao paginar filmes", e);
        } finally {
            if (loading != null) loading.setVisibility(View.GONE);
            isLoadingPagination = false;
        }
    }

    /**
     * Builds the category list with three local entries first ("recentes", "continuar" and "-2"
     * for favourites) and then the server's categories. It rebuilds AdultContentHelper's adult id
     * set, which parseVodStreams reads later. On the UI thread it installs the adapter, where
     * adult categories open only after pedirSenha succeeds, and then opens the category named by
     * the cat_id extra or "continuar". Every failure path goes through onFailure, which hides the
     * spinner and shows a toast.
     */
    private void carregarCategorias() {
        if(loading != null) loading.setVisibility(View.VISIBLE);
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_categories";

        clientBlindado.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    if (loading != null) loading.setVisibility(View.GONE);
                    Toast.makeText(FilmesActivity.this, "Erro ao carregar categorias", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String json = response.body().string();
                        JSONArray array = new JSONArray(json);
                        List<Categoria> tempCats = new ArrayList<>();
                        tempCats.add(new Categoria("recentes", "🆕 Recém Adicionados"));
                        tempCats.add(new Categoria("continuar", "⏳ Continuar Assistindo"));
                        tempCats.add(new Categoria("-2", "★ Favoritos"));
                        // The adult id set is cleared before refilling, so ids from an earlier
                        // load do not remain in it.
                        AdultContentHelper.clearAdultCategories();

                        for(int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            String catId = obj.optString("category_id");
                            String catName = obj.optString("category_name");
                            tempCats.add(new Categoria(catId, catName));

                            if (AdultContentHelper.isAdult(catName)) {
                                AdultContentHelper.addAdultCategoryId(catId);
                            }
                        }

                        runOnUiThread(() -> {
                            listaCats.clear(); listaCats.addAll(tempCats);
                            catAdapter = new CategoriaAdapter(listaCats, cat -> {
                                if (AdultContentHelper.isAdult(cat.getNome())) {
                                    AdultContentHelper.pedirSenha(FilmesActivity.this, () -> {
                                        txtTituloCat.setText(cat.getNome());
                                        editBusca.setText("");
                                        buscarFilmesPorCategoria(cat.getId());
                                    });
                                } else {
                                    txtTituloCat.setText(cat.getNome());
                                    editBusca.setText("");
                                    buscarFilmesPorCategoria(cat.getId());
                                }
                            });
                            recyclerCats.setAdapter(catAdapter);
                            // A category picked in ListaFilmesActivity opens instead of "continuar".
                            String catId = getIntent().getStringExtra("cat_id");
                            // With a cat_id extra, the title comes from the cat_nome extra; the
                            // click handler later uses this title to look up the category id by
                            // name.
                            txtTituloCat.setText(catId != null ? getIntent().getStringExtra("cat_nome") : "⏳ Continuar Assistindo");
                            buscarFilmesPorCategoria(catId != null ? catId : "continuar");
                        });
                    } catch (Exception e) { Log.e("FILMES", "Erro cats", e); onFailure(call, new IOException(e)); }
                } else {
                    response.close();
                    // A non-success status is reported through the same onFailure, with the HTTP
                    // code in the message.
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
        });
    }

    /**
     * Cancels the previous stream request, then empties both lists and notifies the adapter so the
     * grid clears at once. "continuar" and "-2" are read from the local database for this dns. Any
     * other id is fetched from get_vod_streams, and "recentes" fetches the whole catalogue without
     * a category filter.
     */
    private void buscarFilmesPorCategoria(String catId) {
        if (currentCall != null) currentCall.cancel();
        // This must be set before any result arrives, because the callback compares catId with it
        // to discard results from a category that is no longer selected.
        currentCategoryId = catId;  // Salva categoria atual
        if (txtAvisoVazio != null) txtAvisoVazio.setVisibility(View.GONE);
        if(loading != null) loading.setVisibility(View.VISIBLE);

        listaFilmesPorCategoriaTotal.clear();
        listaFilmesMostrada.clear();
        itemsCarregados = 0;
        if (filmeAdapter != null) filmeAdapter.notifyDataSetChanged();

        if (catId.equals("continuar")) {
            List<Canal> assistindo = db.buscarItensPorTipo("filme", dns);
            listaFilmesPorCategoriaTotal.addAll(assistindo);
            exibirResultadosIniciais(listaFilmesPorCategoriaTotal);
            return;
        }
        if (catId.equals("-2")) {
            List<Canal> favoritos = db.buscarFavoritos("filme", dns);
            listaFilmesPorCategoriaTotal.addAll(favoritos);
            exibirResultadosIniciais(listaFilmesPorCategoriaTotal);
            return;
        }

        // Only "recentes" omits category_id; parseVodStreams then keeps the 250 most recent
        // streams from the full list.
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_streams" + (catId.equals("recentes") ? "" : "&category_id=" + catId);
        currentCall = clientBlindado.newCall(new Request.Builder().url(url).build());
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call stays silent, because the newer category request now owns the
                // spinner.
                if (!call.isCanceled()) runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        boolean isRecent = "recentes".equals(catId);
                        // Parsing runs on the OkHttp thread, and only the finished list is passed
                        // to the UI thread.
                        List<Canal> localList = parseVodStreams(response.body(), isRecent, catId);

                        runOnUiThread(() -> {
                            // The parse runs on the OkHttp thread, but the shared list is filled
                            // on the UI thread, and only while this category is still selected.
                            if (!catId.equals(currentCategoryId)) return;
                            listaFilmesPorCategoriaTotal.addAll(localList);
                            exibirResultadosIniciais(listaFilmesPorCategoriaTotal);
                        });
                    } catch (Exception e) {
                        Log.e("FILMES", "Erro processamento", e);
                        // A parse error only hides the spinner; the grid stays empty because the
                        // lists were cleared when the category was selected.
                        runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
                    }
                } else {
                    response.close();
                    runOnUiThread(() -> { if (loading != null) loading.setVisibility(View.GONE); });
                }
            }
        });
    }

    /**
     * Reads the stream array token by token. For a normal category it keeps every stream in server
     * order. For "recentes" it keeps a min-heap ordered by sortKey and polls the smallest key
     * whenever the heap grows past 250, so the 250 largest keys remain however long the array is.
     * That result is then sorted in descending order. Parse exceptions propagate to the caller
     * after the finally block has closed the reader and the body.
     */
    private List<Canal> parseVodStreams(ResponseBody body, boolean isRecent, String catId) throws IOException {
        if (body == null) return new ArrayList<>();
        JsonReader reader = new JsonReader(body.charStream());
        reader.setLenient(true);
        PriorityQueue<Canal> queue = null;
        if (isRecent) {
            queue = new PriorityQueue<>(251, (a, b) -> Long.compare(sortKey(a), sortKey(b)));
        }
        List<Canal> list = null;
        if (!isRecent) {
            list = new ArrayList<>();
        }

        try {
            reader.beginArray();
            while (reader.hasNext()) {
                // "Sem Nome" is used when the name field is absent or null; other fields default
                // to "".
                String name = "Sem Nome", icon = "", id = "", catIdStream = "", ext = "";
                long added = 0;
                reader.beginObject();
                while (reader.hasNext()) {
                    String fName = reader.nextName();
                    if ("name".equals(fName))
                        name = safeNextString(reader, "Sem Nome");
                    else if ("stream_icon".equals(fName))
                        icon = safeNextString(reader, "");
                    else if ("stream_id".equals(fName))
                        id = safeNextString(reader, "");
                    else if ("category_id".equals(fName))
                        catIdStream = safeNextString(reader, "");
                    else if ("container_extension".equals(fName))
                        ext = safeNextString(reader, "");
                    else if ("added".equals(fName))
                        added = safeNextLong(reader, 0L);
                    else reader.skipValue();
                }
                reader.endObject();
                Canal canal = new Canal("filme", name, icon, id, added, ext);
                aplicarBadgeNovoFilme(canal, added);

                // A stream in an adult category is dropped unless the request was for a specific
                // category that is itself adult; "recentes" always drops it.
                if (AdultContentHelper.isAdultCategory(catIdStream)) {
                    if (!isRecent && AdultContentHelper.isAdultCategory(catId)) {
                        // mantém para categoria adulta
                    } else {
                        continue;
                    }
                }

                if (isRecent) {
                    queue.add(canal);
                    // Example: a 251st entry pushes the size to 251, and poll removes the entry
                    // with the smallest key, returning the heap to 250.
                    if (queue.size() > 250) queue.poll();
                } else {
                    list.add(canal);
                }
            }
            reader.endArray();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {}
            try {
                body.close();
            } catch (Exception e) {}
        }

        if (isRecent) {
            list = new ArrayList<>(queue);
            // The heap iterates in no useful order, so the copy is sorted with the largest key
            // first.
            Collections.sort(list, (a, b) -> Long.compare(sortKey(b), sortKey(a)));
        }
        return list;
    }

    /**
     * Uses the added timestamp when it is positive, otherwise the numeric stream id, otherwise 0;
     * for example, added 0 with stream_id "4521" gives 4521.
     */
    private long sortKey(Canal canal) {
        if (canal == null) return 0L;
        if (canal.getAdded() > 0) return canal.getAdded();
        try {
            return Long.parseLong(canal.getStreamId());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Accepts a JSON number, a numeric string or null. A number is read as a double and truncated,
     * so 1.9 gives 1. A string is trimmed, and an empty string gives the default. Any exception is
     * caught, a skipValue is attempted, and the default is returned.
     */
    private long safeNextLong(JsonReader r, long defaultValue) throws IOException {
        try {
            JsonToken t = r.peek();
            if (t == JsonToken.NULL) { r.nextNull(); return defaultValue; }
            if (t == JsonToken.NUMBER) return (long) r.nextDouble();
            String s = r.nextString();
            if (s == null) return defaultValue;
            s = s.trim();
            return s.isEmpty() ? defaultValue : Long.parseLong(s);
        } catch (Exception e) {
            try { r.skipValue(); } catch (Exception ignored) {}
            return defaultValue;
        }
    }

    /**
     * Android's JsonReader returns number tokens as their text, so a numeric stream_id such as 123
     * becomes "123". Null gives the default; an object or array throws, is skipped, and also gives
     * the default.
     */
    private String safeNextString(JsonReader r, String defaultValue) throws IOException {
        try {
            if (r.peek() == JsonToken.NULL) { r.nextNull(); return defaultValue; }
            return r.nextString();
        } catch (Exception e) {
            try { r.skipValue(); } catch (Exception ignored) {}
            return defaultValue;
        }
    }

    /**
     * Sets isSearching, starts the catalogue load if it is neither done nor running, and then
     * searches on a new thread. That thread waits for the load, matches accent-stripped,
     * lower-cased titles by substring, and posts every match to the UI without pagination.
     */
    private void filtrarGeral(String buscaRaw) {
        if (isFinishing()) return;
        isSearching = true;
        txtTituloCat.setText("Busca: " + buscaRaw);
        if (loading != null) loading.setVisibility(View.VISIBLE);

        // Se ainda não carregou o geral e não está carregando, inicia agora
        if (!isGeralLoaded && !isLoadingGeral) {
            carregarFilmesGeral();
        }

        // The current category is copied here, on the UI thread that changes it.
        List<Canal> categoriaAtual = new ArrayList<>(listaFilmesPorCategoriaTotal);
        new Thread(() -> {
            // Aguarda um pouco se estiver carregando
            int tentativas = 0;
            // Polls at most 100 times with 100 ms sleeps, so it waits up to about 10 seconds for
            // the catalogue.
            while (isLoadingGeral && !isGeralLoaded && tentativas < 100) {
                try { Thread.sleep(100); } catch (InterruptedException e) {}
                tentativas++;
            }

            List<Canal> resultados = new ArrayList<>();
            String busca = removerAcentos(buscaRaw);

            List<Canal> listaParaBusca;
            // Falls back to the current category's items when the catalogue is still missing or
            // empty after the wait.
            if (isGeralLoaded && !listaFilmesGeral.isEmpty()) {
                // Copied so that the loop does not iterate the shared list while a later load
                // replaces it.
                listaParaBusca = new ArrayList<>(listaFilmesGeral);
            } else {
                // Fallback para a categoria atual se o geral não carregar a tempo
                listaParaBusca = categoriaAtual;
            }

            for (Canal c : listaParaBusca) {
                // Example: the search "acao" matches the title "AÇÃO Total", because both sides
                // pass through removerAcentos.
                if (removerAcentos(c.getNome()).contains(busca)) {
                    resultados.add(c);
                }
            }

            runOnUiThread(() -> {
                if (!isFinishing()) {
                    exibirResultadosBusca(resultados);
                }
            });
        }).start();
    }

    /**
     * Clears isSearching on the caller's thread, then on the UI thread shows the first page of up
     * to 25 items and rebuilds the adapter. Example: 60 items show 25, and itemsCarregados becomes
     * 25 so that scrolling adds the rest.
     */
    private void exibirResultadosIniciais(List<Canal> lista) {
        isSearching = false;
        runOnUiThread(() -> {
            if (loading != null) loading.setVisibility(View.GONE);
            if (txtAvisoVazio != null) {
                txtAvisoVazio.setVisibility(View.GONE);

                // Mostra aviso "Sem histórico" apenas na categoria continuar (após delay)
                if ("continuar".equals(currentCategoryId)) {
                    // For an empty history, the notice waits 500 ms and re-checks both the
                    // category and the list, so switching away in the meantime suppresses it.
                    if (lista == null || lista.isEmpty()) {
                        // Delay de 500ms antes de mostrar
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if ("continuar".equals(currentCategoryId) &&
                                    (listaFilmesPorCategoriaTotal == null || listaFilmesPorCategoriaTotal.isEmpty())) {
                                txtAvisoVazio.setText("Nenhum conteúdo no histórico ainda.");
                                txtAvisoVazio.setVisibility(View.VISIBLE);
                            }
                        }, 500);
                    }
                }
            }

            listaFilmesMostrada.clear();
            int fim = Math.min(ITENS_POR_PAGINA, lista != null ? lista.size() : 0);
            itemsCarregados = fim;
            // lista is often listaFilmesPorCategoriaTotal itself, so only a copied slice is added
            // to the shown list.
            if (fim > 0) listaFilmesMostrada.addAll(new ArrayList<>(lista.subList(0, fim)));
            configurarAdapter();
        });
    }

    /**
     * Runs on the UI thread and shows every match at once; itemsCarregados is left as it was, and
     * isSearching keeps the scroll listener from appending category items.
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

        listaFilmesMostrada.clear();
        listaFilmesMostrada.addAll(lista);
        configurarAdapter();
    }

    /**
     * Builds a new CanalAdapter over the shared listaFilmesMostrada and attaches it, so the grid
     * rebinds from the current contents of the list.
     */
    private void configurarAdapter() {
        filmeAdapter = new CanalAdapter(listaFilmesMostrada, canal -> {
            // onResume reads this value to restore focus to this poster after returning from the
            // details screen.
            lastClickedStreamId = canal.getStreamId();  // Salva ID do filme

            Intent it = new Intent(this, InfoFilmesActivity.class);
            it.putExtra("dns", dns);
            it.putExtra("user", user);
            it.putExtra("pass", pass);
            it.putExtra("stream_id", canal.getStreamId());
            it.putExtra("nome", canal.getNome());
            it.putExtra("capa", canal.getLogo());
            it.putExtra("stream_ext", canal.getContainerExtension());

            // Busca a categoria pelo título exibido
            String categoryId = "";
            if (txtTituloCat != null) {
                String catAtual = txtTituloCat.getText().toString();
                // The category id is found by matching the displayed title against category names;
                // during a search the title starts with "Busca: ", matches nothing, and an empty
                // id is sent.
                for (Categoria cat : listaCats) {
                    if (cat.getNome().equals(catAtual)) {
                        categoryId = cat.getId();
                        break;
                    }
                }
            }
            it.putExtra("category_id", categoryId);

            startActivity(it);
        }, canal -> {
            lastFavoriteAt = SystemClock.uptimeMillis();

            db.alternarFavorito(canal, "filme", dns);
            // The new state is read back from the database instead of being inferred from the
            // toggle, so the cache and the toast match what was stored.
            boolean currentStatus = db.isFavorito(canal.getStreamId(), dns);

            if (filmeAdapter != null) {
                filmeAdapter.setFavoritoCache(canal.getStreamId(), dns, currentStatus);
            }

            Toast.makeText(this, currentStatus ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();

            if (filmeAdapter != null) {
                // Localiza o item específico que sofreu alteração
                int position = RecyclerView.NO_POSITION;
                for (int i = 0; i < listaFilmesMostrada.size(); i++) {
                    // Searches the shown list by stream id to refresh only the row that changed;
                    // when the id is not found, the whole list is refreshed instead.
                    if (canal.getStreamId().equals(listaFilmesMostrada.get(i).getStreamId())) {
                        position = i;
                        break;
                    }
                }

                if (position >= 0) {
                    final int targetPos = position;
                    // Posted so the refresh runs after the current click handling; focus is
                    // requested again because the rebind can drop D-pad focus on TV.
                    recyclerFilmes.post(() -> {
                        filmeAdapter.notifyItemChanged(targetPos);
                        // Tenta recuperar o foco no item atualizado para o UX de TV não quebrar
                        RecyclerView.ViewHolder vh = recyclerFilmes.findViewHolderForAdapterPosition(targetPos);
                        if (vh != null) vh.itemView.requestFocus();
                    });
                } else {
                    recyclerFilmes.post(filmeAdapter::notifyDataSetChanged);
                }
            }
        }, dns);
        recyclerFilmes.setAdapter(filmeAdapter);
    }

    // Rastreia quando operação de favorito foi feita
    private long lastFavoriteAt = 0L;

    @Override
    protected void onResume() {
        super.onResume();

        // Before the first category loads there is no adapter, so there is nothing to refresh.
        if (filmeAdapter == null) return;

        // Atualiza lista
        filmeAdapter.notifyDataSetChanged();

        // Restaura foco no filme clicado (usando stream_id)
        if (!lastClickedStreamId.isEmpty()) {
            // Waits 300 ms for the rebind, then focuses the clicked poster if its holder is bound;
            // otherwise it only scrolls to the poster and does not request focus.
            recyclerFilmes.postDelayed(() -> {
                for (int i = 0; i < listaFilmesMostrada.size(); i++) {
                    if (listaFilmesMostrada.get(i).getStreamId().equals(lastClickedStreamId)) {
                        RecyclerView.ViewHolder vh = recyclerFilmes.findViewHolderForAdapterPosition(i);
                        if (vh != null) {
                            vh.itemView.requestFocus();
                        } else {
                            // Rola para o item se não estiver visível
                            recyclerFilmes.scrollToPosition(i);
                        }
                        break;
                    }
                }
            }, 300); // Delay para o adapter atualizar
        }
    }

    @Override
    protected void onDestroy() { if (currentCall != null) currentCall.cancel(); super.onDestroy(); }
}
