/*
 * Finds the sort dialog's views once, when the binding is constructed, and binds no variables. The
 * public constructor asks mapBindings to collect the views into an array, with sViewsWithIds
 * giving each id its slot. The private constructor casts each slot into its field. Nothing is ever
 * pending, and executeBindings has no work to do.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.readify.app.cn.R;

/** Binding of layout/dialog_sort_shelves_books: the shelf's sort choices. */
public class SortShelvesBooksBinding extends ViewDataBinding {
    /**
     * Maps view ids to array slots; slot 0 is the root, which becomes rootView, so these ids take
     * slots 1 to 3.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.gestureRootView, 2);
        sViewsWithIds.put(R.id.rv_sort, 3);
    }

    public final LinearLayout rootView;
    public final View blankView;
    public final LinearLayout gestureRootView;
    public final RecyclerView rvSort;

    public SortShelvesBooksBinding(DataBindingComponent bindingComponent, View root) {
        // 4 is the array length: the root plus three mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private SortShelvesBooksBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.blankView = (View) bindings[1];
        this.gestureRootView = (LinearLayout) bindings[2];
        this.rvSort = (RecyclerView) bindings[3];
        // Clears the root's tag before setRootTag stores this binding on root.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static SortShelvesBooksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.dialog_sort_shelves_books, parent, attachToParent);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returning false reports that the id is not a variable of this layout.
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
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
