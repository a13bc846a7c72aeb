/*
 * Looks up a section header's title view by id and exposes it together with the root. It takes no
 * variables, so the header text is set directly on headerTitleTv by whoever holds the binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;

/** Binding of layout/item_home_page_common_header: a section title. */
public class ItemHomePageCommonHeaderBinding extends ViewDataBinding {
    /**
     * Puts headerTitleTv in slot 1 after the root in slot 0. The count of 2 passed to mapBindings
     * must match.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.headerTitleTv, 1);
    }

    public final LinearLayout rootView;
    public final AppCompatTextView headerTitleTv;

    public ItemHomePageCommonHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ItemHomePageCommonHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.headerTitleTv = (AppCompatTextView) bindings[1];
        // The root's layout tag is cleared once mapping is done, then the root is tagged with this
        // binding.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomePageCommonHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Returns the binding the library's mapper makes for item_home_page_common_header.
        // attachToParent decides whether the root is added to parent.
        return DataBindingUtil.inflate(inflater, R.layout.item_home_page_common_header, parent, attachToParent);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
