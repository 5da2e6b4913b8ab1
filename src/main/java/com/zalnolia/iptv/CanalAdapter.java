/*
 * Binds a list of Canal items to a RecyclerView, with a list row for live items and a grid card
 * for everything else. Each bind sets the name and loads the logo through Glide, then sets the
 * favourite, playing, progress and badge markers. Favourite and progress are read from
 * DatabaseHelper once per stream-and-dns key and then kept in size-bounded LRU maps.
 * setFavoritoCache and invalidateItemCaches seed or drop cached entries, setCurrentPlayingStreamId
 * moves the playing marker, and the owner must trigger a rebind for any of these to show. Clicks,
 * long clicks and focus gains are reported to the listeners the owner supplies.
 */
package com.zalnolia.iptv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CanalAdapter extends RecyclerView.Adapter<CanalAdapter.ViewHolder> {

    public interface OnCanalClickListener {
        void onCanalClick(Canal canal);
    }

    public interface OnCanalLongClickListener {
        void onCanalLongClick(Canal canal);
    }

    public interface OnCanalFocusListener {
        void onCanalFocus(Canal canal);
    }

    private List<Canal> lista;
    /**
     * Called without a null check on every click, so one must be supplied.
     */
    private OnCanalClickListener clickListener;
    private OnCanalLongClickListener longClickListener;
    private OnCanalFocusListener focusListener;
    private String dns;
    private DatabaseHelper db;
    /**
     * Compared with each item's stream ID at bind time; a change only shows on rows bound
     * afterwards.
     */
    private String currentPlayingStreamId = "";

    // Cache LRU para evitar consultas repetidas no SQLite durante scroll rápido.
    private final Map<String, Boolean> favoritoCache = new LruMap<>(1200);
    private final Map<String, Integer> progressoCache = new LruMap<>(1200);
    private final Map<String, String> ultimoEpCache = new LruMap<>(800);

    // RequestOptions compartilhado (evita recriação por bind)
    private final RequestOptions glideOptions = new RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .format(DecodeFormat.PREFER_RGB_565)
            .dontAnimate();

    /**
     * Access-ordered LinkedHashMap (third constructor argument true): each get moves an entry to
     * the end, and removeEldestEntry drops the least recently used entry once size passes max. max
     * is at least 64, so LruMap(10) still holds 64 entries.
     */
    private static class LruMap<K, V> extends LinkedHashMap<K, V> {
        private final int max;
        LruMap(int max) {
            super(16, 0.75f, true);
            this.max = Math.max(64, max);
        }
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > max;
        }
    }

    public CanalAdapter(List<Canal> lista, OnCanalClickListener clickListener,
                        OnCanalLongClickListener longClickListener, String dns) {
        this.lista = lista;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.dns = dns;
        // IDs come from getItemId below, so RecyclerView can keep item views and animations tied
        // to the same stream across data changes.
        setHasStableIds(true);
    }

    public void setOnCanalFocusListener(OnCanalFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Permite injetar o estado de favorito do item no cache,
     * evitando consulta ao SQLite dentro do onBindViewHolder.
     */
    public void setFavoritoCache(String streamId, String dns, boolean isFavorito) {
        // The key must match onBindViewHolder: stream ID, a pipe, then dns, with null parts as
        // empty strings; stream "42" on dns "x" gives "42|x".
        String key = (streamId == null ? "" : streamId) + "|" + (dns == null ? "" : dns);
        favoritoCache.put(key, isFavorito);
    }

    /**
     * Limpa caches internos (favorito, progresso, último episódio) de um item específico.
     */
    public void invalidateItemCaches(String streamId, String dns) {
        // After this, the next bind of the item queries the database again; notifying the adapter
        // is left to the caller.
        String key = (streamId == null ? "" : streamId) + "|" + (dns == null ? "" : dns);
        favoritoCache.remove(key);
        progressoCache.remove(key);
        ultimoEpCache.remove(key);
    }

    public void setCurrentPlayingStreamId(String streamId) {
        currentPlayingStreamId = streamId == null ? "" : streamId;
    }

    @Override
    public int getItemViewType(int position) {
        Canal c = lista.get(position);
        // View type 0 is the live list row and 1 the grid card; ViewHolder uses the same numbers
        // to pick which view IDs to look up.
        return c.getTipo().equals("live") ? 0 : 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The helper is kept in a field that onBindViewHolder relies on, so a bind needs a create
        // to have run first in this adapter.
        db = new DatabaseHelper(parent.getContext());
        int layout = (viewType == 0) ? R.layout.item_canal_lista : R.layout.item_canal_grid;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Canal canal = lista.get(position);
        // Same key format as setFavoritoCache and invalidateItemCaches.
        final String cacheKey = (canal.getStreamId() == null ? "" : canal.getStreamId()) + "|" + (dns == null ? "" : dns);

        holder.txtNome.setText(canal.getNome());

        // Carrega logo trocando https por http.
        String logoUrl = canal.getLogo();
        if (logoUrl != null && logoUrl.startsWith("https://")) {
            logoUrl = logoUrl.replace("https://", "http://");
        }

        Glide.with(holder.itemView.getContext())
                .load(logoUrl)
                .apply(glideOptions)
                .placeholder(R.drawable.placeholder_capa)
                .error(R.drawable.placeholder_capa)
                .into(holder.imgCapa);

        // ----------------------------
        // Badge FAVORITO (sem campo no Canal):
        // ----------------------------
        // Evita query no SQLite a cada bindView durante scroll.
        if (holder.imgFavorito != null) {
            // The Boolean wrapper lets null mean not cached yet, as distinct from a cached false.
            Boolean fav = favoritoCache.get(cacheKey);
            if (fav == null) {
                fav = db.isFavorito(canal.getStreamId(), dns);
                favoritoCache.put(cacheKey, fav);
            }
            // Visibility is set in both cases so a recycled view never keeps the previous item's
            // marker.
            holder.imgFavorito.setVisibility(fav ? View.VISIBLE : View.GONE);
        }

        // ----------------------------
        // Badge PLAYING (carrapatinho) na lista de ao vivo:
        // ----------------------------
        if (holder.imgPlaying != null) {
            boolean isPlaying = canal.getStreamId() != null
                    && canal.getStreamId().equals(currentPlayingStreamId);
            holder.imgPlaying.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

        // Progresso
        if (holder.progress != null) {
            // A cached 0 hides the bar; any positive percentage shows it filled to that value.
            Integer pct = progressoCache.get(cacheKey);
            if (pct == null) {
                pct = db.buscarPercentualProgresso(canal.getStreamId(), dns);
                progressoCache.put(cacheKey, pct);
            }
            holder.progress.setVisibility(pct > 0 ? View.VISIBLE : View.GONE);
            holder.progress.setProgress(pct);
        }

        // Badge opcional do item.
        if (holder.txtBadgeNovo != null) {
            String badgeText = canal.getBadgeLabel();
            // Blank or whitespace-only labels hide the badge, so a recycled card never keeps
            // another item's text.
            if (badgeText != null && !badgeText.trim().isEmpty()) {
                holder.txtBadgeNovo.setText(badgeText);
                holder.txtBadgeNovo.setVisibility(View.VISIBLE);
            } else {
                holder.txtBadgeNovo.setVisibility(View.GONE);
            }
        }

        // Click
        holder.itemView.setOnClickListener(v -> clickListener.onCanalClick(canal));

        // Long click
        holder.itemView.setOnLongClickListener(v -> {
            // Returning false when no long-click listener is set leaves the press unhandled by
            // this view.
            if (longClickListener != null) {
                longClickListener.onCanalLongClick(canal);
                return true;
            }
            return false;
        });

        // Foco (marquee)
        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // Selecting the name starts its marquee while the row has focus and stops it when
            // focus leaves.
            if (holder.txtNome != null) holder.txtNome.setSelected(hasFocus);
            if (hasFocus && focusListener != null) focusListener.onCanalFocus(canal);
        });
    }

    @Override
    public long getItemId(int position) {
        // ID estável a partir do streamId (ou nome, ou posição).
        try {
            // Uses the hashCode of the stream ID, falling back to the name and then to the
            // position as text; stream "123" gives 48690. Any exception, such as a position out of
            // range, returns the position itself.
            Canal c = lista.get(position);
            String id = (c.getStreamId() != null) ? c.getStreamId() : c.getNome();
            return (id == null ? String.valueOf(position) : id).hashCode();
        } catch (Throwable ignored) {
            return position;
        }
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        try {
            // Clearing the Glide request on recycle cancels a pending load, so a late image cannot
            // land in the reused view.
            if (holder.imgCapa != null) Glide.with(holder.itemView.getContext()).clear(holder.imgCapa);
        } catch (Throwable ignored) {}
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return lista != null ? lista.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtNome;
        ImageView imgCapa;
        ImageView imgFavorito;
        ImageView imgPlaying;
        ProgressBar progress;
        TextView txtBadgeNovo;

        public ViewHolder(View view, int viewType) {
            super(view);
            // Only the grid layout has progress and badge views; on live rows they stay null and
            // onBindViewHolder skips those blocks.
            if (viewType == 0) {
                txtNome = view.findViewById(R.id.txtNomeCanal);
                imgCapa = view.findViewById(R.id.imgLogoCanal);
                imgFavorito = view.findViewById(R.id.imgFavoritoLista);
                imgPlaying = view.findViewById(R.id.imgPlayingLista);
            } else {
                txtNome = view.findViewById(R.id.txtNomeCanalGrid);
                imgCapa = view.findViewById(R.id.imgCapaCanalGrid);
                imgFavorito = view.findViewById(R.id.imgFavoritoGrid);
                imgPlaying = view.findViewById(R.id.imgPlayingGrid);

                progress = view.findViewById(R.id.progressFilme);
                txtBadgeNovo = view.findViewById(R.id.txtBadgeNovo);
            }

            // Navegação por D-pad
            view.setFocusable(true);
            view.setClickable(true);
        }
    }
}
