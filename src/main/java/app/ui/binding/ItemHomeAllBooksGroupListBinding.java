/*
 * Binds a book group's row: executeBindings writes the group name, a count label built with the
 * root's context, and a background that marks the checked state. The tap listener is set once in
 * the constructor and forwards to whichever item is bound at tap time, doing nothing while none
 * is. The grid-cell binding subclasses this one, so changes here reach both layouts.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState;

/** Binding of layout/item_home_all_books_group_list: a group's row (variable 29), its name and book count, its tap. */
public class ItemHomeAllBooksGroupListBinding extends ViewDataBinding {
    private final TextView mName;
    private final TextView mCount;
    private HomeAllBookGroupUiState mItem;
    /**
     * Starts true so hasPendingBindings reports work before the first pass. Every later access
     * goes through this binding's lock.
     */
    private boolean mDirty = true;

    public ItemHomeAllBooksGroupListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ItemHomeAllBooksGroupListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        mName = (TextView) bindings[1];
        mCount = (TextView) bindings[2];
        mName.setTag(null);
        mCount.setTag(null);
        setRootTag(root);
        root.setOnClickListener(v -> {
            if (mItem != null) mItem.performClick();
        });
        // Queues a first pass, which clears both texts and sets the unchecked background while no
        // item is bound.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 29) return false;
        mItem = (HomeAllBookGroupUiState) value;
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
            mDirty = false;
        }
        HomeAllBookGroupUiState item = mItem;
        mName.setText(item == null ? null : item.getName());
        mCount.setText(item == null ? null : item.getBookCountLabel(getRoot().getContext()));
        // isChecked picks the first colour; an unset item falls back to opaque white.
        getRoot().setBackgroundColor(item != null && item.isChecked() ? 0xFFDCE3F5 : 0xFFFFFFFF);
    }
}
