/*
 * Makes this menu's root usable as a ViewDataBinding while binding nothing; the overrides report
 * no variables, no pending changes and no field updates.
 */
package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/view_my_voices_more_menu; it binds no view or variable. */
public class ViewMyVoicesMoreMenuBinding extends ViewDataBinding {
    public ViewMyVoicesMoreMenuBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns false because no variable or field can change, so no rebind is ever pending.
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
