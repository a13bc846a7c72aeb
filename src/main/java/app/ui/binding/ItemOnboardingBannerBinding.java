/*
 * Gives typed access to one guest onboarding page: its image and three text views, an eyebrow, a
 * title and a description. The views come from the array mapBindings builds, with the root at slot
 * 0 and the rest at the table's indices. The binding holds no variable and evaluates nothing, so
 * whoever shows the page fills these views itself.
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

/** Binding of layout/item_home_guest_onboarding_page: one page of the guest onboarding. */
public class ItemOnboardingBannerBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The values are slot indices into the 5-slot mapped array and must match the casts in the
        // constructor.
        sViewsWithIds.put(R.id.ivImage, 1);
        sViewsWithIds.put(R.id.tvEyebrow, 2);
        sViewsWithIds.put(R.id.tvTitle, 3);
        sViewsWithIds.put(R.id.tvDescription, 4);
    }

    public final LinearLayout rootView;
    public final AppCompatImageView ivImage;
    public final AppCompatTextView tvEyebrow;
    public final AppCompatTextView tvTitle;
    public final AppCompatTextView tvDescription;

    public ItemOnboardingBannerBinding(DataBindingComponent bindingComponent, View root) {
        // The size 5 is the root slot plus the four views in the table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private ItemOnboardingBannerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.ivImage = (AppCompatImageView) bindings[1];
        this.tvEyebrow = (AppCompatTextView) bindings[2];
        this.tvTitle = (AppCompatTextView) bindings[3];
        this.tvDescription = (AppCompatTextView) bindings[4];
        // Clearing the root's tag and then calling setRootTag lets DataBindingUtil map the view
        // back to this binding.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemOnboardingBannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_guest_onboarding_page, parent, attachToParent);
    }

    /**
     * The layout declares no variable, so every id is refused.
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
