/*
 * Keeps a reference to the acdDescription text view of core_alert_dialog__description. mapBindings
 * fills a two-slot array with the root in slot 0 and the text view in slot 1. The private
 * constructor casts slot 1 into the field before tagging the root with this binding.
 */
package jg;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.R;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

/** Binding of layout/core_alert_dialog__description, which binds no variables: its views by id. */
public class CoreAlertDialogDescriptionBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.acdDescription, 1);
    }

    public final TextView acdDescription;
    public CoreAlertDialogDescriptionBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private CoreAlertDialogDescriptionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.acdDescription = (TextView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // false tells the caller the variable was not taken.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Nothing is ever pending, so executePendingBindings has no work here.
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
