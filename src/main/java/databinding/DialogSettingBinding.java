/*
 * A binding for the settings dialog layout that tags its root and otherwise does nothing: it
 * accepts no variables, never has pending work, and executeBindings is empty.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/dialog_setting, the TXT settings dialog; it binds no view or variable. */
public class DialogSettingBinding extends ViewDataBinding {
    public DialogSettingBinding(DataBindingComponent bindingComponent, View root) {
        // 0 means the binding observes no fields.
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
