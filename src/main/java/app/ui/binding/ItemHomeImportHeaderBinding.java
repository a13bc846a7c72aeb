/*
 * Wraps the import row's root linear layout and keeps the home view model handed in as the homeVM
 * variable. No child view is mapped, so mapBindings fills only slot 0 with the root. The stored
 * model is never read by a binding pass; callers fetch it through getViewModel.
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
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/item_home_import_header: the import row above the shelf. */
public class ItemHomeImportHeaderBinding extends ViewDataBinding {
    /**
     * The static block leaves this empty, so no child id maps to a slot.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
    }

    public final LinearLayout rootView;
    protected HomeViewModel viewModel;

    public ItemHomeImportHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // One slot is requested: the root itself.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, sViewsWithIds));
    }

    private ItemHomeImportHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeImportHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_import_header, parent, attachToParent);
    }

    public void setViewModel(HomeViewModel viewModel) {
        // Only stores the reference; no rebind follows.
        this.viewModel = viewModel;
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only homeVM is taken. Any other id returns false, telling the caller the variable is not
        // part of this layout.
        if (variableId == BR.homeVM) {
            setViewModel((HomeViewModel) value);
            return true;
        }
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
