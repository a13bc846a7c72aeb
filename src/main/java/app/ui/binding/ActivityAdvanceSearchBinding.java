/*
 * Wraps the advanced search page's one mapped view, the frame that holds its fragments, and binds
 * nothing else. mapBindings fills a two-slot array with the root in slot 0 and the container in
 * slot 1, and the private constructor casts slot 1 to FrameLayout.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_advance_search: the advanced search fragments' container. */
public class ActivityAdvanceSearchBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.fragmentContainerView, 1);
    }

    /**
     * The field is named fragmentContainer while its id is fragmentContainerView, and the link
     * between them is slot 1 in the table.
     */
    public final android.widget.FrameLayout fragmentContainer;

    public ActivityAdvanceSearchBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ActivityAdvanceSearchBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // If the view with that id is not a FrameLayout, this cast throws ClassCastException when
        // the binding is built.
        fragmentContainer = (android.widget.FrameLayout) bindings[1];
        ((View) bindings[0]).setTag(null);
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
