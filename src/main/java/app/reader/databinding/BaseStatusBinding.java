/*
 * Holds the two views of the uploading status layout as final fields, set once from a subclass
 * constructor. That constructor passes the binding component, root and local field count straight
 * to ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/** Base binding of layout/reader_book_upload_state_uploading: its icon and text. */
public abstract class BaseStatusBinding extends ViewDataBinding {
    @NonNull
    public final AppCompatImageView uploadingIv;
    @NonNull
    public final AppCompatTextView uploadingTv;

    protected BaseStatusBinding(Object bindingComponent, View root, int localFieldCount,
            AppCompatImageView uploadingIv, AppCompatTextView uploadingTv) {
        super(bindingComponent, root, localFieldCount);
        this.uploadingIv = uploadingIv;
        this.uploadingTv = uploadingTv;
    }
}
