/*
 * Wires an activity's cast button and Cast session listener to that activity's StreamProvider, and
 * loads the provider's URL onto the receiver when a session starts, resumes, or is already
 * connected during setup. State is shared across activities through two static weak maps keyed by
 * activity and one static string holding the last loaded URL. That string suppresses a second load
 * of the same URL until a session ends or forceLoadCurrentMedia clears it. setup must run first,
 * because loadCurrentMedia reads the provider from the map and does nothing without one. The
 * transport methods act on the current session's remote client only when it is connected, and
 * swallow framework exceptions.
 */
package com.zalnolia.iptv;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helper central do Google Cast para o app mobile.
 *
 * A activity anfitriã fornece a URL/título do conteúdo através de
 * {@link StreamProvider} e este helper trata de registar o botão da MediaRouter,
 * escutar a sessão Cast e carregar o conteúdo no recetor.
 */
public final class CastMobileHelper {

    /** Conteúdo que pode ser transmitido para a TV. */
    public interface StreamProvider {
        /** URL do conteúdo a transmitir; null/vazio mostra um aviso em vez de transmitir. */
        String getCastUrl();

        /** Título a mostrar no recetor. */
        String getCastTitle();

        /** URL de imagem opcional. Não é usada. */
        String getCastImage();

        /** true = stream ao vivo (sem seek), false = vídeo sob demanda (filme/série). */
        boolean isLiveCast();

        /** Posição actual da reprodução local para continuar na TV. */
        long getCastPositionMs();

        /** Chamado quando o conteúdo começa a ser transmitido para a TV. */
        void onCastingStarted();

        /** Chamado quando a transmissão termina e a reprodução pode voltar ao aparelho. */
        void onCastingEnded();
    }

    /**
     * Weak keys let a destroyed activity's listener and provider be collected even without a
     * release call. LISTENERS keeps the single listener per activity so that release can detach it
     * later.
     */
    private static final Map<Activity, SessionManagerListener<CastSession>> LISTENERS = new WeakHashMap<>();
    private static final Map<Activity, StreamProvider> PROVIDERS = new WeakHashMap<>();

    // Evita recarregar a mesma URL quando a sessão é retomada.
    private static String lastLoadedCastUrl = "";

    private CastMobileHelper() {}

    /** Configura o botão da MediaRouter e escuta a sessão Cast da activity. */
    public static void setup(final Activity activity, final View root, final StreamProvider provider) {
        // Any null argument makes setup a no-op, and whatever provider the activity registered
        // earlier stays in place.
        if (activity == null || root == null || provider == null) return;
        // Calling setup again for the same activity replaces its provider, and the listener
        // callbacks below read the map, so they always see the latest one.
        PROVIDERS.put(activity, provider);

        try {
            // The button is set up and shown only when the view is a MediaRouteButton. Its
            // failures are swallowed here so the session listener below is still registered.
            final View castButton = root.findViewById(R.id.btn_cast_mobile);
            if (castButton instanceof MediaRouteButton) {
                CastButtonFactory.setUpMediaRouteButton(activity, (MediaRouteButton) castButton);
                castButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {}

        try {
            CastContext castContext = CastContext.getSharedInstance(activity);
            // Detaching any previous listener first keeps a repeated setup from leaving two
            // listeners, which would deliver every session event, including onCastingEnded, twice.
            release(activity);

            SessionManagerListener<CastSession> listener = new SessionManagerListener<CastSession>() {
                @Override public void onSessionStarted(CastSession session, String sessionId) {
                    // Both start and resume go through loadCurrentMedia. On a resume with the same
                    // URL, the lastLoadedCastUrl check there skips the load.
                    loadCurrentMedia(activity);
                }
                @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
                    loadCurrentMedia(activity);
                }
                @Override public void onSessionEnded(CastSession session, int error) {
                    // A new session starts with an idle receiver, so it must load even the same URL.
                    lastLoadedCastUrl = "";
                    // Reads the provider from the map instead of the captured argument, so a
                    // provider swapped in by a later setup gets the end notice.
                    StreamProvider latest = PROVIDERS.get(activity);
                    if (latest != null) latest.onCastingEnded();
                }
                // The remaining session events need no action.
                @Override public void onSessionStarting(CastSession session) {}
                @Override public void onSessionStartFailed(CastSession session, int error) {}
                @Override public void onSessionEnding(CastSession session) {}
                @Override public void onSessionResuming(CastSession session, String sessionId) {}
                @Override public void onSessionResumeFailed(CastSession session, int error) {}
                @Override public void onSessionSuspended(CastSession session, int reason) {}
            };

            LISTENERS.put(activity, listener);
            castContext.getSessionManager().addSessionManagerListener(listener, CastSession.class);

            // A session that is already connected will send no start event to this new listener,
            // so its content is loaded right away.
            CastSession existing = castContext.getSessionManager().getCurrentCastSession();
            if (existing != null && existing.isConnected()) {
                loadCurrentMedia(activity);
            }
        } catch (Exception ignored) {}
    }

    /** Para o proxy local e desliga a sessão corrente sem remover o botão. */
    public static void stopCasting(Activity activity) {
        if (activity == null) return;
        // The proxy stop and the session end are in separate try blocks, so a failure stopping the
        // proxy still ends the session. Passing true also stops the receiver's playback.
        try { LocalCastProxyServer.get(activity).stop(); } catch (Exception ignored) {}
        try {
            CastContext castContext = CastContext.getSharedInstance(activity);
            castContext.getSessionManager().endCurrentSession(true);
        } catch (Exception ignored) {}
    }

    /**
     * Detaches only the listener. The provider stays in PROVIDERS, so loadCurrentMedia still works
     * for this activity after release.
     */
    public static void release(Activity activity) {
        if (activity == null) return;
        try {
            SessionManagerListener<CastSession> listener = LISTENERS.remove(activity);
            if (listener != null) {
                CastContext.getSharedInstance(activity)
                        .getSessionManager()
                        .removeSessionManagerListener(listener, CastSession.class);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Connected means a current session that reports isConnected. Any exception from the Cast
     * framework yields false.
     */
    public static boolean isCasting(Activity activity) {
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            return session != null && session.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Only the PLAYING state counts. Paused, buffering, idle or a missing status all return false.
     */
    public static boolean isCastPlaying(Activity activity) {
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session == null || !session.isConnected() || session.getRemoteMediaClient() == null) return false;
            MediaStatus status = session.getRemoteMediaClient().getMediaStatus();
            return status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void play(Activity activity) {
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().play();
            }
        } catch (Exception ignored) {}
    }

    public static void pause(Activity activity) {
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().pause();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Toggles on the receiver's state. Any state other than PLAYING, including a null status or
     * buffering, sends play.
     */
    public static void playPause(Activity activity) {
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                MediaStatus status = session.getRemoteMediaClient().getMediaStatus();
                if (status != null && status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                    session.getRemoteMediaClient().pause();
                } else {
                    session.getRemoteMediaClient().play();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * The position is sent unchanged, with no clamping to the media length.
     */
    public static void seekTo(Activity activity, long positionMs) {
        if (activity == null) return;
        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                session.getRemoteMediaClient().seek(positionMs);
            }
        } catch (Exception ignored) {}
    }

    /** Força o reenvio da mídia atual, mesmo que a URL seja a última carregada. */
    public static void forceLoadCurrentMedia(final Activity activity) {
        if (activity == null) return;
        try {
            // Cleared before the load is scheduled, so the delayed loadCurrentMedia passes its
            // duplicate-URL check even for the same URL.
            lastLoadedCastUrl = "";
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            if (session != null && session.isConnected() && session.getRemoteMediaClient() != null) {
                try {
                    session.getRemoteMediaClient().stop();
                } catch (Exception ignored) {}
            }
            // The reload runs 450 ms later on the main thread, after the stop request is sent. If
            // reaching the session throws, the catch loads at once instead, with the URL already
            // cleared.
            new Handler(Looper.getMainLooper()).postDelayed(() -> loadCurrentMedia(activity), 450L);
        } catch (Exception ignored) {
            loadCurrentMedia(activity);
        }
    }

    /**
     * Carrega o conteúdo atual na TV. Chamado automaticamente quando a sessão
     * Cast inicia ou é retomada.
     */
    public static void loadCurrentMedia(Activity activity) {
        if (activity == null) return;
        StreamProvider provider = PROVIDERS.get(activity);
        if (provider == null) return;

        String url = provider.getCastUrl();
        // A blank URL shows the warning before the session is checked, so the toast appears even
        // when nothing is connected.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(activity, "Nenhuma reprodução disponível para transmitir", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            CastSession session = CastContext.getSharedInstance(activity)
                    .getSessionManager()
                    .getCurrentCastSession();
            // With no connected session or no remote client, it returns silently without a toast.
            if (session == null || !session.isConnected() || session.getRemoteMediaClient() == null) return;

            // Live content gets TV_SHOW metadata and STREAM_TYPE_LIVE. On-demand content gets
            // MOVIE and STREAM_TYPE_BUFFERED.
            int type = provider.isLiveCast() ? MediaMetadata.MEDIA_TYPE_TV_SHOW : MediaMetadata.MEDIA_TYPE_MOVIE;
            MediaMetadata metadata = new MediaMetadata(type);
            String title = provider.getCastTitle();
            // A null or blank title falls back to the fixed app name.
            metadata.putString(MediaMetadata.KEY_TITLE, title != null && !title.trim().isEmpty() ? title : "FacilPlay");

            String contentType = guessContentType(url);
            MediaInfo mediaInfo = new MediaInfo.Builder(url)
                    .setStreamType(provider.isLiveCast() ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setContentType(contentType)
                    .setMetadata(metadata)
                    .build();

            // Live streams always start at 0. On-demand content resumes at the local position,
            // clamped at zero: -200 becomes 0, and 95000 starts at 95 s.
            MediaLoadRequestData request = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .setCurrentTime(provider.isLiveCast() ? 0L : Math.max(0L, provider.getCastPositionMs()))
                    .build();

            // The request is built before the duplicate check, so a skipped load still queries the
            // provider for its title, type and position.
            RemoteMediaClient remoteClient = session.getRemoteMediaClient();
            try {
                // A repeated URL returns here silently, with no toast and no new load, so resuming
                // a session on the same content does not restart it; forceLoadCurrentMedia and an
                // ended session clear lastLoadedCastUrl to bypass this.
                if (url.equals(lastLoadedCastUrl)) {
                    return;
                }
            } catch (Exception ignored) {}

            final RemoteMediaClient finalRemoteClient = remoteClient;
            // Registered before load so the first update from this load is not missed. Each
            // callback fires onCastingStarted and then unregisters itself, which ties the notice
            // to this load rather than to every later status change.
            remoteClient.registerCallback(new RemoteMediaClient.Callback() {
                @Override
                public void onStatusUpdated() {
                    try {
                        provider.onCastingStarted();
                    } catch (Exception ignored) {}
                    try {
                        finalRemoteClient.unregisterCallback(this);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onMetadataUpdated() {
                    try {
                        provider.onCastingStarted();
                    } catch (Exception ignored) {}
                    try {
                        finalRemoteClient.unregisterCallback(this);
                    } catch (Exception ignored) {}
                }
            });
            // Recorded just before load is sent. A later session start or resume with this URL is
            // skipped until the session ends or a forced load clears it.
            lastLoadedCastUrl = url;
            remoteClient.load(request);
            Toast.makeText(activity, "Transmitindo para a TV", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(activity, "Não foi possível iniciar a transmissão", Toast.LENGTH_SHORT).show();
        }
    }

    private static String guessContentType(String url) {
        String path = Uri.parse(url).getPath();
        String value = path != null ? path : url;
        // Lowercasing lets ".M3U8" or ".MP4" match as well.
        value = value.toLowerCase(Locale.US);
        if (value.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
        if (value.endsWith(".mp4")) return "video/mp4";
        if (value.endsWith(".mkv")) return "video/x-matroska";
        if (value.endsWith(".ts")) return "video/mp2t";
        // Unknown or missing extensions default to MP4.
        return "video/mp4";
    }
}
