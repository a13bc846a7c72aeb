/*
 * Exposes the views of a two-step guest onboarding dialog: a guide card with a paged banner, its
 * circle indicator and a next button, then a source card with a list and its own next button.
 * inflate goes through DataBindingUtil with this layout's id, which runs the constructor after
 * mapBindings has placed every view in an 8-slot array. No variable is bound; the code holding
 * these fields decides which card is shown and what each button does.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import com.readify.app.cn.R;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

/** Binding of layout/dialog_home_guest_onboarding: the guest onboarding: the page cards, then the source survey. */
public class GuestOnboardingBinding extends ViewDataBinding {
    /**
     * Ids for slots 1 to 7; slot 0 is the root FrameLayout, kept in rootView.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.guide_card, 1);
        sViewsWithIds.put(R.id.banner, 2);
        sViewsWithIds.put(R.id.indicator, 3);
        sViewsWithIds.put(R.id.next_btn, 4);
        sViewsWithIds.put(R.id.source_card, 5);
        sViewsWithIds.put(R.id.sourceList, 6);
        sViewsWithIds.put(R.id.source_next_btn, 7);
    }

    public final FrameLayout rootView;
    public final LinearLayout guideCard;
    public final Banner banner;
    public final CircleIndicator indicator;
    public final MaterialButton nextBtn;
    public final LinearLayout sourceCard;
    public final RecyclerView sourceList;
    public final MaterialButton sourceNextBtn;

    public GuestOnboardingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }

    private GuestOnboardingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Slot 0 is the tagged root; the cast requires the layout's root to be a FrameLayout and
        // throws ClassCastException otherwise.
        this.rootView = (FrameLayout) bindings[0];
        this.guideCard = (LinearLayout) bindings[1];
        this.banner = (Banner) bindings[2];
        this.indicator = (CircleIndicator) bindings[3];
        this.nextBtn = (MaterialButton) bindings[4];
        this.sourceCard = (LinearLayout) bindings[5];
        this.sourceList = (RecyclerView) bindings[6];
        this.sourceNextBtn = (MaterialButton) bindings[7];
        // Clears the layout tag the root carried for mapBindings, then setRootTag links the root
        // to this binding.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static GuestOnboardingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The generic return type lets DataBindingUtil's result come back as this class; a null
        // parent with attachToParent false gives a tree that is not attached to any parent.
        return DataBindingUtil.inflate(inflater, R.layout.dialog_home_guest_onboarding, parent, attachToParent);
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
