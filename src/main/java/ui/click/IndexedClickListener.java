package ui.click;

import android.view.View;

/**
 * Binds a fixed index to a click listener, so one callback can serve many views and learn which
 * position was clicked.
 */
public final class IndexedClickListener implements View.OnClickListener
{
    final IndexedClickCallback callback;
    final int index;

    public IndexedClickListener(IndexedClickCallback callback, int index) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        callback.onViewClicked(index, view);
    }

    public interface IndexedClickCallback
    {
        void onViewClicked(int index, View view);
    }
}
