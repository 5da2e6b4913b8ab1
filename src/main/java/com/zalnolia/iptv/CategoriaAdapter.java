/*
 * Fills a RecyclerView with Categoria rows. Each row is inflated from item_categoria and shows the
 * category name. A click hands the bound Categoria to the listener given at construction.
 */
package com.zalnolia.iptv;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CategoriaAdapter extends RecyclerView.Adapter<CategoriaAdapter.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy. getItemCount reads its size on every call, so
     * a change to the list must be followed by the usual RecyclerView notify call.
     */
    private List<Categoria> lista;
    private OnCategoriaClickListener listener;

    public interface OnCategoriaClickListener {
        void onCategoriaClick(Categoria categoria);
    }

    public CategoriaAdapter(List<Categoria> lista, OnCategoriaClickListener listener) {
        this.lista = lista;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_categoria, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rows are recycled, so the click listener is set again on every bind. The lambda captures
        // this position's Categoria, and a null listener makes clicks do nothing.
        Categoria categoria = lista.get(position);
        holder.textView.setText(categoria.getNome());
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onCategoriaClick(categoria);
        });
    }

    @Override
    public int getItemCount() {
        return lista.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        /**
         * The text view is looked up once per inflated row, so later binds don't search the view
         * hierarchy again.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.txtNomeCategoria);
        }
    }
}
