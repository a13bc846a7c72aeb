/*
 * Exposes the search bar's card container and its ActionEditText, both located by mapBindings when
 * the binding is constructed. It binds no data, so any input handling lives outside this class.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/include_search_bar: the search field. */
public class IncludeSearchBarBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.searchBooksCardView, 1);
        sViewsWithIds.put(R.id.searchEditText, 2);
    }

    public final android.widget.LinearLayout searchBooksCardView;
    public final com.solviria.app.core.uicommon.edittext.ActionEditText searchEditText;

    public IncludeSearchBarBinding(DataBindingComponent bindingComponent, View root) {
        // Three slots: the root at 0, the card at 1 and the edit text at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private IncludeSearchBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        searchBooksCardView = (android.widget.LinearLayout) bindings[1];
        // The cast requires the layout to use the app's ActionEditText for searchEditText; a plain
        // EditText there would fail.
        searchEditText = (com.solviria.app.core.uicommon.edittext.ActionEditText) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Accepting every id means a setVariable call on this bar never reports failure, although
        // the value is discarded.
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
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
