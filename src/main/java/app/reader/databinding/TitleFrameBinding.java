package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import androidx.appcompat.widget.AppCompatTextView;

/** Holder of a chapter title row: the title text and the frame around it (the root). */
public abstract class TitleFrameBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatTextView chapterTv;
    @NonNull
    public final FrameLayout container;

    protected TitleFrameBinding(Object bindingComponent, View root, int localFieldCount,
            AppCompatTextView chapterTv, FrameLayout container) {
        super(bindingComponent, root, localFieldCount);
        this.chapterTv = chapterTv;
        this.container = container;
    }
}
