/*
 * Gives the AI search's thinking panel typed access to its container, its text view and the two
 * gradient masks placed before and after the text. All four views are found in one pass by
 * mapBindings and stored in the constructor. Nothing here writes to them, since variables are
 * ignored and executeBindings is empty.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/include_ai_search_result_search_process: the AI search's streamed thinking text. */
public class IncludeAiSearchResultSearchProcessBinding extends ViewDataBinding {
    /**
     * Slots 1 to 4 follow the order in which the views are declared below; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.searchProcessContainer, 1);
        sViewsWithIds.put(R.id.startFadeMask, 2);
        sViewsWithIds.put(R.id.searchProcessDataTv, 3);
        sViewsWithIds.put(R.id.endFadeMask, 4);
    }

    public final android.widget.LinearLayout searchProcessContainer;
    public final com.solviria.app.page.search.widget.GradientMaskView startFadeMask;
    public final android.widget.TextView searchProcessDataTv;
    public final com.solviria.app.page.search.widget.GradientMaskView endFadeMask;

    public IncludeAiSearchResultSearchProcessBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots: the root and the four ids above, with no includes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private IncludeAiSearchResultSearchProcessBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        searchProcessContainer = (android.widget.LinearLayout) bindings[1];
        // Both masks are cast to the app's own GradientMaskView, so the layout must use that class
        // for these ids or the cast fails.
        startFadeMask = (com.solviria.app.page.search.widget.GradientMaskView) bindings[2];
        searchProcessDataTv = (android.widget.TextView) bindings[3];
        endFadeMask = (com.solviria.app.page.search.widget.GradientMaskView) bindings[4];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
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
