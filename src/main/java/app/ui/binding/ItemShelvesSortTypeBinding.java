/*
 * Binds one sort option held as variable 64. setVariable stores it and requests a rebind, and
 * executeBindings writes the resolved name and shows the check image only when the option is
 * checked. A click listener set once on the root passes the current item to that item's own click
 * action. The dirty flag is read and written under the binding's lock, and the constructor marks
 * it dirty so the first pass runs.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.uistate.ShelvesSortUiState;

/** Binding of layout/item_shelves_sort_type: one sort option (variable 64), its name, its check mark and its tap. */
public class ItemShelvesSortTypeBinding extends ViewDataBinding {
    private final TextView mName;
    private final ImageView mCheck;
    private ShelvesSortUiState mItem;
    private boolean mDirty = true;

    public ItemShelvesSortTypeBinding(DataBindingComponent bindingComponent, View root) {
        // No id table is passed, so mapBindings has to find slots 1 and 2 by their tags in the
        // layout. Those tags are cleared right after the views are read.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ItemShelvesSortTypeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        mName = (TextView) bindings[1];
        mCheck = (ImageView) bindings[2];
        mName.setTag(null);
        mCheck.setTag(null);
        setRootTag(root);
        root.setOnClickListener(v -> {
            ShelvesSortUiState item = mItem;
            // The item is read at tap time, so taps made before any item is set do nothing.
            if (item != null) item.getOnClickAction().invoke(item);
        });
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 64) return false;
        mItem = (ShelvesSortUiState) value;
        invalidateAll();
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flag is cleared before mItem is read, so a variable set during this pass marks
            // the binding dirty again and earns another pass.
            mDirty = false;
        }
        ShelvesSortUiState item = mItem;
        // A null item sets the name to null.
        mName.setText(item == null ? null : item.getName().resolve(getRoot().getContext()));
        // A null or unchecked item hides the check with GONE, so it takes no space. Only a checked
        // item shows it.
        mCheck.setVisibility(item != null && item.getChecked() ? View.VISIBLE : View.GONE);
    }
}
