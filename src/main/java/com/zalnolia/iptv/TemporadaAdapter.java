/*
 * Shows seasons as RecyclerView rows labelled "Temporada <value>", with one selected position
 * drawn as selected, activated and fully opaque. A click moves the selection, redraws the old and
 * new rows, then passes the season string to the listener; focus changes only adjust opacity.
 * setSelectedPos stores the index without notifying, so the caller must refresh the list before it
 * shows.
 */
package com.zalnolia.iptv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class TemporadaAdapter extends RecyclerView.Adapter<TemporadaAdapter.ViewHolder> {

    private List<String> lista;
    private OnTemporadaClickListener listener;
    /**
     * Index into lista; it is not bounds-checked, and a value outside the list matches no row.
     */
    private int selectedPos = 0; // Começa com a primeira temporada

    public interface OnTemporadaClickListener {
        void onTemporadaClick(String temporada);
    }

    public TemporadaAdapter(List<String> lista, OnTemporadaClickListener listener) {
        this.lista = lista;
        this.listener = listener;
    }

    public void setSelectedPos(int pos) {
        this.selectedPos = pos;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_temporada, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String temporada = lista.get(position);
        holder.textView.setText("Temporada " + temporada);
        boolean isSelected = (selectedPos == position);
        holder.textView.setSelected(isSelected);
        holder.textView.setActivated(isSelected);
        holder.itemView.setSelected(isSelected);

        // Estilo visual baseado no estado
        atualizarEstiloTexto(holder.textView, holder.itemView.hasFocus(), isSelected);

        holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // The position is read when focus changes, not taken from the bind, because the holder
            // may since have been rebound to another row.
            atualizarEstiloTexto(holder.textView, hasFocus, selectedPos == holder.getAdapterPosition());
        });

        holder.itemView.setOnClickListener(v -> {
            int oldPos = selectedPos;
            selectedPos = holder.getAdapterPosition();
            // Atualiza os dois itens (o que saiu e o que entrou)
            notifyItemChanged(oldPos);
            // Both rows are rebound so the old one loses its selected look and the new one gains
            // it.
            notifyItemChanged(selectedPos);
            // The season string is the one captured when this row was bound.
            if (listener != null) listener.onTemporadaClick(temporada);
        });
    }

    private void atualizarEstiloTexto(TextView textView, boolean hasFocus, boolean isSelected) {
        // A row is fully opaque when selected or focused, and half transparent otherwise.
        if (isSelected) {
            textView.setAlpha(1.0f);
        } else if (hasFocus) {
            textView.setAlpha(1.0f);
        } else {
            textView.setAlpha(0.5f);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return lista != null ? lista.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // O ID deve bater com o atributo id do TextView dentro de item_temporada.xml
            textView = itemView.findViewById(R.id.txtNomeTemporada);
        }
    }
}
