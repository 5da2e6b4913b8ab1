/*
 * A RecyclerView whose focusSearch keeps focus on the current view whenever a downward search
 * finds any other target, including items inside this list; the other directions keep the default
 * result.
 */
package com.zalnolia.iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NoFocusRecyclerView extends RecyclerView {
    public NoFocusRecyclerView(Context context) {
        super(context);
    }

    public NoFocusRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoFocusRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View next = super.focusSearch(focused, direction);
        // Bloqueia a navegação para baixo quando há outro destino
        if (next != null && next != this && direction == View.FOCUS_DOWN) return focused;
        return next;
    }
}
