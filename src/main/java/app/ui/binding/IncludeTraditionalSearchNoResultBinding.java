/*
 * Gives the no-result panel of the traditional search typed access to its outer container and a
 * card view; the traditional search result binding holds an instance as emptyLayout, and nothing
 * here binds data.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/include_traditional_search_no_result: the no-result state. */
public class IncludeTraditionalSearchNoResultBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.emptyContainer, 1);
        sViewsWithIds.put(R.id.goToAmazonCardView, 2);
    }

    public final android.widget.LinearLayout emptyContainer;
    public final android.widget.LinearLayout goToAmazonCardView;

    public IncludeTraditionalSearchNoResultBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills three slots: the root, the container and the card, in that order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private IncludeTraditionalSearchNoResultBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        emptyContainer = (android.widget.LinearLayout) bindings[1];
        // Both fields are typed LinearLayout, so the card in the layout must be a LinearLayout for
        // this cast to succeed.
        goToAmazonCardView = (android.widget.LinearLayout) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any variable id is accepted; since nothing reads the value, the rebind hooks below stay
        // empty.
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
