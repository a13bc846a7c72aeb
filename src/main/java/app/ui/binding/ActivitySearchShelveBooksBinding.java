/*
 * Finds the shelf-search views by id and exposes them as public fields: the input field, its clear
 * and cancel controls, the history list and its clear control, the result count, progress bar,
 * empty text and result list. This binding writes none of them and tracks nothing.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_search_shelve_books: shelf search field, history and results. */
public class ActivitySearchShelveBooksBinding extends ViewDataBinding {
    /**
     * Slots 1 to 9 for mapBindings; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.searchBooksEt, 1);
        sViewsWithIds.put(R.id.searchBookClean, 2);
        sViewsWithIds.put(R.id.search_cancel, 3);
        sViewsWithIds.put(R.id.searchHistoryClean, 4);
        sViewsWithIds.put(R.id.searchHistoryRecyclerView, 5);
        sViewsWithIds.put(R.id.resultCount, 6);
        sViewsWithIds.put(R.id.progress, 7);
        sViewsWithIds.put(R.id.emptyText, 8);
        sViewsWithIds.put(R.id.searchRecyclerView, 9);
    }

    public final android.widget.EditText searchBooksEt;
    public final android.view.View searchBookClean;
    public final android.widget.TextView searchCancel;
    public final android.view.View searchHistoryClean;
    public final androidx.recyclerview.widget.RecyclerView searchHistoryRecyclerView;
    public final android.widget.TextView resultCount;
    public final android.widget.ProgressBar progress;
    public final android.widget.TextView emptyText;
    public final androidx.recyclerview.widget.RecyclerView searchRecyclerView;

    public ActivitySearchShelveBooksBinding(DataBindingComponent bindingComponent, View root) {
        // Ten slots, the root plus nine views, in the order cast below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private ActivitySearchShelveBooksBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields: no observable is tracked.
        super(bindingComponent, root, 0);
        searchBooksEt = (android.widget.EditText) bindings[1];
        searchBookClean = (android.view.View) bindings[2];
        searchCancel = (android.widget.TextView) bindings[3];
        searchHistoryClean = (android.view.View) bindings[4];
        searchHistoryRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[5];
        resultCount = (android.widget.TextView) bindings[6];
        progress = (android.widget.ProgressBar) bindings[7];
        emptyText = (android.widget.TextView) bindings[8];
        searchRecyclerView = (androidx.recyclerview.widget.RecyclerView) bindings[9];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Callers that check the result get true even for ids nothing here uses.
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Constant false: there is never pending work.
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
