/*
 * Runs the live-TV screen: it lists categories and channels from the panel's player_api.php
 * endpoint, previews the chosen channel in a small ExoPlayer window and expands it to fullscreen
 * on a second select. onCreate reads the credentials (dns, user, pass) from the intent or the
 * local database, builds one IPv4-preferring OkHttp client that serves both the API calls and the
 * player's data source, and starts two loads: the category list and a search index of every
 * non-adult channel. Focusing a channel schedules a debounced EPG fetch whose text is cached per
 * stream id, and selecting a channel records it and starts playback. A one-second watchdog
 * reconnects stalled or never-starting streams, and a package-private broadcast lets a diagnostics
 * screen pause, resume or reconnect the player. The player is released in onStop and rebuilt in
 * onStart, so every player access is null-checked, and many fields are written on OkHttp threads
 * and read on the main thread.
 */
package com.zalnolia.iptv;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalnolia.iptv.QueryEncoding.encode;

/**
 * Most state lives in fields shared between the main thread and OkHttp callback threads. UI work
 * from callbacks is always routed through runOnUiThread, and the fields that callbacks compare
 * against (category and EPG call ids) are volatile or synchronized.
 */
public class CanaisActivity extends AppCompatActivity {

    /**
     * Set when a diagnostics broadcast pauses playback, so that a later "resume" restarts only a
     * player that the diagnostics paused. A resume with no prior diagnostic pause leaves a player
     * the user paused alone.
     */
    private boolean pausadoPorDiagnostico = false;

    /**
     * Receives the package-prefixed DIAG_PLAYER_CONTROL action registered in onCreate. The
     * "player_action" extra selects pause, resume or reconnect, and any other value or a missing
     * extra is ignored.
     */
    private final BroadcastReceiver diagPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getStringExtra("player_action");

            if ("pause".equals(action)) {
                pausadoPorDiagnostico = true;

                if (player != null) {
                    player.pause();
                }

            } else if ("resume".equals(action)) {
                // Resumes only if this receiver paused the player, a player exists (onStop may
                // have released it) and a stream has been chosen. In every case the flag is
                // cleared afterwards, so a second "resume" does nothing.
                if (pausadoPorDiagnostico && player != null && !streamIdEmReproducao.isEmpty()) {
                    try {
                        player.play();
                    } catch (Exception ignored) {
                    }
                }

                pausadoPorDiagnostico = false;

            } else if ("reconnect".equals(action)) {
                // A reconnect also clears the pause flag, so a later "resume" cannot restart the
                // stream a second time, and reconectarCanal re-creates the media item.
                pausadoPorDiagnostico = false;
                reconectarCanal();
            }
        }
    };

    // WatchDog
    private static final long STARTUP_GRACE_MS = 12000L;

    /**
     * Becomes true when the watchdog gives up waiting for the first frame after the startup grace.
     * While it is true the offline image stays up across reconnect attempts, and only a rendered
     * frame or a new channel start clears it.
     */
    private boolean placeholderOfflineLiberado = false;
    /**
     * Loaded in onCreate from the preference key canal_offline_cache. When it is blank the offline
     * overlay shows only its text and no image is requested.
     */
    private String canalOfflineUrl = "";
    private ImageView imgCanalOffline;
    private TextView txtCanalOffline;
    private ProgressBar progressCarregandoCanal;
    
    /**
     * carregarCategorias fills this with two synthetic entries first ("-3" recents, "-2"
     * favourites), so the first server category is always at index 2 once any server category
     * exists.
     */
    private List<Categoria> listaCats = new ArrayList<>();
    /**
     * The list instance handed to CanalAdapter. exibirResultados replaces its contents in place
     * instead of swapping the reference, so the adapter always sees the current rows, and position
     * lookups elsewhere scan it by streamId.
     */
    private List<Canal> listaCanaisMostrada = new ArrayList<>();
    // Rebuilt on a network thread while a search copies it, so it is synchronized.
    private List<Canal> listaCanaisGeral = Collections.synchronizedList(new ArrayList<>());
    /**
     * Channels of the open category, refilled by buscarCanaisPorCategoria. Clearing the search box
     * shows this list again.
     */
    private List<Canal> listaCanaisPorCategoria = new ArrayList<>();
    /**
     * dns is the server base URL including the scheme. All three are concatenated into every API
     * and stream URL, so they must be set before carregarCategorias or any playback.
     */
    private String dns, user, pass;
    /**
     * Drives both the back-press callback and dispatchKeyEvent, which treat D-pad and back keys
     * differently in fullscreen.
     */
    private boolean isTelaCheia = false;
    
    // ID do STREAM atual (live stream ID)
    private String streamIdEmReproducao = "";
    
    /**
     * Category names are used as keys: tocarCanalPreview and the favourite handler look up the
     * category id by the first entry in listaCats with this exact name.
     */
    private String categoriaAtualNome = "";
    /**
     * Read on OkHttp threads to drop responses for a category the user has already left. For
     * example, when category 5 is opened and then 7 before 5 answers, the reply for 5 is
     * discarded.
     */
    private volatile String ultimaCategoriaSolicitada = "";
    /**
     * Holds the in-flight category request so that opening another category can cancel it.
     */
    private volatile Call callCanaisAtual = null;
    /**
     * Holds the in-flight EPG request. A new buscarEpg cancels it, and its callbacks compare
     * themselves with the call captured at enqueue time.
     */
    private volatile Call callEpgAtual = null;
    private final Handler epgHandler = new Handler(Looper.getMainLooper());
    private Runnable epgFocusRunnable;
    /**
     * Stream id of the EPG request in flight. A non-forced request for the same id is skipped, and
     * each callback of that same call resets this field to "" so the id can be requested again.
     */
    private String ultimoStreamIdEpgSolicitado = "";
    /**
     * Stream id whose EPG text is currently on screen. A failure for this same id keeps the
     * existing text instead of replacing it with the unavailable message.
     */
    private String ultimoStreamIdEpgExibido = "";

    /**
     * Freshness window for non-forced EPG requests. For example, text fetched at elapsed time
     * 100000 ms is reused for a focus at 125000 ms but refetched at 131000 ms.
     */
    private static final long EPG_CACHE_MS = 30000;
    /**
     * Debounce for focus-driven EPG loads. Scrolling through several channels less than a second
     * apart fetches only for the channel where focus stops.
     */
    private static final long EPG_FOCUS_DELAY_MS = 1000;

    /**
     * The third constructor argument makes this map access-ordered. Both get and put refresh an
     * entry, and removeEldestEntry drops the least recently used one once there are more than 120.
     * EPG replies write it on OkHttp threads while focus changes read it on the main thread, so it
     * is synchronized.
     */
    private final Map<String, String> epgTextoCache = Collections.synchronizedMap(new LinkedHashMap<String, String>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 120;
        }
    });

    /**
     * Holds the elapsedRealtime of each stream's last EPG fetch and follows the same 120-entry LRU
     * rule as the text cache. The two maps evict independently, so buscarEpg uses the cache only
     * when both still hold the id.
     */
    private final Map<String, Long> epgTempoCache = Collections.synchronizedMap(new LinkedHashMap<String, Long>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > 120;
        }
    });
    
    private DatabaseHelper db;
    private CategoriaAdapter catAdapter;
    private CanalAdapter canalAdapter;
    private ExoPlayer player;
    /**
     * Shared by every API request and by ExoPlayer's HTTP data source. It is built in onCreate
     * before iniciarPlayer, which needs it.
     */
    private OkHttpClient clientBlindado;
    
    private View layoutListaCanais;
    private FrameLayout containerPlayer, fullscreenOverlay;
    private RecyclerView recyclerCats, recyclerCanais;
    private StyledPlayerView playerView;
    /**
     * An invisible slot in the list layout. In windowed mode containerPlayer is sized and
     * positioned over its window coordinates, so the player appears in that slot.
     */
    private View placeholderPlayer;
    private TextView txtTituloCat, txtEpgAtual, txtNomeCanalPreview, txtPlayerTitulo;
    private EditText editBusca;
    private View btnFecharFullscreen;

    // Controles customizados do player ao vivo
    private ImageButton btnAudio, btnSubtitle, btnAspectRatio;
    private View bottomControlsPanel;
    private View bottomBar;
    private View liveOptionsContainer;
    private View liveInfoContainer;
    private TextView txtLiveProgramTitle;
    private TextView txtLiveProgramStart;
    private TextView txtLiveProgramEnd;
    private TextView txtLiveResolution;
    private ProgressBar progressLiveEpg;
    
    // Gerenciador de mensagens globais
    private GlobalMessageManager messageManager;
    
    // Variável de bloqueio de foco
    private boolean bloqueioFocoLateral = false;

    /**
     * The live controls hide themselves this long after the last interaction, a delay that each
     * focus change, button click or D-pad key restarts.
     */
    private static final long LIVE_CONTROLS_TIMEOUT_MS = 5000L;
    /**
     * While the controller is fully visible, the EPG progress bar and times are redrawn at this
     * interval.
     */
    private static final long LIVE_INFO_PROGRESS_UPDATE_MS = 15000L;

    /**
     * Carries the auto-hide runnable, the 120 ms delayed hide and the info refresh. onDestroy
     * clears everything posted on it.
     */
    private final Handler liveControlsHandler = new Handler(Looper.getMainLooper());

    private Runnable hideLiveControlsRunnable;
    private Runnable liveInfoProgressRunnable;

    /**
     * Cycles FIT, FILL, ZOOM and back to FIT through alternarAspectRatio. The field is kept so the
     * cycle continues from the last choice.
     */
    private int currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    /**
     * Program title and time range of the current EPG entry. A value of 0 for start or end means
     * unknown, which formats as "--:--" and gives a zero progress bar.
     */
    private String liveCurrentProgramTitle = "";
    private long liveCurrentProgramStartMs = 0L;
    private long liveCurrentProgramEndMs = 0L;
    /**
     * Either "LIVE" or "LIVE | WxH", written from player callbacks and shown in the control
     * overlay.
     */
    private String liveResolutionText = "LIVE";

    /**
     * Whether the custom live overlay is shown. Back and D-pad keys in fullscreen hide the overlay
     * first when this is true, and leave fullscreen otherwise.
     */
    private boolean liveControlsVisible = false;

    // Watchdog de reconexão

    private Handler watchdogHandler = new Handler();

    /**
     * Playback position seen on the previous watchdog tick, where -1 means no sample yet. An
     * unchanged position while READY counts as a stall.
     */
    private long ultimaPosicao = -1;
    /**
     * Number of consecutive one-second watchdog ticks judged stalled. Five in a row trigger a
     * reconnect.
     */
    private int contadorInatividade = 0;
    /**
     * Stops overlapping reconnects. It is set when a reconnect starts and cleared after 8 s, on
     * the first rendered frame, or by a new channel start.
     */
    private boolean reconectandoAgora = false;
    /**
     * False from a channel start until ExoPlayer reports the first rendered frame. While false,
     * the watchdog applies the startup grace instead of stall counting.
     */
    private boolean primeiroFrameRenderizado = false;
    /**
     * elapsedRealtime at which the current channel started. A value of 0 tells the watchdog and
     * tentarReconectarRespeitandoStartupGrace to stamp the start time themselves.
     */
    private long inicioStartupMs = 0L;
    
    /**
     * Resets all watchdog state for a fresh start, so it must run before the new media item is
     * set. It also hides the offline overlay and shows the loading spinner.
     */
    private void marcarInicioStartupCanal() {
        primeiroFrameRenderizado = false;
        inicioStartupMs = SystemClock.elapsedRealtime();
        contadorInatividade = 0;
        ultimaPosicao = -1;
        reconectandoAgora = false;
        placeholderOfflineLiberado = false;

        atualizarOverlayCanalOffline(false);
        atualizarSpinnerCarregando(true);
    }

    /**
     * Called from the watchdog, the analytics callback and reconnect code, so the work is posted
     * to the UI thread. Views that are not yet bound make it a no-op, and the image is loaded only
     * when an offline URL is configured.
     */
    private void atualizarOverlayCanalOffline(boolean mostrar) {
        runOnUiThread(() -> {
            if (imgCanalOffline == null || txtCanalOffline == null) {
                return;
            }

            if (mostrar) {
                if (canalOfflineUrl != null && !canalOfflineUrl.trim().isEmpty()) {
                    try {
                        Glide.with(CanaisActivity.this)
                                .load(canalOfflineUrl)
                                .into(imgCanalOffline);
                    } catch (Exception ignored) {
                    }
                }

                imgCanalOffline.setVisibility(View.VISIBLE);
                txtCanalOffline.setVisibility(View.VISIBLE);
            } else {
                imgCanalOffline.setVisibility(View.GONE);
                txtCanalOffline.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posted to the UI thread for the same reason as the overlay update, and it is a no-op when
     * the spinner view is missing from the layout.
     */
    private void atualizarSpinnerCarregando(boolean visivel) {
        runOnUiThread(() -> {
            if (progressCarregandoCanal != null) {
                progressCarregandoCanal.setVisibility(visivel ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Entered from the player listener on IDLE, ENDED or an error. Before the first frame it waits
     * out the 12 s grace: an error 5 s after the start is ignored and left to the watchdog, while
     * one at 13 s reconnects.
     */
    private void tentarReconectarRespeitandoStartupGrace() {
        if (player == null || streamIdEmReproducao.isEmpty()) {
            return;
        }

        if (!primeiroFrameRenderizado) {
            // When no start time has been recorded, the grace is counted from this failure
            // instead.
            if (inicioStartupMs == 0L) {
                inicioStartupMs = SystemClock.elapsedRealtime();
            }

            long duracaoStartup = SystemClock.elapsedRealtime() - inicioStartupMs;

            if (duracaoStartup <= STARTUP_GRACE_MS) {
                return;
            }
        }

        reconectarCanal();
    }

    /**
     * Re-creates the current stream's media item from scratch rather than calling prepare again,
     * with the format preference read anew. The body runs on the UI thread because the callers
     * include player and watchdog callbacks.
     */
    private void reconectarCanal() {
        if (player == null || streamIdEmReproducao.isEmpty()) {
            return;
        }

        runOnUiThread(() -> {
            // Because this check runs on the UI thread, two reconnect requests in the same moment
            // still produce only one reload.
            if (reconectandoAgora) {
                return;
            }

            reconectandoAgora = true;
            Toast.makeText(this, "Sinal instável, reconectando...", Toast.LENGTH_SHORT).show();

            // Once the offline image is shown, the startup clock is left running so the reset in
            // marcarInicioStartupCanal does not hide the image again. That reset also clears the
            // guard, so it is set again.
            if (!placeholderOfflineLiberado) {
                marcarInicioStartupCanal();
                reconectandoAgora = true;
            }

            SharedPreferences prefs = getSharedPreferences("SmartView", MODE_PRIVATE);
            // The format preference is re-read on every reconnect, so switching between "ts" and
            // "m3u8" takes effect on the next reload. Any value other than "m3u8" gives ".ts".
            String formatoAtual = prefs.getString("formato_stream", "ts");
            String extensaoAtual = formatoAtual.equals("m3u8") ? ".m3u8" : ".ts";

            // The stream URL takes the form dns/live/user/pass/id plus the extension. For example,
            // stream 123 in m3u8 format ends in "/123.m3u8".
            String urlReconnect = dns + "/live/" + user + "/" + pass + "/" + streamIdEmReproducao + extensaoAtual;

            MediaItem refreshItem = MediaItem.fromUri(Uri.parse(urlReconnect));

            player.setMediaItem(refreshItem);
            // The overlay is reset before prepare so the new stream starts with the controls
            // hidden.
            resetarEstadoControlesLive();
            player.prepare();
            player.play();

            // Re-enables reconnects after 8 s, so a stream that stays stalled is retried at most
            // about every 8 s unless a rendered frame clears the guard sooner.
            watchdogHandler.postDelayed(() -> {
                reconectandoAgora = false;
            }, 8000L);
        });
    }

    /**
     * The window flags are set before super.onCreate and setContentView so the screen opens
     * fullscreen without a title bar. The HTTP client must exist before iniciarPlayer, and the
     * views must be bound before the player, the controls and the first loads are wired up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        // When this returns true the activity stops here: no receiver, client, player or handlers
        // are created. onDestroy's unregisterReceiver sits in a try, so the never-registered
        // receiver does not crash it.
        if (AccessGuard.finishIfBlocked(this)) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_canais);
        
        // The action is prefixed with the package name. From Android 13 (TIRAMISU) the receiver is
        // registered as not exported, so only this app's broadcasts reach it.
        IntentFilter diagPlayerFilter = new IntentFilter(getPackageName() + ".DIAG_PLAYER_CONTROL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                    diagPlayerReceiver,
                    diagPlayerFilter,
                    Context.RECEIVER_NOT_EXPORTED
            );
        } else {
            registerReceiver(diagPlayerReceiver, diagPlayerFilter);
        }

        db = new DatabaseHelper(this);
        
        // Inicializar gerenciador de mensagens
        messageManager = GlobalMessageManager.getInstance(this);
        
        // Both timeouts are 15 s. The custom resolver keeps only IPv4 addresses when the host has
        // any, and returns the full list otherwise. For example, one IPv6 and two IPv4 results
        // yield the two IPv4 addresses, while an IPv6-only host still resolves.
        clientBlindado = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .dns(hostname -> { List<InetAddress> todos = Dns.SYSTEM.lookup(hostname); List<InetAddress> ipv4 = new ArrayList<>(); for (InetAddress a : todos) if (a instanceof Inet4Address) ipv4.add(a); return !ipv4.isEmpty() ? ipv4 : todos; }).build();
        
        // In fullscreen, back hides the visible controls first and leaves fullscreen on the next
        // press. Outside fullscreen the callback disables itself and calls onBackPressed again, so
        // the default back action runs.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { 
                if (isTelaCheia) {
                    if (playerView != null && liveControlsVisible) {
                        ocultarControlesLive(true);
                    } else {
                        alternarTelaCheia(false);
                    }
                } else { setEnabled(false); onBackPressed(); } 
            }
        });
        
        // Intent extras take priority. Only when dns is missing or empty are all three values read
        // from the saved configuration, and if none is saved they stay as given.
        dns = getIntent().getStringExtra("dns"); user = getIntent().getStringExtra("user"); pass = getIntent().getStringExtra("pass");
        if (dns == null || dns.isEmpty()) {
            String[] conf = db.buscarConfiguracoes();
            if (conf != null) { dns = conf[0]; user = conf[1]; pass = conf[2]; }
        }
        
        recyclerCats = findViewById(R.id.recyclerCategorias); recyclerCanais = findViewById(R.id.recyclerCanais);
        txtTituloCat = findViewById(R.id.txtTituloCategoria); txtNomeCanalPreview = findViewById(R.id.txtNomeCanalPreview);
        // Selecting the name view lets a long channel name scroll as a marquee, if the layout
        // enables it.
        if (txtNomeCanalPreview != null) txtNomeCanalPreview.setSelected(true);
        txtEpgAtual = findViewById(R.id.txtEpgAtual); editBusca = findViewById(R.id.editBuscaConteudo);
        playerView = findViewById(R.id.playerPreview); containerPlayer = findViewById(R.id.containerPlayer);
        fullscreenOverlay = findViewById(R.id.fullscreen_overlay); layoutListaCanais = findViewById(R.id.layoutListaCanais);
        placeholderPlayer = findViewById(R.id.placeholderPlayer);
        imgCanalOffline = findViewById(R.id.imgCanalOffline);
        txtCanalOffline = findViewById(R.id.txtCanalOffline);
        progressCarregandoCanal = findViewById(R.id.progressCarregandoCanal);

        // The same preference file also holds formato_stream and url_atual, which are read
        // elsewhere in this class.
        SharedPreferences prefsOffline = getSharedPreferences("SmartView", Context.MODE_PRIVATE);
        canalOfflineUrl = prefsOffline.getString("canal_offline_cache", "");

        iniciarPlayer();
        // Inicializar título customizado do player
        txtPlayerTitulo = playerView.findViewById(R.id.txt_player_titulo);
        if (txtPlayerTitulo != null) {
            txtPlayerTitulo.setText(txtNomeCanalPreview != null ? txtNomeCanalPreview.getText() : "");
        }
       // Runs after the player exists because it resets the controller of the player view that
       // iniciarPlayer has just bound.
       configurarBotoesCustomizadosLive();
        recyclerCats.setLayoutManager(new LinearLayoutManager(this)); recyclerCanais.setLayoutManager(new LinearLayoutManager(this));

// Without item animators, the single-row notifyItemChanged calls (playing marker, favourite star)
// redraw in place with no change animation.
recyclerCats.setItemAnimator(null);
recyclerCanais.setItemAnimator(null);

// The search box is made focusable in touch mode as well, so a TV remote can reach it, and it
// opens the keyboard on click.
if (editBusca != null) {
            editBusca.setFocusable(true);
            editBusca.setFocusableInTouchMode(true);
            
            // ABRIR TECLADO AO CLICAR
            View.OnClickListener abrirTeclado = v -> {
                // SHOW_FORCED together with the toggle opens the keyboard even on devices that
                // ignore an implicit request from a D-pad press.
                editBusca.requestFocus();
                InputMethodManager imm = (InputMethodManager) 
                    getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editBusca, InputMethodManager.SHOW_FORCED);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            };
            
            editBusca.setOnClickListener(abrirTeclado);
            // D-pad center or enter is handled on key up and consumed, which opens the keyboard
            // instead of leaving the default action to the field.
            editBusca.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP && 
                    (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || 
                     keyCode == KeyEvent.KEYCODE_ENTER || 
                     keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    abrirTeclado.onClick(v);
                    return true;
                }
                return false;
            });
            
            // FECHAR TECLADO AO DESFOCAR
            editBusca.setOnFocusChangeListener((v, hasFocus) -> {
                // Losing focus (for example when D-pad navigation leaves the field) always closes
                // the keyboard.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) 
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                    }
                }
            });
            
            // FECHAR TECLADO E IR PARA RESULTADOS (botão lupa)
            editBusca.setOnEditorActionListener((v, actionId, event) -> {
                // The search key hides the keyboard and moves focus to the channel list, where the
                // results appear.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) 
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editBusca.getWindowToken(), 0);
                    }
                    recyclerCanais.requestFocus();
                    return true;
                }
                return false;
            });
            
            // Each keystroke cancels the pending search and schedules a new one 800 ms later, so
            // typing "glo" quickly runs one search. Queries of one or two characters only mark
            // search mode, three or more filter the full list, and an empty query restores the
            // category list.
            buscaWatcher = new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Set by abrirCategoria while it clears the text, so that clearing does not
                    // schedule a search.
                    if (ignorarMudancaBusca) return;
                    if (searchRunnable != null) searchHandler.removeCallbacks(searchRunnable);
                    String query = s.toString().trim();
                    searchRunnable = () -> {
                        emBusca = query.length() > 0;
                        if (query.length() >= 3) filtrarCanaisGeral(query);
                        else if (query.length() == 0) {
                            emBusca = false;
                            exibirResultados(listaCanaisPorCategoria);
                        }
                    };
                    searchHandler.postDelayed(searchRunnable, 800);
                }
                @Override public void afterTextChanged(Editable s) {}
            };
            editBusca.addTextChangedListener(buscaWatcher);
        }
        
        // The two loads run in parallel. Categories feed the left list and the first channel list,
        // while the second fills the search index.
        carregarCategorias();
        carregarTodosOsCanaisParaBusca();
        
        // Iniciar polling de mensagens globais
        iniciarPollingMensagens();
        
        // Posted so it runs after the first layout pass, when the placeholder has a real size and
        // window position to copy into containerPlayer's margins.
        placeholderPlayer.post(() -> {
            int[] pos = new int[2]; placeholderPlayer.getLocationInWindow(pos);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) containerPlayer.getLayoutParams();
            p.width = placeholderPlayer.getWidth(); p.height = placeholderPlayer.getHeight(); p.leftMargin = pos[0]; p.topMargin = pos[1];
            containerPlayer.setLayoutParams(p);
        });

        // Watchdog de reconexão
        watchdogHandler.post(watchdogRunnable);

        // With auto_play, the last channel is started after 2 s. carregarCategorias also checks
        // this extra and switches to fullscreen once the categories arrive.
        if (getIntent().getBooleanExtra("auto_play", false)) {
            SharedPreferences p = getSharedPreferences("prefs", MODE_PRIVATE);
            String ultimoCanal = p.getString("ultimo_canal", "");
            if (!ultimoCanal.isEmpty()) new Handler().postDelayed(() -> reproduzirCanalPorId(ultimoCanal), 2000);
        }
    }
    
    /**
     * Kept in a field so abrirCategoria can detach it while clearing the search text.
     */
    private TextWatcher buscaWatcher;

    /**
     * Runs every second on the main looper for the activity's life and reschedules itself on every
     * path. Nothing is counted while there is no player or playback is paused. Before the first
     * frame it applies the startup grace, and after it counts stalls.
     */
    private Runnable watchdogRunnable = new Runnable() {
        @Override
        public void run() {

            if (player == null) {
                watchdogHandler.postDelayed(this, 1000);
                return;
            }

            // Pauses by the user, by onPause or by a diagnostics broadcast all make playWhenReady
            // false, so none of them counts as a stall.
            if (!player.getPlayWhenReady()) {
                watchdogHandler.postDelayed(this, 1000);
                return;
            }

            long posicaoAtual = player.getCurrentPosition();
            int estadoAtual = player.getPlaybackState();

            // No start time recorded (for example after the first-frame flag was cleared
            // elsewhere), so this tick only stamps the time.
            if (!primeiroFrameRenderizado && inicioStartupMs == 0L) {
                inicioStartupMs = SystemClock.elapsedRealtime();
                watchdogHandler.postDelayed(this, 1000);
                return;
            }

            // Startup phase. After 12 s without a frame, the offline image replaces the spinner
            // and a reconnect is requested. Later ticks keep requesting reconnects, which the
            // reconectandoAgora guard limits to one every 8 s.
            if (!primeiroFrameRenderizado && !streamIdEmReproducao.isEmpty()) {
                long duracaoStartup = SystemClock.elapsedRealtime() - inicioStartupMs;

                if (!placeholderOfflineLiberado) {
                    atualizarOverlayCanalOffline(false);
                }

                if (duracaoStartup > STARTUP_GRACE_MS) {
                    placeholderOfflineLiberado = true;
                    atualizarSpinnerCarregando(false);
                    atualizarOverlayCanalOffline(true);
                    reconectarCanal();
                }

                watchdogHandler.postDelayed(this, 1000);
                return;
            }

            // A stall is either READY with a position that is unchanged and greater than 0, or
            // BUFFERING. For example, buffering on five consecutive ticks reaches a count of 5, so
            // the count resets and the channel reconnects. Any healthy tick resets the count to 0.
            if (((estadoAtual == Player.STATE_READY && posicaoAtual == ultimaPosicao && posicaoAtual > 0)
                    || estadoAtual == Player.STATE_BUFFERING)) {

                contadorInatividade++;

                if (contadorInatividade >= 5) {
                    contadorInatividade = 0;
                    reconectarCanal();
                }

            } else {
                contadorInatividade = 0;
            }

            // Stored on every counted tick so the next tick compares against this sample.
            ultimaPosicao = posicaoAtual;
            watchdogHandler.postDelayed(this, 1000);
        }
    };
    
    /**
     * Used by auto-play and by onStart after the player is rebuilt. Unlike tocarCanalPreview, it
     * does not reset startup state, record progress, update titles or fetch EPG; it only moves the
     * playing marker and loads the URL.
     */
    private void reproduzirCanalPorId(String id) {
        String streamIdAnterior = streamIdEmReproducao;
        streamIdEmReproducao = id;
        atualizarIndicadorCanalEmReproducao(streamIdAnterior, streamIdEmReproducao);
        SharedPreferences p = getSharedPreferences("SmartView", MODE_PRIVATE);
        String formato = p.getString("formato_stream", "ts"), extensao = formato.equals("m3u8") ? ".m3u8" : ".ts";
        String url = dns + "/live/" + user + "/" + pass + "/" + id + extensao;
        runOnUiThread(() -> {
            if (player != null) {
                player.setMediaItem(MediaItem.fromUri(Uri.parse(url))); player.prepare(); player.play();
                if (containerPlayer != null) containerPlayer.setVisibility(View.VISIBLE);
            }
        });
    }
    
    private void iniciarPlayer() {
        // The OkHttp factory is wrapped in DefaultDataSource, so HTTP streams use the shared
        // client and the app's user agent while other URI schemes still resolve.
        OkHttpDataSource.Factory df = new OkHttpDataSource.Factory(clientBlindado).setUserAgent(StreamUserAgent.get(this));
        
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(new DefaultDataSource.Factory(this, df)))
                .build();
        
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // IDLE and ENDED both mean a live stream stopped delivering, so either one
                // attempts a reconnect, subject to the startup grace.
                if (state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
                    tentarReconectarRespeitandoStartupGrace();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                tentarReconectarRespeitandoStartupGrace();
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                // Every size change rewrites the resolution label, including a 0x0 size, which
                // resets it to "LIVE".
                atualizarResolucaoAtual(videoSize.width, videoSize.height);
            }
        });

        // The first rendered frame is the proof that the channel started. It ends the startup
        // phase, clears the stall and reconnect state, and removes the spinner and offline image.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(
                    EventTime eventTime,
                    Object output,
                    long renderTimeMs
            ) {
                primeiroFrameRenderizado = true;
                contadorInatividade = 0;
                reconectandoAgora = false;
                placeholderOfflineLiberado = false;
                atualizarOverlayCanalOffline(false);
                atualizarSpinnerCarregando(false);
                atualizarResolucaoDoPlayer();
            }
        });
        
        // Vincula o player à view
        if (playerView != null) {
            playerView.setPlayer(player);
        }
    }
    
    /**
     * Dedicated to message polling, so onDestroy can clear it without touching other handlers.
     */
    private final Handler pollingHandler = new Handler(Looper.getMainLooper());

    /**
     * The first poll runs after 10 s, then every 60 s. Each round posts on pollingHandler, which
     * onDestroy clears.
     */
    private void iniciarPollingMensagens() {
        pollingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                verificarNovasMensagens();
                pollingHandler.postDelayed(this, 60000);
            }
        }, 10000);
    }
    
    /**
     * Reads the panel URL from preferences and makes sure it ends in a mac parameter: a base with
     * no query gets "?mac=", and one with a query gets "&mac=". The device id is appended, and the
     * request runs on the shared client.
     */
    private void verificarNovasMensagens() {
        String id = DeviceIdManager.getMacLikeId(this);
        String url = getSharedPreferences("SmartView", MODE_PRIVATE).getString("url_atual", "https://painel.example/api.php?mac=");
        if (!url.contains("mac=")) url = url + (url.contains("?") ? "&" : "?") + "mac=";
        
        clientBlindado.newCall(new Request.Builder().url(url + id).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        JSONObject j = new JSONObject(r.body().string());

                        // A connection-test request stores its settings for TesteConexaoActivity.
                        // The seconds per channel are clamped to at least 5 (default 55), and
                        // reserve testing defaults to true. The activity is then started on the UI
                        // thread with the request id.
                        if (j.optBoolean("teste_conexao", false)) {
                            String reqId = j.optString("teste_conexao_id", "");

                            try {
                                getSharedPreferences("diag_conexao", MODE_PRIVATE).edit()
                                        .putString("requested_channels", j.optString("teste_conexao_canais", ""))
                                        .putInt("seconds_per_channel", Math.max(5, j.optInt("teste_conexao_segundos", 55)))
                                        .putBoolean("test_reserve", j.optBoolean("teste_conexao_reserva", true))
                                        .putString("test_server_ids", j.optString("teste_conexao_server_ids", ""))
                                        .apply();
                            } catch (Exception ignored) {}

                            runOnUiThread(() -> TesteConexaoActivity.startIfNeeded(CanaisActivity.this, reqId));
                        }

                        // Global messages are passed on only when the array is present and
                        // non-empty. Parse errors in the body are swallowed, so a bad reply only
                        // skips this poll.
                        JSONArray msgs = j.optJSONArray("mensagens");
                        if (msgs != null && msgs.length() > 0) {
                            messageManager.processarMensagens(CanaisActivity.this, msgs, true);
                        }
                    } catch (Exception e) {}
                } else {
                    // Non-success replies are closed here because the body is never read.
                    r.close();
                }
            }
        });
    }
    
    /**
     * Fetches the server categories, places the two synthetic entries in front and records which
     * ids are adult. On the UI thread it installs the adapter and opens a first view in this
     * order: an explicit cat_id extra, the last watched non-adult channel (with the Recents list),
     * or the first server category.
     */
    private void carregarCategorias() {
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_live_categories";
        clientBlindado.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Toast.makeText(CanaisActivity.this, "Falha ao carregar canais", Toast.LENGTH_SHORT).show());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        JSONArray arr = new JSONArray(r.body().string()); listaCats.clear();
                        listaCats.add(new Categoria("-3", "🕒 Recentes"));
                        listaCats.add(new Categoria("-2", "★ Favoritos"));
                        // The adult-id set is rebuilt from this response, so ids from an earlier
                        // load or server do not linger.
                        AdultContentHelper.clearAdultCategories();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            String categoryId = o.getString("category_id");
                            String categoryName = o.getString("category_name");
                            listaCats.add(new Categoria(categoryId, categoryName));
                            // Verificar se categoria é adulta pelo campo is_adult OU pelo nome
                            boolean adultFlag = "1".equals(o.optString("is_adult")) || o.optInt("is_adult", 0) == 1;
                            if (adultFlag || AdultContentHelper.isAdult(categoryName)) {
                                AdultContentHelper.addAdultCategoryId(categoryId);
                            }
                        }
                        runOnUiThread(() -> {
                            // Adult categories, by name or by recorded id, ask for the PIN before
                            // opening. Other categories open directly.
                            catAdapter = new CategoriaAdapter(listaCats, categoria -> {

                                if (AdultContentHelper.isAdult(categoria.getNome())
                                        || AdultContentHelper.isAdultCategory(categoria.getId())) {
                                    pedirSenha(() -> abrirCategoria(categoria));
                                } else {
                                    abrirCategoria(categoria);
                                }

                            });
                            recyclerCats.setAdapter(catAdapter);
                            // A category picked in ListaCanaisActivity (its PIN already asked there)
                            // opens instead of the default opening.
                            String catId = getIntent().getStringExtra("cat_id");
                            if (catId != null) { abrirCategoria(new Categoria(catId, getIntent().getStringExtra("cat_nome"))); return; }
                            SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
                            String ultimo = preferences.getString("ultimo_canal", "");
                            // The last channel comes from the "prefs" file. tocarCanalPreview only
                            // stores non-adult channels there, and this check also keeps an
                            // adult-named channel from autoplaying by falling back to the first
                            // server category.
                            if (!ultimo.isEmpty()) {
                                Canal c = db.buscarCanalPorId(ultimo, dns);
                                if (c != null) {

                                    if (AdultContentHelper.isAdult(c.getNome())) {

                                        if (listaCats.size() > 2) {
                                            abrirCategoria(listaCats.get(2));
                                        }

                                        return;
                                    }

                                    tocarCanalPreview(c);
                                    if (getIntent().getBooleanExtra("auto_play", false)) alternarTelaCheia(true);
                                    // After previewing the last channel, the Recents list ("-3")
                                    // is shown as the channel list.
                                    buscarCanaisPorCategoria("-3"); return;
                                }
                            }
                            // With no usable last channel, the first server category opens. An
                            // empty server list leaves the channel list empty.
                            if (listaCats.size() > 2) abrirCategoria(listaCats.get(2));
                        });
                    } catch (Exception e) {
                        // Parse errors are reported through the same toast as network failures.
                        onFailure(call, new IOException(e));
                    }
                } else {
                    r.close();
                    onFailure(call, new IOException("HTTP " + r.code()));
                }
            }
        });
    }
    
    /**
     * Switches the channel list to a category. It first leaves search mode and clears the query
     * without triggering the debounced watcher, then blocks left and right D-pad keys until
     * exibirResultados shows the new rows.
     */
    private void abrirCategoria(Categoria categoria) {
    categoriaAtualNome = categoria.getNome();

    // ATUALIZA O TÍTULO
    txtTituloCat.setText(categoria.getNome());

    // SAI DO MODO BUSCA
    emBusca = false;
    if (editBusca != null) {
        try {
            // Both the flag and the detached watcher stop the clear from scheduling a search. The
            // finally block guarantees the flag is released even if a step throws.
            ignorarMudancaBusca = true;

            // CANCELA BUSCA PENDENTE
            if (searchRunnable != null)
                searchHandler.removeCallbacks(searchRunnable);

            // SEGURANÇA EXTRA
            if (buscaWatcher != null) {
                editBusca.removeTextChangedListener(buscaWatcher);
            }

            // LIMPA CAMPO SÓ SE PRECISAR
            if (editBusca.length() > 0) {
                editBusca.setText("");
            }

            // VOLTA WATCHER
            if (buscaWatcher != null) {
                editBusca.addTextChangedListener(buscaWatcher);
            }

            // FECHA TECLADO
            editBusca.clearFocus();

            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(
                        editBusca.getWindowToken(),
                        0
                );
            }

        } finally {
            ignorarMudancaBusca = false;
        }
    }

    // Lateral focus is blocked so that left and right keys cannot jump between the lists while
    // they are being replaced. exibirResultados or the failure path releases it.
    bloqueioFocoLateral = true;
    buscarCanaisPorCategoria(categoria.getId());
}


    /**
     * Shows one category's channels. Recents ("-3") and favourites ("-2") come synchronously from
     * the local database for this server, and any other id is fetched. The previous network call
     * is cancelled first, and responses for a category that is no longer the latest are dropped.
     */
    private void buscarCanaisPorCategoria(String catId) {
    ultimaCategoriaSolicitada = catId;

    // CANCELAR CHAMADA ANTERIOR
    try {
        if (callCanaisAtual != null && !callCanaisAtual.isCanceled()) {
            callCanaisAtual.cancel();
        }
    } catch (Exception ignored) {}

    // Cleared at once so an outdated category's rows are never re-shown by the failure path.
    listaCanaisPorCategoria.clear();
    
    if (catId.equals("-3")) {
        listaCanaisPorCategoria.addAll(db.buscarItensPorTipo("live", dns));
        runOnUiThread(() -> exibirResultados(listaCanaisPorCategoria));
        return;
    }
    
    if (catId.equals("-2")) {
        listaCanaisPorCategoria.addAll(db.buscarFavoritos("live", dns));
        runOnUiThread(() -> exibirResultados(listaCanaisPorCategoria));
        return;
    }
    
    String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) +
            "&action=get_live_streams&category_id=" + catId;

    Request req = new Request.Builder().url(url).build();
    callCanaisAtual = clientBlindado.newCall(req);

    callCanaisAtual.enqueue(new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {

            // Cancellation from opening another category also arrives here, and it is ignored
            // without a toast.
            if (call != null && call.isCanceled()) return;

            runOnUiThread(() -> {
                bloqueioFocoLateral = false;
                Toast.makeText(CanaisActivity.this,
                        "Falha ao carregar canais",
                        Toast.LENGTH_SHORT).show();

                exibirResultados(listaCanaisPorCategoria);
            });
        }

        @Override
        public void onResponse(Call call, Response r) throws IOException {

            // A non-success reply only closes the response and leaves the list as it was.
            if (!r.isSuccessful()) {
                try { r.close(); } catch (Exception ignore) {}
                return;
            }

            // TRAVA CONTRA RESPOSTA ATRASADA
            if (!catId.equals(ultimaCategoriaSolicitada)) {
                try { r.close(); } catch (Exception ignore) {}
                return;
            }

            try {
                // A missing body is treated as an empty array, which shows an empty list.
                String body = r.body() != null ? r.body().string() : "[]";
                JSONArray arr = new JSONArray(body);

                List<Canal> novaLista = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    novaLista.add(new Canal(
                            "live",
                            o.optString("name"),
                            o.optString("stream_icon"),
                            o.optString("stream_id")
                    ));
                }

                // SEGUNDA CAMADA DE PROTEÇÃO
                if (!catId.equals(ultimaCategoriaSolicitada)) {
                    return;
                }

                listaCanaisPorCategoria.clear();
                listaCanaisPorCategoria.addAll(novaLista);

                runOnUiThread(() -> {
                    exibirResultados(listaCanaisPorCategoria);

                    // The first channel starts automatically only when nothing has been played yet
                    // in this session.
                    if (!listaCanaisPorCategoria.isEmpty() && streamIdEmReproducao.isEmpty()) {
                        tocarCanalPreview(listaCanaisPorCategoria.get(0));
                    }
                });

            } catch (Exception e) {
                // parsing ruim não deve travar UI
            } finally {
                try { r.close(); } catch (Exception ignore) {}
            }
        }
    });
}

    /**
     * Called by the adapter on channel focus. Each new focus cancels the pending lookup, and only
     * a focus held for EPG_FOCUS_DELAY_MS fetches, as a non-forced request that can be served from
     * the 30 s cache.
     */
    private void agendarAtualizacaoEpgPorFoco(Canal canal) {
        if (canal == null || canal.getStreamId() == null || canal.getStreamId().trim().isEmpty()) {
            return;
        }

        if (epgFocusRunnable != null) {
            epgHandler.removeCallbacks(epgFocusRunnable);
        }

        final String streamId = canal.getStreamId();

        epgFocusRunnable = () -> {
            // A lookup that fires after the activity started finishing is skipped.
            if (isFinishing()) return;
            buscarEpg(streamId, false);
        };

        epgHandler.postDelayed(epgFocusRunnable, EPG_FOCUS_DELAY_MS);
    }

    /**
     * Cancels both the debounced lookup and any EPG request in flight, and is used at teardown.
     */
    private void cancelarBuscaEpgPendente() {
        if (epgFocusRunnable != null) {
            epgHandler.removeCallbacks(epgFocusRunnable);
        }

        try {
            if (callEpgAtual != null && !callEpgAtual.isCanceled()) {
                callEpgAtual.cancel();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the multi-line EPG text from at most five entries. The first line is marked as
     * current and the others as upcoming, and each shows an HH:mm start and a title. An absent or
     * empty array, or five unreadable entries, gives the unavailable text.
     */
    private String montarTextoEpg(JSONArray listings) {
        StringBuilder epgText = new StringBuilder();

        if (listings != null && listings.length() > 0) {
            for (int i = 0; i < Math.min(listings.length(), 5); i++) {
                try {
                    JSONObject ep = listings.getJSONObject(i);
                    String title = ep.optString("title", "");

                    try {
                        // Titles arrive Base64-encoded. If decoding throws, the raw title is kept.
                        title = new String(Base64.decode(title, Base64.DEFAULT));
                    } catch (Exception ignored) {
                    }

                    String start = ep.optString("start", "");

                    // For a start string of the form "yyyy-MM-dd HH:mm:ss", characters 11 to 16
                    // are the HH:mm. A shorter string shows "00:00".
                    epgText.append(i == 0 ? "● AGORA: " : "○ ")
                            .append(start.length() >= 16 ? start.substring(11, 16) : "00:00")
                            .append(" - ")
                            .append(title)
                            .append("\n");
                } catch (Exception ignored) {
                }
            }
        }

        if (epgText.length() == 0) {
            epgText.append("Programação indisponível.");
        }

        return epgText.toString().trim();
    }

    /**
     * Stores the text and the fetch time under the stream id and marks the id as displayed before
     * the UI update is posted. A null id is stored as "".
     */
    private void atualizarTextoEpg(String streamId, String textoEpg) {
        String id = streamId == null ? "" : streamId;
        ultimoStreamIdEpgExibido = id;
        epgTextoCache.put(id, textoEpg);
        epgTempoCache.put(ultimoStreamIdEpgExibido, SystemClock.elapsedRealtime());

        runOnUiThread(() -> txtEpgAtual.setText(textoEpg));
    }

    /**
     * Starts a channel chosen in the list. It moves the playing marker, sets both titles, shows a
     * loading EPG title and records the channel in the history for this server. It remembers the
     * channel as last watched when neither the category name nor its id is adult, then plays and
     * force-fetches the EPG.
     */
    private void tocarCanalPreview(Canal canal) {
        String streamIdAnterior = streamIdEmReproducao;
        streamIdEmReproducao = canal.getStreamId();
        atualizarIndicadorCanalEmReproducao(streamIdAnterior, streamIdEmReproducao);
        txtNomeCanalPreview.setText(canal.getNome());
        if (txtPlayerTitulo != null) {
            txtPlayerTitulo.setText(canal.getNome());
        }
        liveCurrentProgramTitle = "Carregando programação...";
        liveCurrentProgramStartMs = 0L;
        liveCurrentProgramEndMs = 0L;
        atualizarInformacoesLiveUi();
        
        // Obter ID da categoria atual pelo nome
        String catId = "";
        // The category id is resolved from the name only after the category adapter exists.
        // Otherwise catId stays "", which the adult check treats as a non-adult id.
        if (catAdapter != null) {
            for (Categoria cat : listaCats) {
                if (cat.getNome().equals(categoriaAtualNome)) {
                    catId = cat.getId();
                    break;
                }
            }
        }
        
        // SALVAR COM STREAM ID
        db.salvarProgresso(canal.getStreamId(), canal.getNome(), canal.getLogo(), 0, 0, "live", null, categoriaAtualNome, dns, catId);

        // Adult channels are kept out of ultimo_canal so they never autoplay on the next launch.
        if (!isAdulto(categoriaAtualNome) && !AdultContentHelper.isAdultCategory(catId)) {
            getSharedPreferences("prefs", MODE_PRIVATE).edit()
                .putString("ultimo_canal", canal.getStreamId())
                .apply();
        }

        SharedPreferences p = getSharedPreferences("SmartView", MODE_PRIVATE);
        String formato = p.getString("formato_stream", "ts"), extensao = formato.equals("m3u8") ? ".m3u8" : ".ts";
        String url = dns + "/live/" + user + "/" + pass + "/" + canal.getStreamId() + extensao;

        // The reset happens before setMediaItem, so the watchdog times this channel's startup from
        // now. While the screen is away (onStop released the player), onStart plays the channel on
        // the return.
        if (player != null) {
            marcarInicioStartupCanal();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)));
            resetarEstadoControlesLive();
            player.prepare();
            player.play();
        }

        // The fetch is forced so a channel switch always refreshes the EPG even within the 30 s
        // cache window.
        buscarEpg(canal.getStreamId());
    }
    
    private boolean isAdulto(String nome) {
        return AdultContentHelper.isAdult(nome);
    }
    
    private void pedirSenha(Runnable onSuccess) {
        AdultContentHelper.pedirSenha(this, onSuccess);
    }
    
    /**
     * The one-argument form always forces a network fetch.
     */
    private void buscarEpg(String id) { buscarEpg(id, true); }

    /**
     * Fetches the short EPG for a stream. A non-forced call first uses a cache entry younger than
     * 30 s, then skips a duplicate of the request in flight. Any earlier EPG call is cancelled
     * before the new one starts, so only the latest stream's reply updates the screen.
     */
    private void buscarEpg(String id, boolean forcar) {
        if (id == null || id.trim().isEmpty()) return;

        long agora = SystemClock.elapsedRealtime();

        // CACHE DE 30 SEGUNDOS
        if (!forcar) {
            Long ultimaBusca = epgTempoCache.get(id);
            String cacheTexto = epgTextoCache.get(id);

            // Both the text and the timestamp must be present. For example, with a fetch at 200000
            // ms, a call at 225000 ms is served from the cache and one at 231000 ms goes to the
            // network.
            if (ultimaBusca != null && cacheTexto != null && (agora - ultimaBusca) <= EPG_CACHE_MS) {
                atualizarTextoEpg(id, cacheTexto);
                return;
            }
        }

        // não refaz a mesma chamada enquanto a primeira ainda estiver em andamento
        if (!forcar && id.equals(ultimoStreamIdEpgSolicitado)) {
            return;
        }
        
        ultimoStreamIdEpgSolicitado = id;

        try {
            if (callEpgAtual != null && !callEpgAtual.isCanceled()) {
                callEpgAtual.cancel();
            }
        } catch (Exception ignored) {
        }

        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) +
                "&action=get_short_epg&stream_id=" + id;

        // callEpgLocal keeps this request so the callbacks can tell whether they still belong to
        // the latest EPG call.
        callEpgAtual = clientBlindado.newCall(new Request.Builder().url(url).build());
        final Call callEpgLocal = callEpgAtual;

        callEpgAtual.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelled calls (a newer request replaced this one) do not touch the text.
                if (call != null && call.isCanceled()) return;

                // The unavailable text is shown only when the failed stream is not the one whose
                // text is already displayed. This avoids wiping valid text on a refresh failure.
                if (!id.equals(ultimoStreamIdEpgExibido)) {
                    runOnUiThread(() -> txtEpgAtual.setText("Programação indisponível."));
                }

                // Only the latest call resets the in-flight id. A late failure of an older call
                // must not re-enable duplicates of the current request.
                if (call == callEpgLocal) {
                    ultimoStreamIdEpgSolicitado = "";
                }
            }

            @Override
            public void onResponse(Call call, Response r) throws IOException {
                if (!r.isSuccessful()) {
                    try { r.close(); } catch (Exception ignored) {}

                    if (call == callEpgLocal) {
                        ultimoStreamIdEpgSolicitado = "";
                    }
                    return;
                }

                // descarta resposta antiga (mudou de canal no caminho)
                if (call != callEpgLocal) {
                    try { r.close(); } catch (Exception ignored) {}

                    return;
                }

                try {
                    JSONObject data = new JSONObject(r.body().string());
                    JSONArray listings = data.optJSONArray("epg_listings");

                    if (listings != null && listings.length() > 0) {
                        try {
                            JSONObject atual = listings.getJSONObject(0);

                            String title = atual.optString("title", "");

                            try {
                                title = new String(Base64.decode(title, Base64.DEFAULT));
                            } catch (Exception ignored) {
                            }

                            // A decoded title that is empty or blank becomes a generic
                            // current-program label.
                            liveCurrentProgramTitle = title == null || title.trim().isEmpty()
                                    ? "Programação atual"
                                    : title.trim();

                            // Servers name the time fields differently, so each key is tried in
                            // order and the first parseable one wins. 0 means none parsed.
                            liveCurrentProgramStartMs = parseEpgTimeMillis(atual,
                                    "start_timestamp",
                                    "start",
                                    "start_time",
                                    "start_date");

                            liveCurrentProgramEndMs = parseEpgTimeMillis(atual,
                                    "end_timestamp",
                                    "end",
                                    "stop",
                                    "stop_timestamp",
                                    "end_time");

                            // When the end is missing or not after the start, the next entry's
                            // start is used, provided it is later than the current start.
                            if (liveCurrentProgramEndMs <= liveCurrentProgramStartMs && listings.length() > 1) {
                                JSONObject proximo = listings.getJSONObject(1);

                                long inicioProximo = parseEpgTimeMillis(proximo,
                                        "start_timestamp",
                                        "start",
                                        "start_time",
                                        "start_date");

                                if (inicioProximo > liveCurrentProgramStartMs) {
                                    liveCurrentProgramEndMs = inicioProximo;
                                }
                            }

                            // Without any usable end, one hour is assumed. For example, a start of
                            // 3600000 ms gives an end of 7200000 ms.
                            if (liveCurrentProgramEndMs <= liveCurrentProgramStartMs) {
                                liveCurrentProgramEndMs = liveCurrentProgramStartMs + 60 * 60 * 1000L;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // The list text is rebuilt even when the first entry failed to parse, so the
                    // panel and the overlay are refreshed together.
                    String textoEpg = montarTextoEpg(listings);
                    atualizarTextoEpg(id, textoEpg);
                    atualizarInformacoesLiveUi();

                } catch (Exception e) {
                    // não deve derrubar o player
                } finally {
                    try { r.close(); } catch (Exception ignored) {}

                    if (call == callEpgLocal) {
                        ultimoStreamIdEpgSolicitado = "";
                    }
                }
            }
        });
    }
        
    /**
     * Builds the search index with two chained requests. The categories are fetched first to
     * collect the ids of adult-named categories, then all live streams, keeping only channels
     * whose name and category are both non-adult. Failures are silent, leaving search over
     * whatever the index already holds.
     */
    private void carregarTodosOsCanaisParaBusca() {
        String url = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_live_categories";
        clientBlindado.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response r) throws IOException {
                if (r.isSuccessful()) {
                    try {
                        JSONArray arrCats = new JSONArray(r.body().string());
                        List<String> catsAdultas = new ArrayList<>();
                        // Mapear categorias adultas pelo nome
                        for (int i = 0; i < arrCats.length(); i++) {
                            JSONObject obj = arrCats.getJSONObject(i);
                            String catName = obj.optString("category_name");
                            if (AdultContentHelper.isAdult(catName)) {
                                catsAdultas.add(obj.optString("category_id"));
                            }
                        }
                        String urlCanais = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_live_streams";
                        clientBlindado.newCall(new Request.Builder().url(urlCanais).build()).enqueue(new Callback() {
                            @Override public void onFailure(Call call, IOException e) {}
                            @Override public void onResponse(Call call, Response resp) throws IOException {
                                if (resp.isSuccessful()) {
                                    try {
                                        JSONArray arr = new JSONArray(resp.body().string());
                                        // The list is cleared and refilled on the OkHttp thread. A
                                        // search running at that moment copies a partial list, and
                                        // the synchronized wrapper keeps that copy consistent.
                                        listaCanaisGeral.clear();
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject o = arr.getJSONObject(i);
                                            String canalNome = o.optString("name");
                                            String catId = o.optString("category_id");
                                            // Filtrar por nome OU por categoria adulta
                                            if (!AdultContentHelper.isAdult(canalNome) && !catsAdultas.contains(catId))
                                                listaCanaisGeral.add(new Canal("live", canalNome, o.optString("stream_icon"), o.optString("stream_id")));
                                        }
                                    } catch (Exception e) {}
                                } else {
                                    resp.close();
                                }
                            }
                        });
                    } catch (Exception e) {}
                } else {
                    r.close();
                }
            }
        });
    }
    
    /**
     * True while a query is active. exibirResultados then leaves focus in the search box instead
     * of moving it to the current channel.
     */
    private boolean emBusca = false;
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable searchRunnable;
    private boolean ignorarMudancaBusca = false;
    
    /**
     * Search matching ignores accents and case. NFD splits accented letters into base and mark,
     * and the marks are stripped, so "Ação" becomes "acao". null becomes "".
     */
    private String removerAcentos(String str) {
        if (str == null) return "";
        String normalizado = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(normalizado).replaceAll("").toLowerCase();
    }
    
    /**
     * Filters on a background thread over a snapshot of the index, then posts the result. Nothing
     * is shown if the activity began finishing meanwhile. An empty query restores the category
     * title and list.
     */
    private void filtrarCanaisGeral(String query) {
        if (isFinishing()) return;
        new Thread(() -> {
            List<Canal> resultados = new ArrayList<>();
            String queryNorm = removerAcentos(query);
            List<Canal> cache = new ArrayList<>(listaCanaisGeral);
            for (Canal c : cache) {
                if (removerAcentos(c.getNome()).contains(queryNorm)) resultados.add(c);
            }
            runOnUiThread(() -> {
                if (!isFinishing()) {
                    if (query.isEmpty()) {
                        txtTituloCat.setText(categoriaAtualNome);
                        exibirResultados(listaCanaisPorCategoria);
                    } else {
                        txtTituloCat.setText("Busca: " + query);
                        exibirResultados(resultados);
                    }
                }
            });
        }).start();
    }
    
    /**
     * The adapter is created once and bound to listaCanaisMostrada. Later calls only refresh the
     * playing marker and notify. When not searching, focus moves to the list and onto the playing
     * channel.
     */
    private void exibirResultados(List<Canal> lista) {
       
        listaCanaisMostrada.clear(); 
        listaCanaisMostrada.addAll(lista);
        
        if (canalAdapter == null) {
            canalAdapter = new CanalAdapter(listaCanaisMostrada, 
            canal -> {
                // Two-step selection: a click on the channel already playing opens fullscreen, and
                // any other channel starts in the preview.
                if (canal.getStreamId().equals(streamIdEmReproducao)) {
                    alternarTelaCheia(true);
                } else {
                    tocarCanalPreview(canal);
                }
            }, 
            canal -> {
                // BLOQUEIO: conteúdo adulto não pode ser favoritado
                // Verificar se categoria atual é adulta OU se o próprio canal é adulto (canais de busca/global)
                String catId = "";
                // The category id is resolved by name, as in tocarCanalPreview, so the adult-id
                // check also covers categories whose name does not look adult.
                if (catAdapter != null) {
                    for (Categoria cat : listaCats) {
                        if (cat.getNome().equals(categoriaAtualNome)) { catId = cat.getId(); break; }
                    }
                }
                boolean catAdulta = isAdulto(categoriaAtualNome) 
                        || AdultContentHelper.isAdultCategory(catId);
                boolean canalAdulto = AdultContentHelper.isAdult(canal.getNome());
                if (catAdulta || canalAdulto) {
                    Toast.makeText(this, "Não é permitido favoritar conteúdo adulto", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The toggle result is read back from the database so the toast and the adapter's
                // cached star match the stored state.
                db.alternarFavorito(canal, "live", dns);
                boolean isFav = db.isFavorito(canal.getStreamId(), dns);
                
                // ATUALIZAR CACHE DE FAVORITOS NO ADAPTER
                if (canalAdapter != null) {
                    canalAdapter.setFavoritoCache(canal.getStreamId(), dns, isFav);
                }
                Toast.makeText(this, isFav ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
                
                // Atualizar item específico para evitar reset de foco
                if (canalAdapter != null) {
                    // Only the changed row is refreshed and refocused, so a full refresh does not
                    // reset focus to the top. A channel not in the shown list falls back to a full
                    // refresh.
                    int index = RecyclerView.NO_POSITION;
                    for (int i = 0; i < listaCanaisMostrada.size(); i++) {
                        if (canal.getStreamId().equals(listaCanaisMostrada.get(i).getStreamId())) {
                            index = i; break;
                        }
                    }
                    if (index >= 0) {
                        canalAdapter.notifyItemChanged(index);
                        // GARANTIR QUE FOCO VOLTE AO MESMO ITEM APÓS REFRESH
                        final int focusIndex = index;
                        recyclerCanais.post(() -> {
                            RecyclerView.ViewHolder holder = recyclerCanais.findViewHolderForAdapterPosition(focusIndex);
                            if (holder != null) holder.itemView.requestFocus();
                        });
                    } else {
                        canalAdapter.notifyDataSetChanged();
                    }
                }
            }, 
            dns);
            // SETAR O ID DO STREAM ATUAL NO ADAPTER
            canalAdapter.setCurrentPlayingStreamId(streamIdEmReproducao);
            canalAdapter.setOnCanalFocusListener(this::agendarAtualizacaoEpgPorFoco);
            recyclerCanais.setAdapter(canalAdapter);
        } else {
            // ATUALIZAR O ID DO STREAM NO ADAPTER EXISTENTE
            canalAdapter.setCurrentPlayingStreamId(streamIdEmReproducao);
            canalAdapter.setOnCanalFocusListener(this::agendarAtualizacaoEpgPorFoco);
            canalAdapter.notifyDataSetChanged();
        }

        // The new rows are on screen, so left and right keys work again.
        bloqueioFocoLateral = false;
        if (!emBusca) {
            recyclerCanais.post(() -> {
                if (recyclerCanais != null) {
                    recyclerCanais.requestFocus();
                    focarCanalAtual();
                }
            });
        }
    }
    
    /**
     * Configura os botões customizados do player ao vivo (Áudio, Legenda, Proporção)
     * e mantém a barra de progresso padrão oculta.
     */
    private void configurarBotoesCustomizadosLive() {

        if (playerView == null) {
            return;
        }

        btnAudio = playerView.findViewById(R.id.btn_audio);
        btnSubtitle = playerView.findViewById(R.id.btn_subtitle);
        btnAspectRatio = playerView.findViewById(R.id.btn_aspect_ratio);
        bottomBar = playerView.findViewById(R.id.bottom_bar);
        liveOptionsContainer = playerView.findViewById(R.id.live_options_container);
        liveInfoContainer = playerView.findViewById(R.id.live_info_container);
        txtLiveProgramTitle = playerView.findViewById(R.id.txt_live_program_title);
        txtLiveProgramStart = playerView.findViewById(R.id.txt_live_program_start);
        txtLiveProgramEnd = playerView.findViewById(R.id.txt_live_program_end);
        txtLiveResolution = playerView.findViewById(R.id.txt_live_resolution);
        progressLiveEpg = playerView.findViewById(R.id.progress_live_epg);

        // The stock ExoPlayer controller ids are looked up so play/pause, seek buttons and the
        // time bar can be hidden; each may be absent from the layout.
        ImageButton exoPlayPause = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play_pause);
        ImageButton exoRew = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_rew);
        ImageButton exoFfwd = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_ffwd);

        View exoProgress = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_progress);
        View exoPosition = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_position);
        View exoDuration = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_duration);

        // Efeito de foco nos botões customizados
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            // A focused button is enlarged by 20 % and restarts the auto-hide timer, so moving
            // among the buttons keeps the overlay up.
            if (hasFocus) {
                v.animate().scaleX(1.20f).scaleY(1.20f).setDuration(200).start();
                reagendarOcultacaoControlesLive();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
            }
        };

        if (btnAudio != null) {
            btnAudio.setOnFocusChangeListener(focusListener);
            btnAudio.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                mostrarDialogFaixas(C.TRACK_TYPE_AUDIO, "Selecionar Áudio");
            });
        }

        if (btnSubtitle != null) {
            btnSubtitle.setOnFocusChangeListener(focusListener);
            btnSubtitle.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                mostrarDialogFaixas(C.TRACK_TYPE_TEXT, "Selecionar Legenda");
            });
        }

        if (btnAspectRatio != null) {
            btnAspectRatio.setOnFocusChangeListener(focusListener);
            btnAspectRatio.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                alternarAspectRatio();
            });
        }

        // Ao vivo não precisa de botão play/pause, rewind ou fast forward
        if (exoPlayPause != null) {
            exoPlayPause.setVisibility(View.GONE);
        }

        if (exoRew != null) {
            exoRew.setVisibility(View.GONE);
        }

        if (exoFfwd != null) {
            exoFfwd.setVisibility(View.GONE);
        }

        // Stream ao vivo não deve mostrar barra de progresso/tempo
        if (exoProgress != null) {
            exoProgress.setVisibility(View.GONE);
        }

        if (exoPosition != null) {
            exoPosition.setVisibility(View.GONE);
        }

        if (exoDuration != null) {
            exoDuration.setVisibility(View.GONE);
        }

        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }

        // Fills the overlay with the current values and leaves it hidden, so the controls appear
        // only on demand.
        atualizarInformacoesLiveUi();
        resetarEstadoControlesLive();
    }
    
    /**
     * Inicializa o estado dos controles ao vivo.
     * Por padrão, o canal começa sem player controller.
     */
    private void resetarEstadoControlesLive() {
        liveControlsVisible = false;
        // Clearing the pending auto-hide and info refresh keeps an old timer from firing against
        // the new state.
        liveControlsHandler.removeCallbacks(hideLiveControlsRunnable);
        pararAtualizacaoInfoAoVivo();

        if (playerView != null) {
            try {
                playerView.hideController();
            } catch (Exception ignored) {
            }

             // With the controller disabled, touches and keys do not bring it up by themselves.
             // Only mostrarControlesLive enables it.
             playerView.setControllerAutoShow(false);
            playerView.setUseController(false);
        }

        if (txtPlayerTitulo != null) {
            txtPlayerTitulo.setVisibility(View.GONE);
        }

        if (bottomControlsPanel != null) {
            bottomControlsPanel.setVisibility(View.GONE);
        }

        if (liveInfoContainer != null) {
            liveInfoContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the live overlay on D-pad down in fullscreen. It enables the controller, refreshes the
     * title, EPG, resolution and progress, starts the periodic info refresh, puts focus on the
     * audio button and arms the 5 s auto-hide.
     */
    private void mostrarControlesLive() {
        if (playerView == null) return;

        liveControlsVisible = true;
        playerView.setUseController(true);
        playerView.setControllerAutoShow(false);

        if (txtPlayerTitulo != null) {
            txtPlayerTitulo.setText(txtNomeCanalPreview != null ? txtNomeCanalPreview.getText() : "");
            txtPlayerTitulo.setVisibility(View.VISIBLE);
        }

        if (liveInfoContainer != null) {
            liveInfoContainer.setVisibility(View.VISIBLE);
        }
    
        if (liveOptionsContainer != null) {
            liveOptionsContainer.setVisibility(View.VISIBLE);
        }
        
        if (progressLiveEpg != null) {
            progressLiveEpg.setVisibility(View.VISIBLE);
        }
        
        if (liveInfoContainer != null) {
            liveInfoContainer.setVisibility(View.VISIBLE);
        }
        // A non-forced lookup, so opening the overlay repeatedly within 30 s reuses the cached
        // EPG.
        if (streamIdEmReproducao != null && !streamIdEmReproducao.isEmpty()) {
            buscarEpg(streamIdEmReproducao, false);
        }
        
        atualizarResolucaoDoPlayer();
        atualizarInformacoesLiveUi();

        try {
            playerView.showController();
        } catch (Exception ignored) {
        }

        iniciarAtualizacaoInfoAoVivo();

        // Focus on the audio button lets the D-pad move through the three buttons right away.
        if (btnAudio != null) {
            btnAudio.requestFocus();
        }

        reagendarOcultacaoControlesLive();
    }
    
    /**
     * With imediato the overlay hides now. Otherwise it hides after 120 ms on the controls
     * handler. Either way the auto-hide and the info refresh are stopped first.
     */
    private void ocultarControlesLive(boolean imediato) {
        if (playerView == null) return;

        liveControlsHandler.removeCallbacks(hideLiveControlsRunnable);
        pararAtualizacaoInfoAoVivo();

        Runnable ocultar = () -> {
            liveControlsVisible = false;

            if (txtPlayerTitulo != null) {
                txtPlayerTitulo.setVisibility(View.GONE);
            }

            if (liveInfoContainer != null) {
                liveInfoContainer.setVisibility(View.GONE);
            }

            if (liveOptionsContainer != null) {
                liveOptionsContainer.setVisibility(View.GONE);
            }
    
            if (progressLiveEpg != null) {
                progressLiveEpg.setVisibility(View.GONE);
            }
            
            if (liveInfoContainer != null) {
                liveInfoContainer.setVisibility(View.GONE);
            }
            try {
                playerView.hideController();
            } catch (Exception ignored) {
            }

            playerView.setControllerAutoShow(false);
            playerView.setUseController(false);
        };

        if (imediato) {
            ocultar.run();
        } else {
            liveControlsHandler.postDelayed(ocultar, 120);
        }
    }
    
    /**
     * The hide runnable is created lazily on first use. Each call restarts the 5 s countdown, so
     * the overlay hides 5 s after the last interaction.
     */
    private void reagendarOcultacaoControlesLive() {
        if (hideLiveControlsRunnable == null) {
            hideLiveControlsRunnable = () -> ocultarControlesLive(true);
        }

        liveControlsHandler.removeCallbacks(hideLiveControlsRunnable);
        liveControlsHandler.postDelayed(hideLiveControlsRunnable, LIVE_CONTROLS_TIMEOUT_MS);
    }
    
    private void atualizarVisibilidadeTitulo() {
        // Esconde o título customizado e os painéis quando os controles estão ocultos
        runOnUiThread(() -> {
            if (!liveControlsVisible) {
                if (txtPlayerTitulo != null) {
                    txtPlayerTitulo.setVisibility(View.GONE);
                }

                if (bottomControlsPanel != null) {
                    bottomControlsPanel.setVisibility(View.GONE);
                }

                if (liveInfoContainer != null) {
                    liveInfoContainer.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Refreshes once immediately, then every 15 s while the controller is fully visible. When the
     * controller is no longer visible at a tick, the runnable stops rescheduling itself.
     */
    private void iniciarAtualizacaoInfoAoVivo() {
        if (liveInfoProgressRunnable == null) {
            liveInfoProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    atualizarInformacoesLiveUi();

                    if (playerView != null && playerView.isControllerFullyVisible()) {
                        liveControlsHandler.postDelayed(this, LIVE_INFO_PROGRESS_UPDATE_MS);
                    }
                }
            };
        }

        liveControlsHandler.removeCallbacks(liveInfoProgressRunnable);
        liveControlsHandler.post(liveInfoProgressRunnable);
    }
    
    private void pararAtualizacaoInfoAoVivo() {
        if (liveInfoProgressRunnable != null) {
            liveControlsHandler.removeCallbacks(liveInfoProgressRunnable);
        }
    }
    
    /**
     * Reads the current video size, for example right after the first frame or when the overlay
     * opens.
     */
    private void atualizarResolucaoDoPlayer() {
        if (player == null) return;

        VideoSize videoSize = player.getVideoSize();

        if (videoSize != null) {
            atualizarResolucaoAtual(videoSize.width, videoSize.height);
        }
    }
    
    private void atualizarResolucaoAtual(int width, int height) {
        if (width > 0 && height > 0) {
            // For example, 1920 by 1080 gives "LIVE | 1920x1080". A zero or negative dimension
            // gives plain "LIVE".
            liveResolutionText = "LIVE | " + width + "x" + height;
        } else {
            liveResolutionText = "LIVE";
        }

        if (txtLiveResolution != null) {
            runOnUiThread(() -> txtLiveResolution.setText(liveResolutionText));
        }
    }
    
    /**
     * Posts one UI update of every overlay field from the shared program fields, so it is callable
     * from OkHttp threads.
     */
    private void atualizarInformacoesLiveUi() {
        runOnUiThread(() -> {
            if (txtLiveResolution != null) {
                txtLiveResolution.setText(liveResolutionText);
            }

            if (txtLiveProgramTitle != null) {
                if (liveCurrentProgramTitle == null || liveCurrentProgramTitle.isEmpty()) {
                    txtLiveProgramTitle.setText("Programação indisponível");
                } else {
                    txtLiveProgramTitle.setText(liveCurrentProgramTitle);
                }
            }

            if (txtLiveProgramStart != null) {
                txtLiveProgramStart.setText(formatarHorarioLive(liveCurrentProgramStartMs));
            }

            if (txtLiveProgramEnd != null) {
                txtLiveProgramEnd.setText(formatarHorarioLive(liveCurrentProgramEndMs));
            }

            if (progressLiveEpg != null) {
                int progress = calcularProgressoPrograma();
                progressLiveEpg.setProgress(progress);
            }
        });
    }
    
    /**
     * Progress is per mille (0 to 1000). For example, start 1000000, end 4600000 and now 1900000
     * gives 900000 × 1000 / 3600000 = 250. An unknown or empty range gives 0, and a time past the
     * end gives 1000.
     */
    private int calcularProgressoPrograma() {
        if (liveCurrentProgramStartMs <= 0 || liveCurrentProgramEndMs <= liveCurrentProgramStartMs) {
            return 0;
        }

        long agora = System.currentTimeMillis();

        if (agora <= liveCurrentProgramStartMs) return 0;
        if (agora >= liveCurrentProgramEndMs) return 1000;

        long total = liveCurrentProgramEndMs - liveCurrentProgramStartMs;
        long atual = agora - liveCurrentProgramStartMs;

        long progresso = (atual * 1000L) / total;

        return (int) Math.max(0, Math.min(1000, progresso));
    }
    
    /**
     * Formats in the device's default locale and time zone. Any value of 0 or below means unknown.
     */
    private String formatarHorarioLive(long timestampMs) {
        if (timestampMs <= 0) {
            return "--:--";
        }

        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return format.format(new Date(timestampMs));
    }
    
    /**
     * Returns epoch milliseconds from the first key that parses, or 0. Numbers up to 100000000000
     * are taken as seconds and multiplied by 1000, so 1000000000 becomes 1000000000000. Digit-only
     * strings follow the same rule, and other strings are tried against the date patterns.
     */
    private long parseEpgTimeMillis(JSONObject item, String... keys) {
        if (item == null || keys == null) {
            return 0L;
        }

        for (String key : keys) {
            try {
                Object raw = item.opt(key);

                if (raw == null) {
                    continue;
                }

                if (raw instanceof Number) {
                    long numeric = ((Number) raw).longValue();

                    if (numeric <= 100000000000L) {
                        numeric = numeric * 1000L;
                    }

                    return numeric;
                }

                String value = String.valueOf(raw).trim();

                // An empty value, or the literal text "null" that some servers send, is skipped in
                // favour of the next key.
                if (value.isEmpty() || "null".equalsIgnoreCase(value)) {
                    continue;
                }

                if (value.matches("\\d+")) {
                    long numeric = Long.parseLong(value);

                    if (numeric <= 100000000000L) {
                        numeric = numeric * 1000L;
                    }

                    return numeric;
                }

                // The T separator is turned into a space so ISO-style values match the
                // space-separated patterns.
                value = value.replace('T', ' ');

                String[] patterns = new String[]{
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd HH:mm",
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        "dd-MM-yyyy HH:mm:ss"
                };

                for (String pattern : patterns) {
                    try {
                        // Locale.US keeps digit parsing independent of the device language, and
                        // non-lenient parsing rejects out-of-range fields instead of rolling them
                        // over. Times are read in the device's default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                        sdf.setLenient(false);
                        Date date = sdf.parse(value);

                        if (date != null) {
                            return date.getTime();
                        }
                    } catch (Exception ignored) {
                    }
                }

            } catch (Exception ignored) {
            }
        }

        return 0L;
    }
    
    /**
     * Cycles FIT, FILL, ZOOM and back to FIT, and restarts the auto-hide timer so the overlay
     * stays up while the user cycles.
     */
    private void alternarAspectRatio() {
        if (playerView == null) return;

        if (currentAspectRatioMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
            currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        } else if (currentAspectRatioMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) {
            currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        } else {
            currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }

        playerView.setResizeMode(currentAspectRatioMode);
        reagendarOcultacaoControlesLive();
    }
    
    /**
     * Lists every track of the given type across all groups. Labels and overrides share one index,
     * so the dialog's "which" selects the matching override. For example, audio groups of 2 and 1
     * tracks give three entries, and entry 2 selects the first track of the second group.
     */
    private void mostrarDialogFaixas(int trackType, String titulo) {
        if (player == null) return;

        Tracks tracks = player.getCurrentTracks();

        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != trackType) continue;

            TrackGroup trackGroup = group.getMediaTrackGroup();

            for (int i = 0; i < trackGroup.length; i++) {
                String label = trackGroup.getFormat(i).label;

                if (label == null) {
                    String lang = trackGroup.getFormat(i).language;
                    // The fallback number counts entries across all groups, so unnamed tracks are
                    // numbered "Faixa 1", "Faixa 2" and so on, in dialog order.
                    label = lang != null ? lang : "Faixa " + (labels.size() + 1);
                }

                if (group.isTrackSelected(i)) {
                    label = label + " ✔";
                }

                labels.add(label);
                overrides.add(new TrackSelectionOverride(
                        trackGroup,
                        Collections.singletonList(i)
                ));
            }
        }

        if (labels.isEmpty()) {
            String msg = trackType == C.TRACK_TYPE_AUDIO
                    ? "Nenhuma faixa de áudio disponível"
                    : "Nenhuma legenda disponível";

            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            reagendarOcultacaoControlesLive();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (player == null) return;

                    player.setTrackSelectionParameters(
                            player.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setTrackTypeDisabled(trackType, false)
                                    .setOverrideForType(overrides.get(which))
                                    .build()
                    );

                    reagendarOcultacaoControlesLive();
                })
                .setNegativeButton("Desativar", (dialog, which) -> {
                    if (player == null) return;

                    player.setTrackSelectionParameters(
                            player.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setTrackTypeDisabled(trackType, true)
                                    .build()
                    );

                    reagendarOcultacaoControlesLive();
                })
                .show();
    }
    
    /**
     * In fullscreen the list is hidden and containerPlayer fills the window, with the controller
     * off until D-pad down. Leaving fullscreen moves the container back over the placeholder once
     * the list has been laid out again, and returns focus to the playing channel.
     */
    private void alternarTelaCheia(boolean full) {
        isTelaCheia = full;
        
        if (full) {
            layoutListaCanais.setVisibility(View.GONE);
            fullscreenOverlay.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) containerPlayer.getLayoutParams();
            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            p.height = ViewGroup.LayoutParams.MATCH_PARENT;
            p.setMargins(0, 0, 0, 0);
            containerPlayer.setLayoutParams(p);
            containerPlayer.bringToFront();
            fullscreenOverlay.bringToFront();

            if (playerView != null) {
                playerView.setControllerAutoShow(false);
                playerView.setUseController(false);

                try {
                    playerView.hideController();
                } catch (Exception ignored) {
                }

                playerView.requestFocus();
            }

            // Fullscreen always opens with the live overlay hidden.
            resetarEstadoControlesLive();
        } else {
            layoutListaCanais.setVisibility(View.VISIBLE); 
            fullscreenOverlay.setVisibility(View.GONE);
            
            // Posted because the list was just made visible. The placeholder's position is valid
            // only after the next layout pass.
            placeholderPlayer.post(() -> {
                int[] pos = new int[2]; 
                placeholderPlayer.getLocationInWindow(pos);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) containerPlayer.getLayoutParams();
                p.width = placeholderPlayer.getWidth(); 
                p.height = placeholderPlayer.getHeight(); 
                p.leftMargin = pos[0]; 
                p.topMargin = pos[1];
                containerPlayer.setLayoutParams(p);
            });

            resetarEstadoControlesLive();
            
            if (recyclerCanais != null) {
                recyclerCanais.requestFocus();
            }
            
            focarCanalAtual();
        }
        containerPlayer.requestLayout(); 
        playerView.requestLayout();
    }
    
    /**
     * Foca no canal que está sendo reproduzido
     */
    private void focarCanalAtual() {
        // Focuses the row of the playing channel, or the first row when nothing plays. A row that
        // is not laid out yet is scrolled into view instead of focused.
        if (canalAdapter == null || streamIdEmReproducao.isEmpty()) {
            // Se não tem canal em reprodução, foca no primeiro
            if (canalAdapter != null && canalAdapter.getItemCount() > 0) {
                recyclerCanais.post(() -> {
                    RecyclerView.ViewHolder holder = recyclerCanais.findViewHolderForAdapterPosition(0);
                     if (holder != null) {
                        holder.itemView.requestFocus();
                    } else {
                        recyclerCanais.scrollToPosition(0);
                    }
                });
            }
            return;
        }
        
        // Encontra o canal atual na lista usando streamId
        for (int i = 0; i < listaCanaisMostrada.size(); i++) {
            // The lookup scans the list shown on screen, so a channel that is not in the current
            // category or search result leaves focus where it is.
            if (listaCanaisMostrada.get(i).getStreamId().equals(streamIdEmReproducao)) {
                final int pos = i;

                recyclerCanais.post(() -> {
                    RecyclerView.ViewHolder holder = recyclerCanais.findViewHolderForAdapterPosition(pos);
                    if (holder != null) {
                        holder.itemView.requestFocus();
                    } else {
                        recyclerCanais.scrollToPosition(pos);
                    }
                });
                
                break;
            }
        }
    }
    
    /**
     * Atualiza apenas os itens antigo e novo da lista de canais.
     * Evita usar notifyDataSetChanged(), que pode fazer o scroll voltar ao topo.
     */
    private void atualizarIndicadorCanalEmReproducao(String streamIdAnterior, String streamIdNovo) {
        // The adapter is told the new id first, so both refreshed rows draw the right marker.
        // Missing ids or absent rows are skipped, and the same row is not refreshed twice.
        if (canalAdapter == null) return;

        canalAdapter.setCurrentPlayingStreamId(streamIdNovo);

        int posicaoAntiga = RecyclerView.NO_POSITION;
        int posicaoNova = RecyclerView.NO_POSITION;

        if (streamIdAnterior != null && !streamIdAnterior.isEmpty()) {
            for (int i = 0; i < listaCanaisMostrada.size(); i++) {
                if (streamIdAnterior.equals(listaCanaisMostrada.get(i).getStreamId())) {
                    posicaoAntiga = i;
                    break;
                }
            }
        }

        if (streamIdNovo != null && !streamIdNovo.isEmpty()) {
            for (int i = 0; i < listaCanaisMostrada.size(); i++) {
                if (streamIdNovo.equals(listaCanaisMostrada.get(i).getStreamId())) {
                    posicaoNova = i;
                    break;
                }
            }
        }

        if (posicaoAntiga >= 0) {
            canalAdapter.notifyItemChanged(posicaoAntiga);
        }

        if (posicaoNova >= 0 && posicaoNova != posicaoAntiga) {
            canalAdapter.notifyItemChanged(posicaoNova);
        }
    }
    
    /**
     * Key handling before the views see the event. Left and right are swallowed while a list load
     * is pending. In fullscreen, D-pad down opens the overlay. With the overlay up, back hides it
     * and navigation keys extend its timer. With it hidden, OK or back leaves fullscreen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // BLOQUEIO INICIAL (Funciona nos dois modos)
        if (bloqueioFocoLateral && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return true;
            }
        }

        // COMPORTAMENTO EM TELA CHEIA
        if (isTelaCheia && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                mostrarControlesLive();
                return true;
            }

            if (liveControlsVisible) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ocultarControlesLive(true);
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    // These keys do not return, so the focused control still receives them after
                    // the timer is restarted.
                    reagendarOcultacaoControlesLive();
                }

            } else {
                if (keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    alternarTelaCheia(false);
                    return true;
                }
            }
        }

        // All other keys take the normal dispatch path, including the back-press callback.
        return super.dispatchKeyEvent(event);
    }

    /**
     * onStop releases the player, so it is rebuilt here, and the last stream restarted if one was
     * playing.
     */
    @Override protected void onStart() { super.onStart(); if (player == null) { iniciarPlayer(); if (!streamIdEmReproducao.isEmpty()) reproduzirCanalPorId(streamIdEmReproducao); } }
    /**
     * When the connection-test overlay is active, playback continues under it instead of pausing.
     */
    @Override protected void onPause() { super.onPause(); if (!TesteConexaoActivity.isOverlayActive(this) && player != null) player.pause(); }

    /**
     * The player is released so the stream stops while the screen is hidden, unless the
     * connection-test overlay is active. onStart rebuilds it, and player listeners and the
     * watchdog tolerate the null in between.
     */
    @Override protected void onStop() {
        super.onStop();
        if (!TesteConexaoActivity.isOverlayActive(this) && player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Unregisters the receiver first (wrapped in a try, since setup may have stopped before
     * registration). It then stops the watchdog, polling, overlay timers and EPG work so no posted
     * code runs against a destroyed activity, and finally releases any remaining player.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(diagPlayerReceiver);
        } catch (Exception ignored) {
        }

        super.onDestroy();

        watchdogHandler.removeCallbacks(watchdogRunnable);
        pollingHandler.removeCallbacksAndMessages(null);
        liveControlsHandler.removeCallbacksAndMessages(null);
        pararAtualizacaoInfoAoVivo();

        cancelarBuscaEpgPendente();

        if (player != null) {
            player.release();
            player = null;
        }
    }
}
