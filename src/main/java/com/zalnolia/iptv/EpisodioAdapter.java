/*
 * Shows a list of Episodio as rows, each with a title, an episode number taken from its position,
 * the synopsis, a thumbnail loaded through Glide and a progress bar. The adapter asks
 * DatabaseHelper for the progress, using the episode's stream id together with the dns string
 * given to the constructor. Clicking a row passes the episode and its position to the listener,
 * and focus changes recolour the texts.
 */
package com.zalnolia.iptv;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

public class EpisodioAdapter extends RecyclerView.Adapter<EpisodioAdapter.ViewHolder> {

    private List<Episodio> lista;
    private OnEpisodioClickListener listener;
    private String dns;

    private DatabaseHelper db;

    public interface OnEpisodioClickListener {
        void onEpisodioClick(Episodio episodio, int position);
    }

    public EpisodioAdapter(List<Episodio> lista, OnEpisodioClickListener listener, String dns) {
        this.lista = lista;
        this.listener = listener;
        this.dns = dns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The helper is created here, and onBindViewHolder depends on it; RecyclerView always
        // creates a holder before binding it, so db is set by then.
        db = new DatabaseHelper(parent.getContext());
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_episodio, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Episodio item = lista.get(position);

        // TEXTOS
        holder.txtTitulo.setText(item.getTitulo());

        // Número do episódio (E01, E02, E03...)
        if (holder.txtNumero != null) {
            // Positions start at zero, so position 0 is shown as "E01" and position 11 as "E12";
            // %02d only sets a minimum width, so position 99 becomes "E100".
            int numero = position + 1;
            holder.txtNumero.setText("E" + String.format("%02d", numero));
        }

        holder.txtSinopse.setText(item.getSinopse());

        // IMAGEM
        String iconeUrl = item.getIcone();
        if (iconeUrl != null && iconeUrl.startsWith("https://")) {
            iconeUrl = iconeUrl.replace("https://", "http://");
        }

        // The image is resized to 180×100 and centre-cropped, and the placeholder is shown both
        // while loading and when the load fails, including for a null URL.
        Glide.with(holder.itemView.getContext())
                .load(iconeUrl)
                .override(180, 100)
                .centerCrop()
                .placeholder(R.drawable.placeholder_capa)
                .error(R.drawable.placeholder_capa)
                .into(holder.imgThumb);

        // PROGRESSO DO EPISÓDIO
        int percentual = db.buscarPercentualProgresso(item.getStreamId(), dns);
        // A percentage of zero or less hides the bar completely rather than showing an empty one.
        if (percentual > 0) {
            holder.progressEpi.setVisibility(View.VISIBLE);
            holder.progressEpi.setProgress(percentual);
        } else {
            holder.progressEpi.setVisibility(View.GONE);
        }

        // CLICK
        holder.itemView.setOnClickListener(v -> {
            // The position is captured at bind time, so it is the index this row had when it was
            // last bound.
            if (listener != null) listener.onEpisodioClick(item, position);
        });

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                holder.txtTitulo.setTextColor(Color.WHITE);
                holder.txtSinopse.setTextColor(Color.WHITE);
            } else {
                holder.txtTitulo.setTextColor(Color.parseColor("#EEEEEE"));
                holder.txtSinopse.setTextColor(Color.parseColor("#AAAAAA"));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return lista != null ? lista.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitulo, txtSinopse, txtNumero;
        ImageView imgThumb;
        ProgressBar progressEpi;

        public ViewHolder(View itemView) {
            super(itemView);

            txtTitulo = itemView.findViewById(R.id.txtTituloEpisodio);
            txtSinopse = itemView.findViewById(R.id.txtEpiSinopse);

            txtNumero = itemView.findViewById(R.id.txtNumeroEpi);
            imgThumb = itemView.findViewById(R.id.imgEpiThumb);

            progressEpi = itemView.findViewById(R.id.progressEpisodio);

            // The row has to be focusable so that D-pad navigation can land on it and trigger the
            // focus listener that recolours the text.
            itemView.setFocusable(true);
            itemView.setClickable(true);
        }
    }
}
