/*
 * Base binding that keeps the success state's single text view as a public field; a concrete
 * subclass supplies it through the protected constructor.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/** Base binding of layout/reader_book_upload_state_success: its text. */
public abstract class BookUploadStatusView extends ViewDataBinding {
    @NonNull
    public final AppCompatTextView successTv;

    protected BookUploadStatusView(Object bindingComponent, View root, int localFieldCount,
            AppCompatTextView successTv) {
        super(bindingComponent, root, localFieldCount);
        this.successTv = successTv;
    }
}
