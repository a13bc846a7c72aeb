/*
 * Finds the file type label's text view through mapBindings and binds nothing else. Because
 * setVariable accepts any id and never reads the value, callers see success while nothing is shown
 * or stored. There is never anything pending, and executeBindings is empty.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/view_book_file_type_label: a file type label. */
public class ViewBookFileTypeLabelBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.fileTypeText, 1);
    }

    public final android.widget.TextView fileTypeText;

    public ViewBookFileTypeLabelBinding(DataBindingComponent bindingComponent, View root) {
        // Two slots: the root at 0 and fileTypeText at 1, as sViewsWithIds maps it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ViewBookFileTypeLabelBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The view with that id must be a TextView, or this cast throws ClassCastException while
        // the binding is being built.
        fileTypeText = (android.widget.TextView) bindings[1];
        ((View) bindings[0]).setTag(null);
        // Stores this binding on root, after the root's own tag was cleared.
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return true;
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
