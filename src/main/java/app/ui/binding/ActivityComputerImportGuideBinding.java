/*
 * Maps only the root view and keeps whatever view model is assigned, but never rebinds, since
 * nothing here reads the stored value and no observable is registered.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.data.model.BR;

/** Binding of layout/activity_computer_import_guide: its steps are plain texts; it holds the view model. */
public class ActivityComputerImportGuideBinding extends ViewDataBinding {

    protected Object computerImportGuideVM;

    public ActivityComputerImportGuideBinding(DataBindingComponent bindingComponent, View root) {
        // One slot and no id map, so mapBindings fills index 0 with the root alone.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private ActivityComputerImportGuideBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other id is refused; the value is stored as a plain Object and no rebind follows.
        if (variableId != BR.computerImportGuideVM) return false;
        computerImportGuideVM = value;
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
