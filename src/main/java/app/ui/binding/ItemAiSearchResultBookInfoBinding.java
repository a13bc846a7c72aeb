/*
 * Binds one book row of the AI search result: a book set through setVariable is shown as title and
 * author text and makes the whole row clickable. Setting the variable marks the binding dirty and
 * requests a rebind. executeBindings later clears the flag, reads the stored book and writes the
 * views.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultUiState;

/** Binding of layout/item_ai_search_result_book_info: one AI-found book (variable bookInfo); a tap opens its advanced search. */
public class ItemAiSearchResultBookInfoBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tv_title, 1);
        sViewsWithIds.put(R.id.tv_author, 2);
    }

    public final TextView titleText;
    public final TextView authorText;
    protected AISearchResultUiState.Book bookInfo;
    /**
     * Starts true, so the first executePendingBindings binds even before any book is set; with
     * bookInfo null, both texts become empty and the row gets no click listener.
     */
    private boolean dirty = true;

    public ItemAiSearchResultBookInfoBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ItemAiSearchResultBookInfoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        titleText = (TextView) bindings[1];
        authorText = (TextView) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only id 11 is handled; any other id returns false and leaves the current book in place.
        if (variableId != 11) return false;
        bookInfo = (AISearchResultUiState.Book) value;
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
        // Copied to a local so the click lambda keeps the book that was bound now, even if
        // setVariable later replaces bookInfo.
        AISearchResultUiState.Book book = bookInfo;
        titleText.setText(book == null ? "" : book.getTitle().resolve(getRoot().getContext()));
        authorText.setText(book == null ? "" : book.getAuthor().resolve(getRoot().getContext()));
        getRoot().setOnClickListener(book == null ? null : v -> book.click());
    }
}
