package app.ui.bindingadapter;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.solviria.app.core.utils.ImageLoader;
import lh.BookCover;

/** The generated bindings' view setters: clicks, visibility, sizes, colours and book covers. */
public final class BindingAdapters {

    private BindingAdapters() {
    }

    public static void setOnClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    /** Shown when [visible], else gone. */
    public static void setVisibleIf(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void setVisible(View view, boolean visible) {
        setVisibleIf(view, visible);
    }

    public static void setSelectedState(View view, boolean selected) {
        view.setSelected(selected);
    }

    /** A height in pixels; 0 or less leaves the layout's height. */
    public static void setViewHeight(View view, float height) {
        if (height <= 0f) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        params.height = (int) height;
        view.setLayoutParams(params);
    }

    public static void setBackgroundColor(View view, int color) {
        view.setBackgroundColor(color);
    }

    public static void setBackgroundTint(View view, int color) {
        view.setBackgroundTintList(ColorStateList.valueOf(color));
    }

    /** Loads the cover into the image; the title view stands in (shown) while the book has no cover. */
    public static void setBookCover(View imageView, BookCover cover, View titleView) {
        if (!(imageView instanceof ImageView) || cover == null) return;
        ImageLoader.INSTANCE.load(imageView.getContext(), cover.getCover(), (ImageView) imageView, cover.getPlaceholder());
        if (titleView != null) setVisibleIf(titleView, !cover.hasCover());
    }

    public static void bindCover(View imageView, BookCover cover, View titleView) {
        setBookCover(imageView, cover, titleView);
    }

    /** A cover over a line that always shows (the duration under a voice's cover). */
    public static void setCover(View imageView, BookCover cover, View textView) {
        if (!(imageView instanceof ImageView) || cover == null) return;
        ImageLoader.INSTANCE.load(imageView.getContext(), cover.getCover(), (ImageView) imageView, cover.getPlaceholder());
    }
}
