/*
 * Base binding that keeps four views of the failed upload state as public fields: the error icon,
 * the error text, the retry control and the close icon. A concrete subclass finds them and calls
 * the protected constructor, which sets up ViewDataBinding before storing each view.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/** Base binding of layout/reader_book_upload_state_failed: its icon, text, retry button and close icon. */
public abstract class BookUploadProgressView extends ViewDataBinding {
    @NonNull
    public final AppCompatImageView errorIv;
    @NonNull
    public final AppCompatTextView errorTv;
    @NonNull
    public final AppCompatTextView retryBtn;
    @NonNull
    public final AppCompatImageView closeIv;

    /**
     * errorIv and closeIv share a type, as do errorTv and retryBtn, so swapped arguments would
     * compile yet wire the wrong views.
     */
    protected BookUploadProgressView(Object bindingComponent, View root, int localFieldCount,
            AppCompatImageView errorIv, AppCompatTextView errorTv, AppCompatTextView retryBtn, AppCompatImageView closeIv) {
        super(bindingComponent, root, localFieldCount);
        this.errorIv = errorIv;
        this.errorTv = errorTv;
        this.retryBtn = retryBtn;
        this.closeIv = closeIv;
    }
}
