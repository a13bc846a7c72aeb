/*
 * Binds one found book. It keeps a SearchBookItemUiState given as variable 53, marks itself dirty
 * and asks for a rebind. executeBindings then writes the resolved title and author into their text
 * views and points the root's tap at the item's click. The label flow layout is exposed but not
 * filled here. A single dirty flag stands for everything, so any change rewrites both texts and
 * the listener.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/item_search_book_list: one found book (variable searchBookItem: title, author, tap); the adapter fills its labels. */
public class ItemSearchBookListBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.labelLayout, 1);
        sViewsWithIds.put(R.id.tv_title, 2);
        sViewsWithIds.put(R.id.tv_author, 3);
    }

    public final com.solviria.app.page.search.widget.LabelFlowLayout labelLayout;
    public final android.widget.TextView titleText;
    public final android.widget.TextView authorText;
    protected search.result.SearchBookItemUiState searchBookItem;
    private boolean dirty;

    public ItemSearchBookListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ItemSearchBookListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        labelLayout = (com.solviria.app.page.search.widget.LabelFlowLayout) bindings[1];
        titleText = (android.widget.TextView) bindings[2];
        authorText = (android.widget.TextView) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only variable id 53 is taken. Any other id returns false and leaves the item unchanged.
        if (variableId != 53) return false;
        searchBookItem = (search.result.SearchBookItemUiState) value;
        // Setting the item schedules a rebind, so the texts update on the next frame or on
        // executePendingBindings.
        invalidateAll();
        return true;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flag is cleared before the views are written, so a change that arrives during this
        // pass schedules another one.
        dirty = false;
        search.result.SearchBookItemUiState item = searchBookItem;
        // A null item sets both texts to empty and removes the tap listener, so a reused row shows
        // nothing from its previous book.
        titleText.setText(item == null ? "" : item.getTitle().resolve(getRoot().getContext()));
        authorText.setText(item == null ? "" : item.getAuthor().resolve(getRoot().getContext()));
        // The lambda captures this pass's item, so a tap runs the click of the book currently
        // shown, even if a newer item is pending.
        getRoot().setOnClickListener(item == null ? null : v -> item.performItemClick());
    }
}
