/*
 * Looks up the guide page's logo, images, title, eyebrow and description texts, next button and
 * skip row, and passes them to the GuideBinding parent's constructor. The view model from
 * setVariable is stored in the parent's viewModel field. Nothing in this class reads it, no
 * observable is registered, and no view is filled here.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.readify.app.cn.R;
import com.solviria.app.page.guide.GuideViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/activity_guide; the guide page sets the views itself from its view model. */
public class ActivityGuideBinding extends GuideBinding {
    /**
     * Slots 1 to 9 in the array from mapBindings; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.iv_logo, 1);
        sViewsWithIds.put(R.id.guide_description_view, 2);
        sViewsWithIds.put(R.id.guideTopBgIv, 3);
        sViewsWithIds.put(R.id.guide_title_view, 4);
        sViewsWithIds.put(R.id.iv_icon, 5);
        sViewsWithIds.put(R.id.guide_eyebrow_view, 6);
        sViewsWithIds.put(R.id.next_btn, 7);
        sViewsWithIds.put(R.id.skipLayout, 8);
        sViewsWithIds.put(R.id.skipTv, 9);
    }

    public ActivityGuideBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private ActivityGuideBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent takes the views in its own order, not by slot: the root, slot 0 cast to
        // ConstraintLayout, goes fourth, after the logo, description and top background.
        super(bindingComponent, root, 0,
                (AppCompatImageView) bindings[1], (TextView) bindings[2], (AppCompatImageView) bindings[3],
                (ConstraintLayout) bindings[0], (AppCompatTextView) bindings[4], (AppCompatImageView) bindings[5],
                (AppCompatTextView) bindings[6], (MaterialButton) bindings[7], (FrameLayout) bindings[8],
                (AppCompatTextView) bindings[9]);
        rootLayout.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only BR.guideVM is accepted; storing it triggers no rebind, and executeBindings is empty
        // anyway.
        if (variableId != BR.guideVM) return false;
        viewModel = (GuideViewModel) value;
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
