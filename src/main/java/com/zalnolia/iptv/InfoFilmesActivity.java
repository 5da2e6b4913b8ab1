/*
 * Shows a movie's detail screen from intent extras, then fetches more metadata in the background
 * from the server's get_vod_info action and fills in the synopsis, year, rating and genre on the
 * UI thread. The play button reads the stored resume position from DatabaseHelper and either asks
 * whether to resume or starts at zero. Before playing, a container extension must be known; if it
 * is not, it is fetched again first. Playback then opens PlayerActivity or hands the built URL to
 * an external app, as the "SmartView" preferences choose. streamExt is shared state: the metadata
 * response, the extension lookup and the URL builder all read or overwrite it.
 */
package com.zalnolia.iptv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import static com.zalnolia.iptv.QueryEncoding.encode;

public class InfoFilmesActivity extends AppCompatActivity {
    /**
     * Filled once in onCreate from the intent; streamExt starts as the extra and is replaced by
     * the trimmed container extension from any successful info response, so a later play uses the
     * server's value.
     */
    private String dns, user, pass, streamId, nomeFilme, capaFilme, categoryId, streamExt;
    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning before inflating the layout means nothing below runs when the guard finishes
        // the activity.
        if (AccessGuard.finishIfBlocked(this)) return;
        setContentView(R.layout.activity_info_filmes);

        db = new DatabaseHelper(this);

        dns = getIntent().getStringExtra("dns");
        user = getIntent().getStringExtra("user");
        pass = getIntent().getStringExtra("pass");
        streamId = getIntent().getStringExtra("stream_id");
        nomeFilme = getIntent().getStringExtra("nome");
        capaFilme = getIntent().getStringExtra("capa");
        categoryId = getIntent().getStringExtra("category_id");
        streamExt = getIntent().getStringExtra("stream_ext");

        TextView txtTitulo = findViewById(R.id.txtTituloFilmeInfo);
        TextView txtSinopse = findViewById(R.id.txtSinopseFilme);
        TextView txtSinopseExpandHint = findViewById(R.id.txtSinopseFilmeExpandHint);
        ImageView imgCapa = findViewById(R.id.imgCapaFilmeInfo);
        View btnPlay = findViewById(R.id.btnPlayFilmeContainer);
        View btnContinuar = findViewById(R.id.btnContinuarFilme);

        // Tapping toggles only when both the synopsis and its hint exist; which branch the first
        // tap takes depends on the synopsis view's initial tag.
        if (txtSinopse != null && txtSinopseExpandHint != null) {
            txtSinopse.setOnClickListener(v -> {
                toggleSinopseExpansion(txtSinopse, txtSinopseExpandHint);
            });
        }

        if (btnPlay != null) {
            // Posting the focus request defers it until after the view is laid out, when it can
            // actually take focus.
            btnPlay.post(() -> btnPlay.requestFocus());
        }

        txtTitulo.setText(nomeFilme);
        Glide.with(this)
                .load(capaFilme)
                .placeholder(R.drawable.placeholder_capa)
                .error(R.drawable.placeholder_capa)
                .fitCenter()
                .into(imgCapa);

        // This button is hidden and never shown again here; resuming goes through the play
        // button's dialog instead.
        btnContinuar.setVisibility(View.GONE);
        btnPlay.setOnClickListener(v -> {
            // The saved position is treated as milliseconds: anything above 10000 (ten seconds)
            // asks before playing, e.g. 9000 starts at 0 while 125000 opens the dialog.
            int tempoSalvo = db.buscarTempo(streamId, dns);
            if (tempoSalvo > 10000) {
                mostrarDialogRetomar(tempoSalvo);
            } else
                iniciarPlayer(0);
        });

        View btnFavoritoFilme = findViewById(R.id.btnFavoritoFilme);
        ImageView imgFavoritoIconFilme = findViewById(R.id.imgFavoritoIconFilme);
        // A one-element array lets the lambdas below update the flag, since Java lambdas may only
        // capture effectively final locals.
        final boolean[] isFavFilme = {db.isFavorito(streamId, dns)};
        atualizarIconeFavoritoFilme(imgFavoritoIconFilme, isFavFilme[0],
                btnFavoritoFilme != null && btnFavoritoFilme.hasFocus());
        if (btnFavoritoFilme != null) {
            // Focus changes only retint the icon; the filled or empty star still follows the
            // current favourite flag.
            btnFavoritoFilme.setOnFocusChangeListener((v, hasFocus) ->
                atualizarIconeFavoritoFilme(imgFavoritoIconFilme, isFavFilme[0], hasFocus));
        }
        if (btnFavoritoFilme != null) {
            btnFavoritoFilme.setOnClickListener(v -> {
                // Bloquear favoritar conteúdo adulto
                if (AdultContentHelper.isAdultCategory(categoryId)) {
                    Toast.makeText(this, "Não é permitido favoritar conteúdo adulto", Toast.LENGTH_SHORT).show();
                    return;
                }
                Canal novoFavoritoFilme = new Canal("filme", nomeFilme, capaFilme, streamId);
                db.alternarFavorito(novoFavoritoFilme, "filme", dns);
                // The flag is read back from the database instead of being flipped locally, so the
                // icon and toast show the stored state.
                isFavFilme[0] = db.isFavorito(streamId, dns);
                atualizarIconeFavoritoFilme(imgFavoritoIconFilme, isFavFilme[0], btnFavoritoFilme != null && btnFavoritoFilme.hasFocus());
                Toast.makeText(this, isFavFilme[0] ? "Adicionado aos favoritos" : "Removido dos favoritos", Toast.LENGTH_SHORT).show();
            });
        }

        // Same info query as buscarExtensaoFilmeEIniciar; only the credentials go through
        // QueryEncoding.encode.
        String infoUrl = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass) + "&action=get_vod_info&vod_id=" + streamId;

        // Client with 15-second connect and read timeouts and a resolver that prefers IPv4
        // addresses.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname)
                            throws UnknownHostException {
                        if (hostname == null) {
                            throw new UnknownHostException("hostname == null");
                        }
                        // The system resolver's result is filtered to IPv4; if that leaves
                        // nothing, the full list is returned, e.g. one IPv6 and two IPv4 addresses
                        // give the two IPv4 ones, while an IPv6-only host keeps its IPv6 address.
                        List<InetAddress> addresses =
                                Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> ipv4Only = new ArrayList<>();
                        for (InetAddress address : addresses) {
                            if (address instanceof Inet4Address) {
                                ipv4Only.add(address);
                            }
                        }
                        return ipv4Only.isEmpty() ? addresses : ipv4Only;
                    }
                })
                .build();

        Request request = new Request.Builder().url(infoUrl).build();
        // Callbacks run on OkHttp's background thread; a failed call leaves the screen with only
        // the intent data.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {}

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // A missing "info" object throws here, and the outer catch skips every
                        // update, including streamExt.
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject info = json.getJSONObject("info");

                        // These fallbacks apply only when the key is missing from "info". A
                        // missing year or rating shows nothing rather than a made-up value.
                        String plot = info.optString("plot", "Sem sinopse disponível.");
                        // optString returns these defaults only for absent keys; a key present
                        // with an empty value is shown as empty.
                        String year = info.optString("releasedate", "");
                        String rating = info.optString("rating", "");
                        String genre = info.optString("genre", "Filme");
                        JSONObject movieData = json.optJSONObject("movie_data");
                        // The extension comes from movie_data.container_extension, else from a
                        // top-level container_extension; only a non-blank value replaces
                        // streamExt.
                        String containerExt = movieData != null
                            ? movieData.optString("container_extension", "") : "";
                        if (containerExt == null || containerExt.trim().isEmpty()) {
                            containerExt = json.optString("container_extension", "");
                        }
                        if (containerExt != null && !containerExt.trim().isEmpty()) {
                            streamExt = containerExt.trim();
                        }

                        // Views may only be changed on the main thread, so all display updates are
                        // posted there.
                        runOnUiThread(() -> {
                            if (txtSinopse != null) txtSinopse.setText(plot);

                            TextView txtAno = findViewById(R.id.txtAnoFilme);
                            if (txtAno != null) txtAno.setText(year);

                            TextView txtRating = findViewById(R.id.txtNotaImdbFilme);
                            if (txtRating != null) {
                                // For example, rating "7.4" is shown as "7.4/10"; an empty rating
                                // clears the text.
                                txtRating.setText(rating.isEmpty() ? "" : rating + "/10");
                            }

                            TextView txtCategoria = findViewById(R.id.txtGeneroFilme);
                            if (txtCategoria != null) {
                                txtCategoria.setText(genre);
                            }

                            try {
                                // The ten-point rating is halved for the bar, e.g. "7.4" gives
                                // 3.7; an empty or non-numeric rating throws and leaves the bar as
                                // it was.
                                float notaFloat = Float.parseFloat(rating);
                                RatingBar ratingBar = findViewById(R.id.ratingFilme);
                                if (ratingBar != null) {
                                    ratingBar.setRating(notaFloat / 2.0f);
                                }
                            } catch (Exception e) {}
                        });
                    } catch (Exception e) {}
                } else {
                    // A successful body is consumed by string(), which closes it; only the
                    // unsuccessful branch needs an explicit close.
                    response.close();
                }
            }
        });
    }

    /**
     * A favourite shows the filled star, white while the button is focused and the fixed tint
     * otherwise; a non-favourite shows the empty star in white. A null icon is ignored.
     */
    private void atualizarIconeFavoritoFilme(ImageView icon, boolean isFav, boolean focused) {
        if (icon == null) return;
        if (isFav) {
            icon.setImageResource(android.R.drawable.btn_star_big_on);
            icon.setColorFilter(focused ? Color.WHITE : Color.parseColor("#FFBB00"));
        } else {
            icon.setImageResource(android.R.drawable.btn_star_big_off);
            icon.setColorFilter(Color.WHITE);
        }
    }

    /**
     * tempo is in milliseconds and the message shows whole minutes rounded down, e.g. 125000 gives
     * "2 minutos"; positive resumes at tempo, negative restarts at 0.
     */
    private void mostrarDialogRetomar(int tempo) {
        // Usar dialog customizado com foco automático no botão "RETOMAR"
        DialogHelper.showConfirmDialogWithFocus(this, 
            "Continuar Assistindo",
            "Você parou este filme aos " + TimeUnit.MILLISECONDS.toMinutes(tempo) + " minutos.\n\nDeseja retomar de onde parou?",
            "RETOMAR",
            "DO INÍCIO",
            true, // Foco automático no botão POSITIVO
            new DialogHelper.DialogCallback() {
                @Override
                public void onPositive() {
                    iniciarPlayer(tempo);
                }
                
                @Override
                public void onNegative() {
                    iniciarPlayer(0);
                }
            });
    }

    private void iniciarPlayer(int tempo) {
        // A null or blank streamExt sends playback through the extension lookup, which always ends
        // in iniciarPlayerDireto, whatever its outcome.
        if (normalizarExtensao(streamExt) == null) {
            buscarExtensaoFilmeEIniciar(tempo);
            return;
        }
        iniciarPlayerDireto(tempo);
    }

    private void iniciarPlayerDireto(int tempo) {
        // A trailing slash is dropped so the path joins cleanly: a base ending in "/" yields base
        // + "/movie/user/pass/123.mkv".
        String base = dns;
        if (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }

        String ext = resolverExtensaoInicialFilme();
        String urlFinalFilme = base + "/movie/" + user + "/" + pass + "/" + streamId + ext;

        SharedPreferences prefs = getSharedPreferences("SmartView", MODE_PRIVATE);
        // Any value other than "exo", the default, hands the URL to an external app; only the
        // built-in player receives the resume time and metadata extras.
        String pref = prefs.getString("player_tipo", "exo");

        if (!pref.equals("exo")) {
            abrirPlayerExterno(urlFinalFilme, pref);
            return;
        }

        Intent intent = new Intent(InfoFilmesActivity.this, PlayerActivity.class);
        intent.putExtra("dns", dns);
        intent.putExtra("user", user);
        intent.putExtra("pass", pass);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("tipo", "filme");
        // PlayerActivity gets the separate pieces rather than the built URL, and streamExt as
        // stored, without the dot or the preference fallback that resolverExtensaoInicialFilme
        // adds.
        intent.putExtra("stream_ext", streamExt);
        intent.putExtra("nome", nomeFilme);
        intent.putExtra("capa", capaFilme);
        intent.putExtra("nome_categoria", "VOD");
        intent.putExtra("category_id", categoryId);
        intent.putExtra("resume_time", tempo);
        startActivity(intent);
    }

    /**
     * Repeats the info query with 10-second timeouts and the same IPv4-preferring resolver, only
     * to learn the container extension before playing.
     */
    private void buscarExtensaoFilmeEIniciar(int tempo) {
        String infoUrl = dns + "/player_api.php?username=" + encode(user) + "&password=" + encode(pass)
                + "&action=get_vod_info&vod_id=" + streamId;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname)
                            throws UnknownHostException {
                        if (hostname == null) {
                            throw new UnknownHostException("hostname == null");
                        }
                        List<InetAddress> addresses =
                                Dns.SYSTEM.lookup(hostname);
                        List<InetAddress> ipv4Only = new ArrayList<>();
                        for (InetAddress address : addresses) {
                            if (address instanceof Inet4Address) {
                                ipv4Only.add(address);
                            }
                        }
                        return ipv4Only.isEmpty() ? addresses : ipv4Only;
                    }
                })
                .build();

        client.newCall(new Request.Builder().url(infoUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Even a network failure still starts the player, which then falls back to the
                // preferred stream format.
                runOnUiThread(() -> iniciarPlayerDireto(tempo));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try {
                    // A missing body or an unsuccessful status skips parsing, and parse errors are
                    // swallowed; the player starts in every case.
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        JSONObject movieData = json.optJSONObject("movie_data");
                        String ext = movieData != null
                                ? movieData.optString("container_extension", "") : "";
                        if (ext == null || ext.trim().isEmpty()) {
                            ext = json.optString("container_extension", "");
                        }
                        if (ext != null && !ext.trim().isEmpty()) {
                            streamExt = ext.trim();
                        }
                    }
                } catch (Exception ignored) {
                }
                // Closing after the try covers every path, whether or not the body was read.
                response.close();
                runOnUiThread(() -> iniciarPlayerDireto(tempo));
            }
        });
    }

    private String resolverExtensaoInicialFilme() {
        String ext = normalizarExtensao(streamExt);
        if (ext != null) {
            return ext;
        }
        SharedPreferences prefs = getSharedPreferences("SmartView", MODE_PRIVATE);
        // Used only when streamExt is unusable: the preference "m3u8" gives ".m3u8", while any
        // other value or no value gives ".ts".
        return "m3u8".equals(prefs.getString("formato_stream", "ts")) ? ".m3u8" : ".ts";
    }

    private String normalizarExtensao(String value) {
        if (value == null) return null;
        // Trims, lower-cases and adds a dot, e.g. " MKV " gives ".mkv" and ".mp4" stays the same;
        // null, empty or whitespace gives null, meaning unknown.
        String ext = value.trim().toLowerCase();
        if (ext.isEmpty()) return null;
        return ext.startsWith(".") ? ext : "." + ext;
    }

    private void abrirPlayerExterno(String url, String player) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), "video/*");

            if (player.equals("vlc")) intent.setPackage("org.videolan.vlc");
            else if (player.equals("mx")) intent.setPackage("com.mxtech.videoplayer.ad");

            startActivity(intent);

            // Saved only after a successful launch, with position and duration passed as 0.
            db.salvarProgresso(streamId, nomeFilme, capaFilme, 0L, 0L, "filme", null, "VOD", dns, categoryId);
        } catch (Exception e) {
            Toast.makeText(this, "Player nao instalado!", Toast.LENGTH_SHORT).show();
        }
    }

    // Método para expandir/minimizar a sinopse
    private void toggleSinopseExpansion(TextView txtSinopse, TextView txtHint) {
        // The state lives in the view's tag; any tag other than "collapsed", including none,
        // collapses the text to four lines with an ellipsis. The hint stays visible in both
        // states, with opposite text.
        if ("collapsed".equals(txtSinopse.getTag())) {
            // Expandir sinopse
            txtSinopse.setMaxLines(Integer.MAX_VALUE);
            txtSinopse.setEllipsize(null);
            txtSinopse.setTag("expanded");
            txtHint.setText("Clique para recolher");
            txtHint.setVisibility(View.VISIBLE);
        } else {
            // Minimizar sinopse
            txtSinopse.setMaxLines(4);
            txtSinopse.setEllipsize(TextUtils.TruncateAt.END);
            txtSinopse.setTag("collapsed");
            txtHint.setText("Clique para expandir");
            txtHint.setVisibility(View.VISIBLE);
        }
    }
}
