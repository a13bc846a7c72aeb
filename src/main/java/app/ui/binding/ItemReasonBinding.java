/*
 * Gives typed access to one reason row: its icon, title, radio image, an edit text and a count
 * text, all read once in the constructor from the array mapBindings fills. Nothing is bound from
 * data. The owner of the row therefore sets the radio image, shows or hides the input and updates
 * the count text itself.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;

/** Binding of layout/item_home_guest_onboarding_source: a reason to choose, with a text box for another. */
public class ItemReasonBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The values are the slot indices 1 to 6 that the constructor reads from a 7-slot array.
        // Note that the view with id iv_icon lands in the field ivIcon.
        sViewsWithIds.put(R.id.llReasonItem, 1);
        sViewsWithIds.put(R.id.iv_icon, 2);
        sViewsWithIds.put(R.id.tvTitle, 3);
        sViewsWithIds.put(R.id.ivRadio, 4);
        sViewsWithIds.put(R.id.etOtherInput, 5);
        sViewsWithIds.put(R.id.tvInputCount, 6);
    }

    public final LinearLayout rootView;
    public final LinearLayout llReasonItem;
    public final AppCompatImageView ivIcon;
    public final AppCompatTextView tvTitle;
    public final AppCompatImageView ivRadio;
    public final AppCompatEditText etOtherInput;
    public final AppCompatTextView tvInputCount;

    public ItemReasonBinding(DataBindingComponent bindingComponent, View root) {
        // The size 7 is the root slot plus the six views in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private ItemReasonBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.llReasonItem = (LinearLayout) bindings[1];
        this.ivIcon = (AppCompatImageView) bindings[2];
        this.tvTitle = (AppCompatTextView) bindings[3];
        this.ivRadio = (AppCompatImageView) bindings[4];
        this.etOtherInput = (AppCompatEditText) bindings[5];
        this.tvInputCount = (AppCompatTextView) bindings[6];
        // Clearing the root's tag before setRootTag leaves the root tagged with this binding, so
        // DataBindingUtil can find it from the view.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemReasonBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_guest_onboarding_source, parent, attachToParent);
    }

    /**
     * No variable exists for this layout, so each id is refused with false.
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
