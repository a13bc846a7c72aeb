package adapter;

import android.view.View;

/** The search and shelf bindings' click and visibility setters. */
public final class ViewBindingAdapters {

    private ViewBindingAdapters() {
    }

    public static void setOnClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
