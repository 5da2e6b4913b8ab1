package com.zalnolia.iptv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that keeps focus on the current item when a left or right search finds no
 * target.
 */
public class LockedFocusGridLayoutManager extends GridLayoutManager {

    public LockedFocusGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Se o usuário tentar ir para os lados e não tiver item, trava ele no local
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            return focused;
        }
        return super.onFocusSearchFailed(focused, direction, recycler, state);
    }
}
