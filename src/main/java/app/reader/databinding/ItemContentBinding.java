/*
 * Finds the menu item's text view by id and its icon through mapBindings, then passes both to
 * ChapterItemBinding. The three-slot array holds index 0 plus slots 1 and 2, and only slot 1 is in
 * the id table. No variables are bound; rebinding only sets and clears a dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds item_popup_selection_menu_with_icon, a selection menu item with an icon. The icon is found by its binding tag. */
public class ItemContentBinding extends ChapterItemBinding {

    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.contentTv, 1);
    }

    public ItemContentBinding(DataBindingComponent bindingComponent, View root) {
        // 3 slots although the table maps only one id. Slot 2 has no id entry, so it stays null
        // unless a view in the tree fills it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ItemContentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
        );
        // Clears the root's plain view tag; setRootTag then stores the binding on the root under
        // its own key.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any id, although nothing is stored and no flag is set.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
