/*
 * Gives typed access to the views of one group row: the row layout, its icon, the group name, a
 * check image and a bottom line view. The constructor takes them from the array mapBindings fills,
 * using the indices in the static table. Nothing is bound from data, so whoever holds the binding
 * sets text, images and visibility on these fields directly.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;

/** Binding of layout/item_home_select_group: a group to move books to. */
public class ItemHomeSelectGroupBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Each value is the index the constructor reads from the mapped array. The array has 6
        // slots with the root at slot 0, so the values run from 1 to 5 and must stay unique.
        sViewsWithIds.put(R.id.llSelectGroupRoot, 1);
        sViewsWithIds.put(R.id.ivSelectIcon, 2);
        sViewsWithIds.put(R.id.tvGroupName, 3);
        sViewsWithIds.put(R.id.ivCheck, 4);
        sViewsWithIds.put(R.id.vBottomLine, 5);
    }

    public final LinearLayout rootView;
    public final LinearLayout llSelectGroupRoot;
    public final AppCompatImageView ivSelectIcon;
    public final AppCompatTextView tvGroupName;
    public final AppCompatImageView ivCheck;
    public final View vBottomLine;

    public ItemHomeSelectGroupBinding(DataBindingComponent bindingComponent, View root) {
        // The size 6 is one slot for the root plus five for the table entries. Adding a table
        // entry without raising this number would push its index out of range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private ItemHomeSelectGroupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.llSelectGroupRoot = (LinearLayout) bindings[1];
        this.ivSelectIcon = (AppCompatImageView) bindings[2];
        this.tvGroupName = (AppCompatTextView) bindings[3];
        this.ivCheck = (AppCompatImageView) bindings[4];
        this.vBottomLine = (View) bindings[5];
        // The root's own tag is cleared and setRootTag then tags it with this binding, so
        // DataBindingUtil can return the binding for the view.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeSelectGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_select_group, parent, attachToParent);
    }

    /**
     * This layout declares no variable, so every id is refused with false.
     */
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
