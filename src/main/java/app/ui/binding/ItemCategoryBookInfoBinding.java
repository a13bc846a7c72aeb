/*
 * Shows one category book's title and author and sends a tap on the row to that book's state.
 * setVariable stores the state and marks the binding dirty; the library then runs executeBindings,
 * which copies the texts and sets the click listener from the stored item. The dirty flag starts
 * false and the constructor does not invalidate, so nothing is bound until variable 10 arrives.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

import app.uistate.HomeRecommendBookUiState;

/** Binding of layout/item_category_book_info: one library book of a category (variable 10); a tap opens its detail. */
public class ItemCategoryBookInfoBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tv_title, 1);
        sViewsWithIds.put(R.id.tv_author, 2);
    }

    public final TextView titleText;
    public final TextView authorText;
    protected HomeRecommendBookUiState bookInfo;
    /**
     * True from invalidateAll until executeBindings runs. It is read and written without a lock.
     */
    private boolean dirty;

    public ItemCategoryBookInfoBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ItemCategoryBookInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        titleText = (TextView) bindings[1];
        authorText = (TextView) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 10) return false;
        bookInfo = (HomeRecommendBookUiState) value;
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
        dirty = false;
        HomeRecommendBookUiState item = bookInfo;
        // A null item yields empty texts, but a bound item must return a non-null book from
        // getRecommendBook.
        String title = item == null ? null : item.getRecommendBook().getTitle();
        String author = item == null ? null : item.getRecommendBook().getAuthor();
        titleText.setText(title == null ? "" : title);
        authorText.setText(author == null ? "" : author);
        // The lambda captures this pass's item, so a tap acts on the book bound at that pass. With
        // no item, the listener is removed.
        getRoot().setOnClickListener(item == null ? null : v -> item.onItemClick());
    }
}
