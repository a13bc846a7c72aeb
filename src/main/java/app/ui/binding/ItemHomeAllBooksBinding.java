/*
 * Binds a shelf book's row: executeBindings resolves the item's title and author against the
 * root's context and colours the row by its checked state. The click and long-press listeners are
 * set once in the constructor and read mItem only when fired, so a new item needs no new listener.
 * mDirty starts true and the constructor also invalidates, so an empty first pass runs before any
 * item is set.
 */
package app.ui.binding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.uistate.HomeAllBookUiState;

/** Binding of layout/item_home_all_books: a book's row in list mode (variable 16), its title and author, its tap and long press. */
public class ItemHomeAllBooksBinding extends ViewDataBinding {
    private final TextView mTitle;
    private final TextView mAuthor;
    private HomeAllBookUiState mItem;
    private boolean mDirty = true;

    public ItemHomeAllBooksBinding(DataBindingComponent bindingComponent, View root) {
        // No id table is passed, so the two text slots come only from the layout's binding tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ItemHomeAllBooksBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        mTitle = (TextView) bindings[1];
        mAuthor = (TextView) bindings[2];
        mTitle.setTag(null);
        mAuthor.setTag(null);
        setRootTag(root);
        root.setOnClickListener(v -> {
            if (mItem != null) mItem.notifyShown();
        });
        // The long press is consumed only when an item is bound and swipeable. Otherwise it
        // returns false and the event is left unhandled.
        root.setOnLongClickListener(v -> mItem != null && mItem.isSwipeable());
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 16) return false;
        mItem = (HomeAllBookUiState) value;
        invalidateAll();
        return true;
    }

    @Override
    public void invalidateAll() {
        // The flag is guarded by this binding's lock, and requestRebind runs after the lock is
        // released.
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
        HomeAllBookUiState item = mItem;
        mTitle.setText(item == null ? null : item.getTitle().resolve(getRoot().getContext()));
        mAuthor.setText(item == null ? null : item.getAuthor().resolve(getRoot().getContext()));
        // Checked rows get the first colour and all others get opaque white. A null item counts as
        // unchecked.
        getRoot().setBackgroundColor(item != null && item.isCheckedState() ? 0xFFDCE3F5 : 0xFFFFFFFF);
    }
}
