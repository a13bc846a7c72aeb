/*
 * Gives typed access to the header's progress bar and text, taken from slots 1 and 2 of a 3-slot
 * mapped array with the root at slot 0. Nothing is bound: any variable id is accepted and dropped,
 * and no pass is ever pending. The page shows or hides the progress bar and sets the text
 * directly.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/item_traditional_search_result_header: the line over the results, with a spinner while searching. */
public class ItemTraditionalSearchResultHeaderBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The slot indices must match the casts in the constructor and stay below the array size
        // of 3.
        sViewsWithIds.put(R.id.headerLoading, 1);
        sViewsWithIds.put(R.id.headerText, 2);
    }

    public final android.widget.ProgressBar headerLoading;
    public final android.widget.TextView headerText;

    public ItemTraditionalSearchResultHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ItemTraditionalSearchResultHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        headerLoading = (android.widget.ProgressBar) bindings[1];
        headerText = (android.widget.TextView) bindings[2];
        ((View) bindings[0]).setTag(null);
        // Clearing the root's tag and then calling setRootTag lets DataBindingUtil return this
        // binding for the root.
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns true for every id, though the value is never stored.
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
