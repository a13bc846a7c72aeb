/*
 * Keeps the category page's category list, refresh layout and book list as public fields, found in
 * one mapBindings pass over a four-slot array with the root in slot 0. Slots 1 to 3 follow the id
 * table's order and are cast to their types in the private constructor. No variable or observed
 * field exists, so each binding hook returns at once and content comes from code outside the
 * binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_book_all_category: the category list and the refreshable book list. */
public class ActivityBookAllCategoryBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.categoryRecyclerView, 1);
        sViewsWithIds.put(R.id.refreshLayout, 2);
        sViewsWithIds.put(R.id.bookRecyclerView, 3);
    }

    public final androidx.recyclerview.widget.RecyclerView categoryRecyclerView;
    /**
     * The view in slot 2 must be a SmartRefreshLayout, or the cast throws ClassCastException when
     * the binding is built.
     */
    public final com.scwang.smart.refresh.layout.SmartRefreshLayout refreshLayout;
    public final androidx.recyclerview.widget.RecyclerView bookRecyclerView;

    public ActivityBookAllCategoryBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ActivityBookAllCategoryBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        categoryRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[1];
        refreshLayout = (com.scwang.smart.refresh.layout.SmartRefreshLayout) bindings[2];
        bookRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Answers true even for ids this layout never declares.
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
