/*
 * Keeps the included search bar's text field and the view model's search text in step. On each
 * pass, the view model's text LiveData, observed as local field 0, is copied into the field. A
 * TextWatcher, added on the first pass that has a view model, sends every edit back. The fragment
 * container is only exposed, not filled here.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_search_books: the search bar over the result fragments. */
public class ActivitySearchBooksBinding extends ViewDataBinding {
    /**
     * Three slots: the root, the included search bar's binding and the fragment container.
     */
    private static final IncludedLayouts sIncludes = new IncludedLayouts(3);
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Under the root (slot 0), the include_search_bar layout gets its own binding object,
        // stored in slot 1.
        sIncludes.setIncludes(0, new String[] {"include_search_bar"}, new int[] {1}, new int[] {R.layout.include_search_bar});
        sViewsWithIds.put(R.id.fragment_container, 2);
    }

    public final IncludeSearchBarBinding searchBar;
    public final android.widget.FrameLayout fragmentContainer;

    public ActivitySearchBooksBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private ActivitySearchBooksBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field, 0, for the view model's search text.
        super(bindingComponent, root, 1);
        searchBar = (IncludeSearchBarBinding) bindings[1];
        fragmentContainer = (android.widget.FrameLayout) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    protected com.solviria.app.page.search.normal.SearchBooksViewModel searchBooksVM;
    private boolean dirty;
    /**
     * Added to the field once and never removed; later view models are reached because it reads
     * searchBooksVM at each edit.
     */
    private android.text.TextWatcher textWatcher;

    /** Variable searchBooksVM: the field's text goes to the view model, and the view model's text (local field 0) to the field. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != 54) return false;
        searchBooksVM = (com.solviria.app.page.search.normal.SearchBooksViewModel) value;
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
        dirty = true;
        return true;
    }

    @Override
    protected void executeBindings() {
        dirty = false;
        com.solviria.app.page.search.normal.SearchBooksViewModel vm = searchBooksVM;
        androidx.lifecycle.LiveData<String> text = vm == null ? null : vm.getSearchBooksTextLive();
        updateLiveDataRegistration(0, text);
        android.widget.EditText field = searchBar.searchEditText;
        String value = text == null ? null : text.getValue();
        // Setting only differing text keeps the cursor and avoids firing the watcher for nothing.
        // For example, LiveData "cat" and field "ca" set the field to "cat", and the watcher
        // forwards "cat"; if the view model sends "cat" back, the next pass finds equal text and
        // stops there. A null value leaves the field as it is.
        if (value != null && !value.equals(field.getText().toString())) field.setText(value);
        if (textWatcher == null && vm != null) {
            textWatcher = new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                // Reads the field rather than a captured view model, so the view model current at
                // the time of the edit gets the text.
                @Override public void afterTextChanged(android.text.Editable s) { searchBooksVM.onSearchBooksTextChanged(s); }
            };
            field.addTextChangedListener(textWatcher);
        }
    }
}
