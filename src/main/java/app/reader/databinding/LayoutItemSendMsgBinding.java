/*
 * Serves a layout that binds nothing: it tags the root and answers each framework call with no
 * work.
 */
package app.reader.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/layout_item_send_msg; it binds no view or variable. */
public class LayoutItemSendMsgBinding extends ViewDataBinding {
    public LayoutItemSendMsgBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Stores this binding on the root so that view can return it later.
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, so the caller knows nothing was set.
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
