/*
 * A RecyclerView that moves focus itself on D-pad presses, one item or one row at a time. Focus
 * leaves the view only leftward from the first column or upward from the first row.
 * dispatchKeyEvent works out the target adapter position from the focused item and the span count,
 * in grid mode when the layout manager is a GridLayoutManager and in list mode otherwise, then
 * calls moverFocoManual to scroll and focus it. focusSearch blocks the framework's own search
 * everywhere except at those edges.
 */
package com.zalnolia.iptv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class NoEscapeRecyclerView extends RecyclerView {

    public NoEscapeRecyclerView(Context context) {
        super(context);
    }

    public NoEscapeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoEscapeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key-up events and presses while no item holds focus go straight to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            View focusedChild = findFocus();

            if (focusedChild != null) {
                // Maps a focused view nested inside an item to the item's root view, whose adapter
                // position drives every move.
                View itemView = findContainingItemView(focusedChild);
                if (itemView != null) {
                    int position = getChildAdapterPosition(itemView);
                    int itemCount = getAdapter() != null ? getAdapter().getItemCount() : 0;
                    LayoutManager lm = getLayoutManager();

                    if (lm instanceof GridLayoutManager) {
                        GridLayoutManager glm = (GridLayoutManager) lm;
                        // With spanCount 4, position 5 is row 1, column 1: down goes to 9, up to
                        // 1, left to 4 and right to 6.
                        int spanCount = glm.getSpanCount();

                        // BAIXO
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            // Down is consumed even when no item lies below; with 10 items and
                            // span 4, position 7 stays because 11 is not below 10.
                            if (position + spanCount < itemCount) {
                                moverFocoManual(position + spanCount);
                            }
                            return true;
                        }

                        // CIMA
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (position >= spanCount) {
                                moverFocoManual(position - spanCount);
                                return true;
                            }
                            // From the first row the event goes to the default handling, where
                            // focusSearch may let focus leave upward.
                            return super.dispatchKeyEvent(event);
                        }

                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // In the first column the first left press falls through to the
                            // default handling at the end, so focus can reach a view on the left;
                            // held-key repeats are consumed.
                            if (position % spanCount != 0) {
                                moverFocoManual(position - 1);
                                return true;
                            }
                            // Na primeira coluna, ignora repetições da tecla segurada
                            if(event.getRepeatCount() > 0) return true;
                        }

                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            // Trava na borda direita e no último item
                            if ((position + 1) % spanCount != 0 && position + 1 < itemCount) {
                                moverFocoManual(position + 1);
                            }
                            return true;
                        }

                    } else {
                        // --- LÓGICA LISTA (Com Scroll) ---
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            if (position < itemCount - 1) {
                                // Se vai sair da tela para baixo, pede scroll imediato
                                if (position >= (lm.getChildCount() + getChildAdapterPosition(lm.getChildAt(0))) - 2) {
                                    this.scrollToPosition(position + 1);
                                    moverFocoManual(position + 1);
                                } else {
                                    moverFocoManual(position + 1);
                                }
                            }
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            if (position > 0) {
                                moverFocoManual(position - 1);
                                return true;
                            }
                            return super.dispatchKeyEvent(event);
                        }
                        // Prevenir lixo de esquerda/direita
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { if(event.getRepeatCount()>0) return true; }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { return true; }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Positions outside the adapter range are ignored; if the target holder is still missing after
     * the single retry, focus does not move.
     */
    private void moverFocoManual(int nextPosition) {
        if (getAdapter() == null) return;
        if (nextPosition >= 0 && nextPosition < getAdapter().getItemCount()) {
            scrollToPosition(nextPosition);
            ViewHolder vh = findViewHolderForAdapterPosition(nextPosition);
            if (vh != null) {
                vh.itemView.requestFocus();
            } else {
                 // O item ainda não foi criado; tenta de novo após o layout
                 postDelayed(() -> {
                    ViewHolder delayed = findViewHolderForAdapterPosition(nextPosition);
                    if(delayed != null) delayed.itemView.requestFocus();
                 }, 5);
            }
        }
    }

    /**
     * In list mode span is 1, so every position counts as the first column for left, while up is
     * allowed only from position 0.
     */
    @Override
    public View focusSearch(View focused, int direction) {
        // Só deixa o foco sair pela esquerda a partir da primeira coluna (libera o menu) e para
        // cima a partir da primeira linha
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_UP) {
             LayoutManager lm = this.getLayoutManager();
             View itemView = this.findContainingItemView(focused);
             if (itemView != null) {
                 int pos = this.getChildAdapterPosition(itemView);
                 int span = lm instanceof GridLayoutManager ? ((GridLayoutManager) lm).getSpanCount() : 1;
                 if (direction == View.FOCUS_LEFT ? pos % span == 0 : pos < span) {
                     View superResult = super.focusSearch(focused, direction);
                     // A result inside this RecyclerView is refused, so the framework cannot jump
                     // between items on its own.
                     if (superResult != null && !isChildOfMine(superResult)) {
                         return superResult; // Deixa escapar pra esquerda ou pra cima
                     }
                 }
             }
        }
        // Returning the focused view itself keeps focus where it is.
        return focused;
    }

    /**
     * Climbs the parent chain from v's parent and stops at the first parent that is not a View; v
     * equal to this view returns false.
     */
    private boolean isChildOfMine(View v) {
        View p = (View) v.getParent();
        while (p != null) {
            if (p == this) return true;
            if (!(p.getParent() instanceof View)) break;
            p = (View) p.getParent();
        }
        return false;
    }
}
