/*
 * Base binding for the upload bar. It keeps the bar's frame plus three nested bindings, one per
 * included state layout, so callers show and fill each state through its own binding. The static
 * inflate is the entry point: DataBindingUtil inflates reader_book_upload_bar and returns
 * whichever concrete binding the data binding mapper has for that layout.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Base binding of layout/reader_book_upload_bar: its frame and the three state layouts it includes. */
public abstract class BookUploadBarBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout uploadBarLayout;
    @NonNull
    public final BookUploadProgressView progressView;
    @NonNull
    public final BookUploadStatusView statusView;
    @NonNull
    public final BaseStatusBinding actionView;

    /**
     * The nested bindings are stored as given; the subclass builds them from the included layouts
     * before calling this constructor.
     */
    protected BookUploadBarBinding(Object bindingComponent, View root, int localFieldCount,
            FrameLayout uploadBarLayout, BookUploadProgressView progressView, BookUploadStatusView statusView,
            BaseStatusBinding actionView) {
        super(bindingComponent, root, localFieldCount);
        this.uploadBarLayout = uploadBarLayout;
        this.progressView = progressView;
        this.statusView = statusView;
        this.actionView = actionView;
    }

    /**
     * As with LayoutInflater, the view is added to root only when attachToRoot is true and root is
     * not null; otherwise root at most supplies layout parameters.
     */
    @NonNull
    public static BookUploadBarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, R.layout.reader_book_upload_bar, root, attachToRoot);
    }
}
