/*
 * Builds the AI search result page's binding from its root, an included search-process layout and
 * a RecyclerView of results. The include table and the id table together tell mapBindings where to
 * put the child binding and the list, and the constructor casts them into fields. Any variable is
 * accepted and dropped, and nothing is bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/fragment_ai_search_result: thinking text over the AI results. */
public class FragmentAiSearchResultBinding extends ViewDataBinding {
    /**
     * Three slots, one per mapped object. setIncludes at slot 0 says the include sits inside the
     * root, and its binding goes to slot 1 with the given layout.
     */
    private static final IncludedLayouts sIncludes = new IncludedLayouts(3);
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sIncludes.setIncludes(0, new String[] {"include_ai_search_result_search_process"}, new int[] {1}, new int[] {R.layout.include_ai_search_result_search_process});
        sViewsWithIds.put(R.id.aiSearchResultRv, 2);
    }

    public final IncludeAiSearchResultSearchProcessBinding searchProcessLayout;
    public final androidx.recyclerview.widget.RecyclerView aiSearchResultRv;

    public FragmentAiSearchResultBinding(DataBindingComponent bindingComponent, View root) {
        // Count 3: the root at 0, the included binding at 1 and the list at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentAiSearchResultBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        searchProcessLayout = (IncludeAiSearchResultSearchProcessBinding) bindings[1];
        aiSearchResultRv = (androidx.recyclerview.widget.RecyclerView) bindings[2];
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
