/*
 * Connects the search result layout to its list and to two included state panels, the no-result
 * panel and the error panel, each held as its own binding class. mapBindings creates bindings for
 * the includes as it walks the tree, and the constructor takes them and the list out of one 4-slot
 * array. Variables are accepted and ignored, and nothing is ever bound from data.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/fragment_traditional_search_result: result list with its empty and error states. */
public class FragmentTraditionalSearchResultBinding extends ViewDataBinding {
    /**
     * Describes the includes found under the root view in slot 0: the no-result layout goes to
     * slot 1 and the error layout to slot 2, leaving slot 3 for the list.
     */
    private static final IncludedLayouts sIncludes = new IncludedLayouts(4);
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sIncludes.setIncludes(0, new String[] {"include_traditional_search_no_result", "include_traditional_search_error"}, new int[] {1, 2}, new int[] {R.layout.include_traditional_search_no_result, R.layout.include_traditional_search_error});
        sViewsWithIds.put(R.id.searchBookRecyclerView, 3);
    }

    public final IncludeTraditionalSearchNoResultBinding emptyLayout;
    public final IncludeTraditionalSearchErrorBinding errorLayout;
    public final androidx.recyclerview.widget.RecyclerView searchBookRecyclerView;

    public FragmentTraditionalSearchResultBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentTraditionalSearchResultBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Slots 1 and 2 hold the child bindings created for the includes, not their views; those
        // views are reached through emptyLayout and errorLayout.
        emptyLayout = (IncludeTraditionalSearchNoResultBinding) bindings[1];
        errorLayout = (IncludeTraditionalSearchErrorBinding) bindings[2];
        searchBookRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any id is accepted, so a setVariable call on this binding never reports a mismatch.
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
