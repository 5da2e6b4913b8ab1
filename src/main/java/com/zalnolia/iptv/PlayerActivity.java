/*
 * Plays one live channel, movie or series episode full screen with ExoPlayer, fetching it over
 * OkHttp from a URL built out of the server base, user, password, stream id and a file extension
 * taken from the Intent. onCreate reads the extras, then iniciarPlayer builds the player and
 * starts the media through prepararMidia. Playback errors walk through the remaining candidate
 * extensions before falling back to a full rebuild (live) or a delayed reload (VOD). A one-second
 * freeze monitor, a ten-second progress saver, the reload timers and the autoplay countdown all
 * share the main-thread handler, which onDestroy clears. Live and VOD get different overlays and
 * key handling, onStop releases the player and onStart rebuilds it, and a finished series episode
 * shows a countdown that opens the series screen.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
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

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class PlayerActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private TextView txtPlayerTitulo;
    private TextView txtLiveResolution;
    private TextView txtVodRemaining;
    private ProgressBar loading;
    private ProgressBar bufferingSpinner;

    private ImageButton btnAudio, btnSubtitle, btnAspectRatio;
    private View bottomBar;
    private View liveOptionsContainer, liveInfoContainer;
    private View progressLiveEpg;

    private ExoPlayer player;
    private DatabaseHelper db;
    private GlobalMessageManager messageManager;

    /**
     * dns holds the server base URL, not a resolver: tocarComExtensao drops one trailing slash
     * from it and appends the path, and it is also passed to salvarProgresso and to the series
     * screen. tipo selects the branch everywhere. Only "live", "filme" and "serie" are compared,
     * so any other value is built as a live URL but handled like VOD elsewhere.
     */
    private String dns, user, pass, streamId, tipo, nome, capa, idSerie, nomeCategoria, categoryId, streamExt;
    private String mac;

    /**
     * Resume target in milliseconds from the "resume_time" extra; onStop overwrites it with the
     * position at release. resumeAplicado marks that the seek was done for the current media item.
     * tocarComExtensao clears it, so each newly set item, including an extension fallback, seeks
     * to resumeTime once its first STATE_READY arrives.
     */
    private int resumeTime = 0;
    private boolean resumeAplicado = false;
    /**
     * Shared by the freeze monitor, the progress saver, the reload timers in reconectarPlayer and
     * the autoplay countdown; removeCallbacksAndMessages(null) in onDestroy cancels all of them
     * together.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Live overlays hide 5 s after the last interaction. A start that has not reached playback
     * within 12 s triggers a reload. Five consecutive one-second checks with an unchanged position
     * count as a freeze.
     */
    private static final long LIVE_CONTROLS_TIMEOUT_MS = 5000L;
    private static final long STARTUP_GRACE_MS = 12000L;
    private static final int FREEZE_THRESHOLD = 5;

    // Controle de visibilidade
    private Runnable hideLiveControlsRunnable;
    /**
     * Kept so iniciarProximo can cancel the countdown when the button is pressed before it reaches
     * zero.
     */
    private Runnable countdownRunnable;
    private final Handler liveControlsHandler = new Handler(Looper.getMainLooper());
    private final Handler vodRemainingHandler = new Handler(Looper.getMainLooper());
    private Runnable vodRemainingRunnable;

    private AlertDialog autoplayDialog;
    private Runnable freezeMonitorRunnable;

    // Gerenciamento de Aspect Ratio e Countdown
    private int currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Seconds left on the autoplay dialog; mostrarAutoplay sets it back to 5 each time it runs.
     */
    private int countdownValue = 5;

    // Variáveis para monitoramento de freeze
    private long lastPosition = -1;
    /**
     * Counts consecutive monitor ticks that saw the same non-zero position; reset by any movement,
     * by STATE_READY, by a rendered first frame and by a full reset.
     */
    private int freezeCounter = 0;

    // Variáveis para detectar o primeiro frame
    private boolean primeiroFrameRenderizado = false;
    /**
     * playbackIniciado switches the freeze monitor from startup timing to freeze counting, and for
     * VOD it decides between the full loading bar and the smaller spinner; marcarInicioStartup
     * clears it for every new media item and every reload.
     */
    private boolean playbackIniciado = false;
    private long inicioStartupMs = 0L;
    /**
     * Blocks overlapping reloads: while it is set, reconectarPlayer returns at once. It is cleared
     * 15 s after a reload is scheduled, on the first rendered frame, or by a full reset.
     */
    private boolean reconectandoAgora = false;

    /**
     * Reads the Intent, builds the player and starts loading before wiring the controller buttons.
     * marcarInicioStartup then restarts the startup clock just before the freeze monitor's first
     * tick, so the 12 s grace counts from the end of setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the guard reports a block, setup stops here, before any view, database helper or
        // player is created.
        if (AccessGuard.finishIfBlocked(this)) {
            return;
        }

        // Hides the status bar and keeps the display on while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_player);

        db = new DatabaseHelper(this);
        messageManager = GlobalMessageManager.getInstance(this);
        mac = DeviceIdManager.getMacLikeId(this);
        playerView = findViewById(R.id.player_view);
        loading = findViewById(R.id.loading_player);

        // The spinner lives inside the player view's layout and may not be found yet;
        // onPlaybackStateChanged repeats the lookup while it is null.
        bufferingSpinner = playerView.findViewById(R.id.buffering_spinner);

        // Error overlay, hidden again by reconectarPlayer whenever a reload starts.
        layoutErro = findViewById(R.id.layout_erro);
        txtMensagemErro = findViewById(R.id.txt_mensagem_erro);

        // ===== Recuperar dados vindos via Intent =====
        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");
        streamId = getIntent().getStringExtra("stream_id");
        tipo = getIntent().getStringExtra("tipo");
        nome = getIntent().getStringExtra("nome");
        capa = getIntent().getStringExtra("capa");
        idSerie = getIntent().getStringExtra("id_serie");
        nomeCategoria = getIntent().getStringExtra("nome_categoria");
        categoryId = getIntent().getStringExtra("category_id");
        streamExt = getIntent().getStringExtra("stream_ext");

        // Milliseconds to seek to once the media first becomes ready; 0 means start from the
        // beginning.
        resumeTime = getIntent().getIntExtra("resume_time", 0);

        txtPlayerTitulo = playerView.findViewById(R.id.txt_player_titulo);
        if (txtPlayerTitulo != null) txtPlayerTitulo.setText(nome);

        // Ativa os controladores sempre; no live eles não aparecem automaticamente
        playerView.setUseController(true);
        // For live the controller is enabled but never shown by itself, and mostrarControlesLive
        // opens it on D-pad down. For VOD, configurarBotoesCustomizados sets auto-show again.
        playerView.setControllerAutoShow(!"live".equals(tipo));

        // iniciarPlayer already prepares the media, so the controller wiring below runs while the
        // first request is in flight.
        iniciarPlayer();
        configurarBotoesCustomizados();
        marcarInicioStartup();
        iniciarMonitorDeCongelamento();
    }

    // ===== Configuração de Botões e Listeners =====
    private void configurarBotoesCustomizados() {
        // All these views come from the controller layout inside playerView and any of them may be
        // missing, so every use below is null-checked. Live hides the transport controls and shows
        // the info overlays. VOD shows the bottom bar and shows the remaining-time label in place
        // of exo_duration.
        btnAudio = playerView.findViewById(R.id.btn_audio);
        btnSubtitle = playerView.findViewById(R.id.btn_subtitle);
        btnAspectRatio = playerView.findViewById(R.id.btn_aspect_ratio);
        bottomBar = playerView.findViewById(R.id.bottom_bar);

        liveOptionsContainer = playerView.findViewById(R.id.live_options_container);
        liveInfoContainer = playerView.findViewById(R.id.live_info_container);
        progressLiveEpg = playerView.findViewById(R.id.progress_live_epg);
        txtLiveResolution = playerView.findViewById(R.id.txt_live_resolution);
        txtVodRemaining = playerView.findViewById(R.id.txt_vod_remaining);

        ImageButton btnPlay = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_play_pause);
        ImageButton btnRew = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_rew);
        ImageButton btnFfwd = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_ffwd);
        View exoProgress = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_progress);
        View exoPosition = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_position);
        View exoDuration = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_duration);

        // A focused button grows to 1.2× over 200 ms and shrinks back when it loses focus. Gaining
        // focus also restarts the live hide timer, so moving between buttons keeps the live
        // controls up; for VOD that call returns at once.
        View.OnFocusChangeListener onFocusChange = (v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200).start();
                reagendarOcultacaoControlesLive();
            } else v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200).start();
        };

        if (btnAudio != null) {
            btnAudio.setOnFocusChangeListener(onFocusChange);
            btnAudio.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                mostrarDialogFaixas(C.TRACK_TYPE_AUDIO, "Selecionar Áudio");
            });
        }
        if (btnSubtitle != null) {
            btnSubtitle.setOnFocusChangeListener(onFocusChange);
            btnSubtitle.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                mostrarDialogFaixas(C.TRACK_TYPE_TEXT, "Selecionar Legenda");
            });
        }
        if (btnAspectRatio != null) {
            btnAspectRatio.setOnFocusChangeListener(onFocusChange);
            btnAspectRatio.setOnClickListener(v -> {
                reagendarOcultacaoControlesLive();
                alternarAspectRatio();
            });
        }
        if (btnPlay != null) btnPlay.setOnFocusChangeListener(onFocusChange);
        if (btnRew != null) btnRew.setOnFocusChangeListener(onFocusChange);
        if (btnFfwd != null) btnFfwd.setOnFocusChangeListener(onFocusChange);

        // Live layout: the transport row, progress and time views are removed, and the options
        // container is moved to the right edge just above the EPG progress bar.
        if ("live".equals(tipo)) {
            if (btnPlay != null) btnPlay.setVisibility(View.GONE);
            if (btnRew != null) btnRew.setVisibility(View.GONE);
            if (btnFfwd != null) btnFfwd.setVisibility(View.GONE);
            if (exoProgress != null) exoProgress.setVisibility(View.GONE);
            if (exoPosition != null) exoPosition.setVisibility(View.GONE);
            if (exoDuration != null) exoDuration.setVisibility(View.GONE);
            if (bottomBar != null) bottomBar.setVisibility(View.GONE);

            if (liveInfoContainer != null) liveInfoContainer.setVisibility(View.VISIBLE);
            if (progressLiveEpg != null) progressLiveEpg.setVisibility(View.VISIBLE);
            if (txtLiveResolution != null) txtLiveResolution.setVisibility(View.VISIBLE);
            if (txtVodRemaining != null) txtVodRemaining.setVisibility(View.GONE);

            if (liveOptionsContainer != null) {
                liveOptionsContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams paramsLive = (RelativeLayout.LayoutParams) liveOptionsContainer.getLayoutParams();
                paramsLive.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                // A value of 0 drops the rule, so the container is no longer pinned to the parent
                // bottom and the ABOVE rule below decides its vertical place.
                paramsLive.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                paramsLive.addRule(RelativeLayout.ABOVE, R.id.progress_live_epg);
                paramsLive.setMarginEnd(dpToPx(20));
                paramsLive.bottomMargin = dpToPx(6);
                liveOptionsContainer.setLayoutParams(paramsLive);
            }

            // The remaining-time loop applies only to VOD, and the live controller starts hidden.
            pararAtualizacaoTempoRestanteVOD();
            ocultarControlesLive(true);
        } else {
            if (liveInfoContainer != null) liveInfoContainer.setVisibility(View.GONE);
            if (progressLiveEpg != null) progressLiveEpg.setVisibility(View.GONE);
            if (txtLiveResolution != null) txtLiveResolution.setVisibility(View.GONE);
            if (txtVodRemaining != null) txtVodRemaining.setVisibility(View.VISIBLE);

            if (liveOptionsContainer != null) {
                liveOptionsContainer.setVisibility(View.VISIBLE);
            }
            if (bottomBar != null) bottomBar.setVisibility(View.VISIBLE);

            // VOD undoes the live placement: ABOVE is dropped (0) and the container is pinned to
            // the parent bottom-end with a 12 dp bottom margin.
            if (liveOptionsContainer != null) {
                RelativeLayout.LayoutParams paramsVod = (RelativeLayout.LayoutParams) liveOptionsContainer.getLayoutParams();
                paramsVod.addRule(RelativeLayout.ABOVE, 0);
                paramsVod.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                paramsVod.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                paramsVod.setMarginEnd(dpToPx(20));
                paramsVod.bottomMargin = dpToPx(12);
                liveOptionsContainer.setLayoutParams(paramsVod);
            }

            playerView.setControllerAutoShow(true);

            // The library's duration text is hidden because txtVodRemaining shows both remaining
            // and total time; atualizarTempoRestanteVOD hides it again on every tick.
            if (exoDuration != null) exoDuration.setVisibility(View.GONE);
            iniciarAtualizacaoTempoRestanteVOD();
        }
    }

    /**
     * Cancels any pending tick first, so the repeated calls from onStart, onResume and every
     * STATE_READY leave a single loop running. The label is filled at once, then refreshed every
     * 1000 ms until pararAtualizacaoTempoRestanteVOD runs from onPause, the live setup or
     * onDestroy.
     */
    private void iniciarAtualizacaoTempoRestanteVOD() {
        pararAtualizacaoTempoRestanteVOD();
        if ("live".equals(tipo)) return;

        vodRemainingRunnable = new Runnable() {
            @Override
            public void run() {
                atualizarTempoRestanteVOD();
                vodRemainingHandler.postDelayed(this, 1000L);
            }
        };

        atualizarTempoRestanteVOD();
        vodRemainingHandler.postDelayed(vodRemainingRunnable, 1000L);
    }

    /**
     * Removes only the current runnable; before the first start there is nothing to remove.
     */
    private void pararAtualizacaoTempoRestanteVOD() {
        if (vodRemainingRunnable != null) {
            vodRemainingHandler.removeCallbacks(vodRemainingRunnable);
        }
    }

    /**
     * The label reads remaining / total. For example, a duration of 5,400,000 ms at position
     * 1,234,000 ms leaves 4,166,000 ms and shows "1:09:26 / 1:30:00". While the duration is
     * unknown (C.TIME_UNSET is negative) or the position is negative, the label is blanked.
     */
    private void atualizarTempoRestanteVOD() {
        if (player == null || txtVodRemaining == null || "live".equals(tipo)) return;

        long duration = player.getDuration();
        long position = player.getCurrentPosition();

        if (duration <= 0 || duration == C.TIME_UNSET || position < 0) {
            txtVodRemaining.setText("");
            return;
        }

        long restante = Math.max(0L, duration - position);
        txtVodRemaining.setText(formatarTempoRelogio(restante) + " / " + formatarTempoRelogio(duration));

        View exoDuration = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_duration);
        if (exoDuration != null) {
            exoDuration.setVisibility(View.GONE);
        }
    }

    /**
     * Truncates to whole seconds and adds an hours field only from one hour up: 59,999 ms gives
     * "00:59", 754,000 ms gives "12:34" and 3,600,000 ms gives "1:00:00". Negative input is
     * clamped to zero.
     */
    private String formatarTempoRelogio(long millis) {
        long totalSegundos = Math.max(0L, millis / 1000L);
        long horas = totalSegundos / 3600L;
        long minutos = (totalSegundos % 3600L) / 60L;
        long segundos = totalSegundos % 60L;

        if (horas > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", horas, minutos, segundos);
        }

        return String.format(Locale.getDefault(), "%02d:%02d", minutos, segundos);
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.0 is 40 px, and 6 dp at density 1.5 is 9 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    // ===== LÓGICA DE VISIBILIDADE LIVE (MANUAL) =====
    private void mostrarControlesLive() {
        // Works only for live. It shows every live overlay, forces the controller open, puts focus
        // on the audio button so the D-pad starts inside the options row, and starts the 5 s hide
        // timer.
        if (!"live".equals(tipo) || playerView == null) return;

        if (liveInfoContainer != null) liveInfoContainer.setVisibility(View.VISIBLE);
        if (progressLiveEpg != null) progressLiveEpg.setVisibility(View.VISIBLE);
        if (txtLiveResolution != null) txtLiveResolution.setVisibility(View.VISIBLE);
        if (liveOptionsContainer != null) liveOptionsContainer.setVisibility(View.VISIBLE);

        // Força o player a mostrar o controller
        playerView.setUseController(true);
        playerView.showController();

        if (btnAudio != null) btnAudio.requestFocus();

        reagendarOcultacaoControlesLive();
        atualizarVisibilidadeTitulo();
    }

    private void ocultarControlesLive(boolean imediato) {
        if (!"live".equals(tipo) || playerView == null) return;
        // Cancels the pending auto-hide first, so a timer posted earlier cannot fire after this
        // hide. Passing false would delay the hide by 150 ms on liveControlsHandler.
        liveControlsHandler.removeCallbacks(hideLiveControlsRunnable);

        Runnable action = () -> {
            playerView.hideController();
            atualizarVisibilidadeTitulo();
        };

        if (imediato) action.run();
        else liveControlsHandler.postDelayed(action, 150L);
    }

    private void reagendarOcultacaoControlesLive() {
        if (!"live".equals(tipo)) return;
        // Created once and reused, so removeCallbacks can find the instance posted earlier; each
        // call pushes the hide to 5 s past the latest interaction.
        if (hideLiveControlsRunnable == null) hideLiveControlsRunnable = () -> ocultarControlesLive(true);
        liveControlsHandler.removeCallbacks(hideLiveControlsRunnable);
        liveControlsHandler.postDelayed(hideLiveControlsRunnable, LIVE_CONTROLS_TIMEOUT_MS);
    }

    /**
     * The title shows whenever the controller is fully visible. With the controller hidden it also
     * shows while playback is paused or buffering, so it is hidden only while playWhenReady is set
     * and the state is not buffering.
     */
    private void atualizarVisibilidadeTitulo() {
        runOnUiThread(() -> {
            if (txtPlayerTitulo == null || player == null) return;
            if (playerView.isControllerFullyVisible()) {
                txtPlayerTitulo.setVisibility(View.VISIBLE);
            } else {
                if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_BUFFERING) {
                    txtPlayerTitulo.setVisibility(View.GONE);
                } else {
                    txtPlayerTitulo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void alternarAspectRatio() {
        // Cycles FIT → FILL → ZOOM → FIT; any other mode falls back to FIT.
        if (currentAspectRatioMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
        else if (currentAspectRatioMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        else currentAspectRatioMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
        playerView.setResizeMode(currentAspectRatioMode);
    }

    /**
     * labels and overrides are filled in step, so the dialog index picks the matching track
     * override. A label falls back to the language, then to "Faixa n", where n is one plus the
     * number of labels so far. The selected track gets a check mark. When the type has no tracks,
     * no dialog opens.
     */
    private void mostrarDialogFaixas(int trackType, String titulo) {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == trackType) {
                TrackGroup trackGroup = group.getMediaTrackGroup();
                for (int i = 0; i < trackGroup.length; i++) {
                    String label = trackGroup.getFormat(i).label;
                    String lang = trackGroup.getFormat(i).language;
                    if (label == null) label = (lang != null) ? lang : "Faixa " + (labels.size() + 1);
                    if (group.isTrackSelected(i)) label += " ✔";
                    labels.add(label);
                    overrides.add(new TrackSelectionOverride(trackGroup, i));
                }
            }
        }

        if (labels.isEmpty()) return;

        // Picking an entry re-enables the type and sets the override, which replaces any earlier
        // override for the same track type. Desativar disables the whole type until a track is
        // picked again. Both start from the player's current parameters, so other settings are
        // kept.
        new AlertDialog.Builder(this)
                .setTitle(titulo)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(trackType, false).setOverrideForType(overrides.get(which)).build()))
                .setNegativeButton("Desativar", (dialog, which) -> player.setTrackSelectionParameters(
                        player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(trackType, true).build()))
                .show();
    }

    /**
     * Builds a new player on each call (onCreate, onStart after a release, a full reset), attaches
     * it to the view, starts the media and registers listeners. Extension renderers are preferred
     * over platform decoders when both can play a format.
     */
    private void iniciarPlayer() {

        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this)
                        .setExtensionRendererMode(
                                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                        );

        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

        // Buffers at least 15 s and at most 50 s ahead. Playback starts once 2.5 s is buffered and
        // resumes after a stall once 5 s is buffered.
        loadControlBuilder.setBufferDurationsMs(
                15000,
                50000,
                2500,
                5000
        );

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                // Prefere endereços IPv4; usa o resultado completo se não houver nenhum
                .dns(hostname -> {
                    // Dns.SYSTEM throws UnknownHostException when the name cannot be resolved,
                    // which fails the request and reaches the player as a playback error. A host
                    // answering with one IPv6 and two IPv4 addresses yields just the two IPv4
                    // ones.
                    List<InetAddress> dnsResult = Dns.SYSTEM.lookup(hostname);

                    List<InetAddress> ipv4Only = new ArrayList<>();

                    for (InetAddress address : dnsResult) {
                        if (address instanceof Inet4Address) {
                            ipv4Only.add(address);
                        }
                    }

                    if (!ipv4Only.isEmpty()) {
                        return ipv4Only;
                    }

                    return dnsResult;
                })
                .build();

        // Every HTTP request carries the user agent from StreamUserAgent; DefaultDataSource sends
        // http and https URIs through OkHttp and handles other schemes itself.
        OkHttpDataSource.Factory okHttpDataSourceFactory = new OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent(StreamUserAgent.get(this));

        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, okHttpDataSourceFactory);

        // When a live stream sets no speed range of its own, the player may run between 0.97× and
        // 1.03× to stay near its target live offset.
        DefaultLivePlaybackSpeedControl livePlaybackSpeedControl =
                new DefaultLivePlaybackSpeedControl.Builder()
                        .setFallbackMinPlaybackSpeed(0.97f)
                        .setFallbackMaxPlaybackSpeed(1.03f)
                        .build();

        player = new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(
                        new DefaultMediaSourceFactory(this)
                                .setDataSourceFactory(dataSourceFactory)
                )
                .setLoadControl(loadControlBuilder.build())
                .setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                .build();

        playerView.setPlayer(player);

        prepararMidia();

        player.addListener(new Player.Listener() {

            // Any change of playing state may flip the title's visibility, and the first real
            // playback marks the start as done for the freeze monitor and the loading UI.
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                atualizarVisibilidadeTitulo();

                if (isPlaying) {
                    playbackIniciado = true;
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Live shows both the loading bar and the spinner whenever the player is idle or
                // buffering. VOD shows the loading bar only before playback has begun and the
                // spinner only for stalls after that; for example, a rebuffer ten minutes in shows
                // just the spinner.
                boolean carregando = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE;
                boolean iniciandoPrimeiraVez = carregando
                        && !"live".equals(tipo)
                        && !playbackIniciado;
                boolean bufferingNoMeioDoVideo = carregando
                        && !"live".equals(tipo)
                        && playbackIniciado;

                if (loading != null) {
                    loading.setVisibility(
                            ("live".equals(tipo) ? carregando : iniciandoPrimeiraVez)
                                    ? View.VISIBLE
                                    : View.GONE
                    );
                }

                if (bufferingSpinner == null) {
                    bufferingSpinner = playerView.findViewById(R.id.buffering_spinner);
                }

                if (bufferingSpinner != null) {
                    boolean mostrarSpinner = "live".equals(tipo)
                            ? carregando
                            : bufferingNoMeioDoVideo;

                    bufferingSpinner.setVisibility(
                            mostrarSpinner
                                    ? View.VISIBLE
                                    : View.GONE
                    );
                }

                // Only series episodes offer autoplay; movies and live streams just remain in the
                // ended state.
                if (state == Player.STATE_ENDED && "serie".equals(tipo)) {
                    mostrarAutoplay();
                }

                // Ready resets the freeze and retry counters. The resume seek is done here once
                // per media item. It causes a new buffering/ready cycle, and resumeAplicado keeps
                // that second READY from seeking again. A position above zero counts as started
                // playback.
                if (state == Player.STATE_READY) {
                    if (player != null && player.getCurrentPosition() > 0) {
                        playbackIniciado = true;
                    }

                    freezeCounter = 0;
                    retryCount = 0;

                    if (!resumeAplicado && resumeTime > 0 && player != null) {
                        player.seekTo(resumeTime);
                        resumeAplicado = true;
                    }

                    if (!"live".equals(tipo)) {
                        iniciarAtualizacaoTempoRestanteVOD();
                    }
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Untried extensions are used up first, and returning true means a new item is
                // already being loaded. Only when every candidate has failed does live rebuild the
                // whole player, which starts the extension list over, and VOD schedule a reload of
                // the current item.
                if (tentarFallbackFormato()) {
                    return;
                }

                if ("live".equals(tipo)) {
                    resetarPlayerTotalmente("Erro persistente no live");
                } else {
                    reconectarPlayer("Erro na transmissão: " + error.getMessage());
                }
            }
        });

        // The first frame ends the startup phase. Freeze counting starts clean, and
        // reconectandoAgora is cleared so a new reload is allowed right away instead of after the
        // 15 s timer.
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onRenderedFirstFrame(
                    @NonNull EventTime eventTime,
                    @NonNull Object output,
                    long renderTimeMs
            ) {
                primeiroFrameRenderizado = true;

                if (player != null && player.getCurrentPosition() > 0) {
                    playbackIniciado = true;
                }

                freezeCounter = 0;
                reconectandoAgora = false;
            }
        });

        // Schedules the 10 s progress-saving loop on the shared handler; each tick reads whatever
        // player the field holds at that moment.
        startSalvamentoAutomatico();
    }

    /**
     * Starts the 12 s grace measured by the freeze monitor; called for each new media item, for
     * each reload and in onCreate.
     */
    private void marcarInicioStartup() {
        primeiroFrameRenderizado = false;
        playbackIniciado = false;
        inicioStartupMs = SystemClock.elapsedRealtime();
    }

    private void prepararMidia() {
        // A fresh start forgets earlier failures, so the list is tried again from its first
        // candidate.
        extensoesTentadas.clear();

        String primeiraExtensao = escolherProximaExtensao();

        if (primeiraExtensao == null) {
            primeiraExtensao = ".ts";
        }

        tocarComExtensao(primeiraExtensao);
    }

    // Tenta a próxima extensão ainda não testada; retorna false quando todas já falharam
    private boolean tentarFallbackFormato() {
        // Called from onPlayerError. Returns false when the activity is finishing, the player is
        // gone, or every candidate extension has been tried. Otherwise tocarComExtensao loads the
        // next one and marks it tried, so successive errors walk the list in order.
        if (player == null || isFinishing()) {
            return false;
        }

        String extensao = escolherProximaExtensao();
        if (extensao == null) {
            return false;
        }

        runOnUiThread(() -> {
            if (player == null || isFinishing()) {
                return;
            }

            tocarComExtensao(extensao);
        });

        return true;
    }

    /**
     * The URL is the base, then /series/, /movie/ or /live/ by tipo, then user, pass, streamId and
     * the extension. For example, tipo "filme" with id "123" and ".mkv" gives
     * <base>/movie/<user>/<pass>/123.mkv. Only .m3u8 gets an explicit HLS MIME type; other formats
     * are detected from the URI or the content.
     */
    private void tocarComExtensao(@NonNull String extensao) {
        String baseUrl = dns != null && dns.endsWith("/")
                ? dns.substring(0, dns.length() - 1)
                : dns;

        extensaoAtual = normalizarExtensao(extensao);
        if (extensaoAtual == null) {
            extensaoAtual = ".ts";
        }

        if (!extensoesTentadas.contains(extensaoAtual)) {
            extensoesTentadas.add(extensaoAtual);
        }

        String url;

        if ("serie".equals(tipo)) {
            url = baseUrl + "/series/" + user + "/" + pass + "/" + streamId + extensaoAtual;
        } else if ("filme".equals(tipo)) {
            url = baseUrl + "/movie/" + user + "/" + pass + "/" + streamId + extensaoAtual;
        } else {
            url = baseUrl + "/live/" + user + "/" + pass + "/" + streamId + extensaoAtual;
        }

        MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));

        if (".m3u8".equals(extensaoAtual)) {
            builder.setMimeType("application/x-mpegURL");
        }

        marcarInicioStartup();

        player.setMediaItem(builder.build());
        // Cleared after setMediaItem so the new item seeks to resumeTime on its first STATE_READY.
        resumeAplicado = false;

        player.prepare();
        player.setPlayWhenReady(true);
    }

    /**
     * Returns the first candidate not yet in extensoesTentadas, or null once all have been tried.
     */
    private String escolherProximaExtensao() {
        ArrayList<String> possiveis = montarExtensoesPossiveis();

        for (String extensao : possiveis) {
            if (!extensoesTentadas.contains(extensao)) {
                return extensao;
            }
        }

        return null;
    }

    /**
     * For live, the preferred format ("formato_stream", default "ts"; any value but "m3u8" means
     * .ts) is tried first, then the other one. VOD tries the stream's own extension, then the
     * preferred format, then .mp4, .mkv, .avi, .mov, .ts and .m3u8, skipping duplicates. For
     * example, streamExt "mkv" with preference "m3u8" gives .mkv, .m3u8, .mp4, .avi, .mov, .ts.
     */
    private ArrayList<String> montarExtensoesPossiveis() {
        ArrayList<String> lista = new ArrayList<>();

        SharedPreferences prefs =
                getSharedPreferences("SmartView", MODE_PRIVATE);

        String formatoPreferido = prefs.getString("formato_stream", "ts");

        String formatoLive = "m3u8".equals(formatoPreferido)
                ? ".m3u8"
                : ".ts";

        String formatoLiveContrario = "m3u8".equals(formatoPreferido)
                ? ".ts"
                : ".m3u8";

        if ("live".equals(tipo)) {
            adicionarExtensao(lista, formatoLive);
            adicionarExtensao(lista, formatoLiveContrario);
            return lista;
        }

        adicionarExtensao(lista, streamExt);
        adicionarExtensao(lista, formatoLive);
        adicionarExtensao(lista, ".mp4");
        adicionarExtensao(lista, ".mkv");
        adicionarExtensao(lista, ".avi");
        adicionarExtensao(lista, ".mov");
        adicionarExtensao(lista, ".ts");
        adicionarExtensao(lista, ".m3u8");

        return lista;
    }

    /**
     * Skips null or blank input and anything already listed, so the order of first appearance
     * decides priority.
     */
    private void adicionarExtensao(ArrayList<String> lista, String extensao) {
        String normalizada = normalizarExtensao(extensao);
        if (normalizada != null && !lista.contains(normalizada)) {
            lista.add(normalizada);
        }
    }

    /**
     * Trims, lower-cases with Locale.US so the result does not depend on the device language, and
     * adds a leading dot: " MP4 " becomes ".mp4" and "ts" becomes ".ts". Null or blank input gives
     * null.
     */
    private String normalizarExtensao(String extensao) {
        if (extensao == null) {
            return null;
        }

        String limpa = extensao.trim().toLowerCase(Locale.US);

        if (limpa.isEmpty()) {
            return null;
        }

        if (!limpa.startsWith(".")) {
            limpa = "." + limpa;
        }

        return limpa;
    }

    private void reconectarPlayer(String motivo) {
        // While a reload is pending this returns at once, so freeze ticks and errors arriving
        // meanwhile do not stack reloads. The startup clock restarts here, so the 12 s grace also
        // covers the 5 s wait before the reload.
        if (isFinishing() || reconectandoAgora) return;

        reconectandoAgora = true;
        marcarInicioStartup();

        // Counts reloads since the last STATE_READY or full reset, both of which set it back to
        // zero.
        retryCount++;

        runOnUiThread(() -> {
            if (loading != null) {
                loading.setVisibility(View.VISIBLE);
            }

            if (layoutErro != null) {
                layoutErro.setVisibility(View.GONE);
            }
        });

        // The reload runs 5 s later. Live reloads from scratch through prepararMidia, which clears
        // the tried extensions and starts again from the preferred one. VOD stops and prepares the
        // same item again at its position (prepare alone does nothing outside IDLE).
        handler.postDelayed(() -> {
            // If the player was released or the activity is finishing by then, the reload is
            // dropped.
            if (player == null || isFinishing()) return;

            if ("live".equals(tipo)) {
                player.stop();
                player.clearMediaItems();
                prepararMidia();
            } else {
                player.stop();
                player.prepare();
                player.play();
            }
        }, 5000);

        // Clears the guard even if no frame is ever rendered, so the freeze monitor can request
        // another reload after 15 s.
        handler.postDelayed(() -> {
            reconectandoAgora = false;
        }, 15000);
    }

    private void resetarPlayerTotalmente(String motivo) {
        // Discards the player and builds a new one on the main thread, first resetting every
        // freeze and startup field so the monitor treats it as a fresh start. If the rebuild
        // throws, the delayed reload path is used instead.
        if (isFinishing()) return;

        runOnUiThread(() -> {
            try {
                if (player != null) {
                    player.release();
                    player = null;
                }

                lastPosition = -1;
                freezeCounter = 0;
                retryCount = 0;
                reconectandoAgora = false;

                playbackIniciado = false;
                primeiroFrameRenderizado = false;
                inicioStartupMs = 0L;

                iniciarPlayer();

            } catch (Exception e) {
                reconectarPlayer("Falha ao resetar player");
            }
        });
    }

    private int retryCount = 0;

    /**
     * Extensions already tried for the current media, in order: prepararMidia clears the list and
     * tocarComExtensao appends to it. extensaoAtual holds the normalized extension of the item
     * loaded last.
     */
    private final ArrayList<String> extensoesTentadas = new ArrayList<>();
    private String extensaoAtual = null;

    /**
     * Ticks once per second on the shared handler and does nothing while playWhenReady is off.
     * Before playback has begun it only times the startup. Afterwards, in READY or BUFFERING, an
     * unchanged non-zero position raises freezeCounter. For example, if the position stays at
     * 42,000 ms for six ticks in a row, the last five each match the previous value, the counter
     * reaches 5 and a reload is requested.
     */
    private void iniciarMonitorDeCongelamento() {

        freezeMonitorRunnable = new Runnable() {
            @Override
            public void run() {

                if (player != null && player.getPlayWhenReady()) {

                    long currentPosition = player.getCurrentPosition();
                    int playbackState = player.getPlaybackState();

                    if (!playbackIniciado) {
                        // A full reset leaves the clock at 0, so the first tick after it starts
                        // the clock instead of timing out at once.
                        if (inicioStartupMs == 0L) {
                            inicioStartupMs = SystemClock.elapsedRealtime();
                        }

                        long tempoStartup = SystemClock.elapsedRealtime() - inicioStartupMs;

                        // Past 12 s this asks for a reload on every tick, but reconectarPlayer
                        // ignores the calls while its guard is set.
                        if (tempoStartup > STARTUP_GRACE_MS) {
                            reconectarPlayer("Timeout de inicialização");
                        }

                        // Reposts and returns here, so the freeze checks below are skipped and
                        // only one follow-up tick is queued.
                        handler.postDelayed(this, 1000);
                        return;
                    }

                    if (playbackState == Player.STATE_READY || playbackState == Player.STATE_BUFFERING) {

                        // Position 0 is never counted as frozen.
                        if (currentPosition == lastPosition && currentPosition != 0) {
                            freezeCounter++;
                        } else {
                            freezeCounter = 0;
                        }

                        lastPosition = currentPosition;

                        if (freezeCounter >= FREEZE_THRESHOLD) {
                            freezeCounter = 0;
                            reconectarPlayer("Congelamento detectado");
                        }
                    }
                }

                handler.postDelayed(this, 1000);
            }
        };

        handler.post(freezeMonitorRunnable);
    }

    private void startSalvamentoAutomatico() {
        // Every 10 s, while a non-live item is actually playing, stores its position and duration
        // with the item's metadata. Paused or buffering ticks save nothing; onPause saves
        // separately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player != null && player.isPlaying() && !"live".equals(tipo)) {
                    db.salvarProgresso(streamId, nome, capa, player.getCurrentPosition(), player.getDuration(), tipo, idSerie, nomeCategoria, dns, categoryId);
                }
                handler.postDelayed(this, 10000);
            }
        }, 10000);
    }

    // ===== Controles D-PAD =====
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Live: D-pad down always opens the controls and is consumed. With the controller fully
        // visible, back hides it instead of leaving, and navigation or select keys restart the 5 s
        // timer but still pass on, so focus moves and buttons click. VOD: back first closes a
        // visible controller; otherwise keys get default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();

            if ("live".equals(tipo)) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    mostrarControlesLive();
                    return true;
                }

                if (playerView != null && playerView.isControllerFullyVisible()) {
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
                        reagendarOcultacaoControlesLive();
                    }
                }
            } else {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (playerView != null && playerView.isControllerFullyVisible()) {
                        playerView.hideController();
                        atualizarVisibilidadeTitulo();
                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Saves progress only when the duration is known, then pauses. The remaining-time loop stops
     * until onStart or onResume restarts it.
     */
    @Override protected void onPause() {
        super.onPause();
        pararAtualizacaoTempoRestanteVOD();
        if (player != null) {
            if (!"live".equals(tipo) && player.getDuration() > 0) {
                db.salvarProgresso(streamId, nome, capa, player.getCurrentPosition(), player.getDuration(), tipo, idSerie, nomeCategoria, dns, categoryId);
            }
            player.pause();
        }
    }
    /**
     * The player is released here. onStart rebuilds it and starts the media again through
     * prepararMidia, which seeks VOD back to the position kept here in resumeTime.
     */
    @Override protected void onStop() {
        super.onStop();
        if (player != null) {
            // A resume seek still pending keeps its target; otherwise the current position is kept.
            if (!"live".equals(tipo) && (resumeAplicado || resumeTime <= 0)) resumeTime = (int) player.getCurrentPosition();
            player.release();
            player = null;
        }
    }
    /**
     * On first launch the player from onCreate is kept; after onStop has released it, a new one is
     * built and the media starts again from resumeTime.
     */
    @Override protected void onStart() { super.onStart(); if (player == null) iniciarPlayer(); if (!"live".equals(tipo)) iniciarAtualizacaoTempoRestanteVOD(); }
    @Override protected void onResume() {
        super.onResume();
        // Restarts the remaining-time loop that onPause stopped.
        if (!"live".equals(tipo)) iniciarAtualizacaoTempoRestanteVOD();
    }

    // ===== Diálogo de Autoplay =====
    private void mostrarAutoplay() {
        // Builds the next-episode message from Intent extras, falling back to an SxxEyy tag in the
        // current title. For example, the title "Show S02E09" with no season extra and no next
        // index gives season "2" and episode 10, shown as "Iniciando episódio: S02E10". When this
        // is the last episode and no next season exists, the activity closes without a dialog.
        if (isFinishing()) return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_autoplay, null);
        TextView mensagem = dialogView.findViewById(R.id.txt_autoplay_mensagem);
        TextView contador = dialogView.findViewById(R.id.txt_autoplay_contador);
        Button btnAgora = dialogView.findViewById(R.id.btn_autoplay_agora);

        boolean isUltimo = getIntent().getBooleanExtra("is_ultimo_temporada", false); boolean temProxTemp = getIntent().getBooleanExtra("tem_proxima_temporada", false);
        String tempAtual = getIntent().getStringExtra("temporada_atual");

        int nextIndex = getIntent().getIntExtra("proximo_episodio_index", -1);
        String nextTitle = getIntent().getStringExtra("proximo_episodio_titulo");

        String currentTitle = getIntent().getStringExtra("nome");
        try {
            Pattern p = Pattern.compile("(?i)S(\\d{1,2})E(\\d{1,3})");
            Matcher m = p.matcher(currentTitle != null ? currentTitle : "");
            if (m.find()) {
                int temporada = Integer.parseInt(m.group(1));
                int episodio = Integer.parseInt(m.group(2));
                if (tempAtual == null || tempAtual.trim().isEmpty()) {
                    tempAtual = String.valueOf(temporada);
                }
                // A missing or non-increasing index is replaced with the episode after the one in
                // the title.
                if (nextIndex == -1 || nextIndex <= episodio) {
                    nextIndex = episodio + 1;
                }
            }
        } catch (Exception e) {}

        // A next title equal to the current one, ignoring case and surrounding spaces, is dropped
        // from the message.
        if (nextTitle != null && currentTitle != null && nextTitle.trim().equalsIgnoreCase(currentTitle.trim())) {
            nextTitle = null;
        }

        if (isUltimo && !temProxTemp) { finish(); return; }

        String mensagemTexto;
        // For the last episode with a next season, the number shown is the current season plus
        // one, so "3" gives "Iniciando temporada: 4". A season that does not parse keeps the
        // generic text.
        if (isUltimo) {
            mensagemTexto = "Iniciando próxima temporada...";
            try { mensagemTexto = "Iniciando temporada: " + (Integer.parseInt(tempAtual) + 1); } catch (Exception e) {}
        } else if (nextIndex != -1 && tempAtual != null && !tempAtual.trim().isEmpty()) {
            // Single-digit season and episode numbers get a leading zero; longer ones are kept as
            // they are.
            String tempFormatada = (tempAtual != null && tempAtual.length() == 1) ? "0" + tempAtual : tempAtual;
            String epFormatado = nextIndex < 10 ? "0" + nextIndex : String.valueOf(nextIndex);

            if (nextTitle != null && !nextTitle.trim().isEmpty()) {
                mensagemTexto = "Iniciando episódio: S" + tempFormatada + "E" + epFormatado + " - " + nextTitle;
            } else {
                mensagemTexto = "Iniciando episódio: S" + tempFormatada + "E" + epFormatado;
            }
        } else {
            mensagemTexto = "Iniciando próximo episódio...";
        }
        mensagem.setText(mensagemTexto);

        // Cancelling with back or an outside touch closes the player without opening the next
        // episode.
        autoplayDialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(true).setOnCancelListener(dialog -> finish()).create();
        if (autoplayDialog.getWindow() != null) autoplayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        autoplayDialog.show();

        if (autoplayDialog.getWindow() != null) {
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            // The dialog takes half the screen width when that is at least 800 px, otherwise it
            // wraps its content: 1920 px gives 960, while 1280 px gives 640 and so wraps.
            int width = (int)(widthPixels * 0.5); if (width < 800) width = ViewGroup.LayoutParams.WRAP_CONTENT;
            autoplayDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Shows 5, then 4, 3, 2 and 1 at one-second steps. The tick that reaches 0 opens the next
        // episode about 5 s after the dialog appears, and the button does the same at once.
        countdownValue = 5;
        contador.setText(String.valueOf(countdownValue));
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                countdownValue--;
                if (countdownValue > 0) {
                    contador.setText(String.valueOf(countdownValue));
                    handler.postDelayed(this, 1000);
                } else iniciarProximo();
            }
        };
        handler.postDelayed(countdownRunnable, 1000);
        btnAgora.setOnClickListener(v -> iniciarProximo());
    }

    /**
     * Stops the countdown and closes the dialog so neither path runs again. It then opens the
     * series screen with the credentials, the series id, the current episode id and autoplay_next.
     * CLEAR_TOP clears any activities above an existing instance of that screen.
     */
    private void iniciarProximo() {
        handler.removeCallbacks(countdownRunnable);

        if (autoplayDialog != null && autoplayDialog.isShowing()) {
            autoplayDialog.dismiss();
        }

        Intent intent = new Intent(PlayerActivity.this, InfoSeriesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("dns", dns);
        intent.putExtra("user", user);
        intent.putExtra("pass", pass);
        intent.putExtra("series_id", idSerie);
        intent.putExtra("series_nome", nomeCategoria);
        intent.putExtra("series_cover", capa);

        intent.putExtra("autoplay_next", true);

        intent.putExtra("target_series_id", idSerie);
        intent.putExtra("current_episode_id", streamId);

        startActivity(intent);
        finish();
        // Zero animations make the switch immediate.
        overridePendingTransition(0, 0);
    }

    /**
     * Stops every loop: both shared handlers are cleared by passing null, the remaining-time loop
     * is stopped separately, and the player is released unless onStop already did it.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        pararAtualizacaoTempoRestanteVOD();
        if (freezeMonitorRunnable != null) {
            handler.removeCallbacks(freezeMonitorRunnable);
        }
        handler.removeCallbacksAndMessages(null);
        liveControlsHandler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
    }

    // VARIÁVEIS DE UI
    private View layoutErro;
    private TextView txtMensagemErro;
}
