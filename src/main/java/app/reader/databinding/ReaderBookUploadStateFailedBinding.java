/*
 * Finds four views in the inflated tree by id in one walk and passes them, two image views and two
 * text views, to its superclass. The layout has no variables or observed fields, so every binding
 * hook below is a stub and the views are driven only through fields.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.readify.app.cn.R;

/** Binding of layout/reader_book_upload_state_failed: its views found by id. */
public class ReaderBookUploadStateFailedBinding extends BookUploadProgressView {
    /**
     * Maps each id to a slot in the array mapBindings returns; slot 0 is reserved for the root, so
     * the ids use slots 1 to 4.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.errorIv, 1);
        sViewsWithIds.put(R.id.errorTv, 2);
        sViewsWithIds.put(R.id.retryBtn, 3);
        sViewsWithIds.put(R.id.closeIv, 4);
    }

    public ReaderBookUploadStateFailedBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ReaderBookUploadStateFailedBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 1 and 4 are cast to image views and 2 and 3 to text views, matching the superclass
        // parameter order; localFieldCount 0 means nothing is observed.
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[1], (AppCompatTextView) bindings[2],
                (AppCompatTextView) bindings[3], (AppCompatImageView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
