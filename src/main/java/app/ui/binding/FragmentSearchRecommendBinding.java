/*
 * Holds direct references to the two id-bearing views of the search recommend layout, found once
 * when the binding is built, and does no data binding: variables are accepted but ignored, and
 * nothing is ever pending to rebind.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/fragment_search_recommend: example prompts and search history, and the book source setting. */
public class FragmentSearchRecommendBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is left for the root, so the
     * 3-slot array holds the root plus these two views.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.bookSourceSettingBtn, 1);
        sViewsWithIds.put(R.id.recommendRecyclerView, 2);
    }

    public final android.widget.TextView bookSourceSettingBtn;
    public final androidx.recyclerview.widget.RecyclerView recommendRecyclerView;

    public FragmentSearchRecommendBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the inflated tree once and returns the filled 3-slot array; no
        // included layouts are passed, so the includes argument is null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private FragmentSearchRecommendBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        bookSourceSettingBtn = (android.widget.TextView) bindings[1];
        recommendRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[2];
        ((View) bindings[0]).setTag(null);
        // After the root's layout tag is cleared, setRootTag links the root view to this binding
        // so DataBindingUtil.getBinding on that view returns it.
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
        // Always false, which tells the data binding runtime there is nothing to execute for this
        // layout.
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
