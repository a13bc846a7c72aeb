/*
 * Binds eleven views of a colour-choosing layout (two gradient sliders, a recent-colours list,
 * labels and a save button) to the fields of ColorPickerBaseBinding. It attaches no data to them.
 * A static id table fixes each view's slot. The public constructor lets the library fill a slot
 * array from the inflated tree, and the private constructor casts those slots into the parent.
 * From then on, a lock-guarded dirty flag alone tracks whether a rebind is pending.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

public class ColorPickerBinding extends ColorPickerBaseBinding {

    /**
     * No included layouts, so only the ids in the table are looked up.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout rootLayout;
    private long mDirtyFlags;

    static {
        // Slots 1 through 11 belong to these ids and slot 0 to the root. The casts below depend on
        // these numbers.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.ll_back, 1);
        sparseIntArray.put(R.id.iv_back, 2);
        sparseIntArray.put(R.id.tv_title, 3);
        sparseIntArray.put(R.id.color_content_scroll, 4);
        sparseIntArray.put(R.id.tv_color_label, 5);
        sparseIntArray.put(R.id.hue_slider, 6);
        sparseIntArray.put(R.id.tv_lightness_label, 7);
        sparseIntArray.put(R.id.lightness_slider, 8);
        sparseIntArray.put(R.id.tv_recent_label, 9);
        sparseIntArray.put(R.id.rv_recent_colors, 10);
        sparseIntArray.put(R.id.btn_save_color, 11);
    }

    public ColorPickerBinding(DataBindingComponent bindingComponent, View root) {
        // 12 slots: one for the root plus eleven ids, one more than the highest slot, 11.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12,
                sIncludes, sViewsWithIds));
    }

    private ColorPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the parent constructor. The save button from slot 11 comes first,
        // then the scroll view from slot 4. The two ColorGradientSliderView slots, 6 and 8, are
        // not adjacent in the list, and a swap between them would compile and bind the wrong
        // slider.
        super(bindingComponent, root, 0
                , (MaterialButton) bindings[11]
                , (NestedScrollView) bindings[4]
                , (ColorGradientSliderView) bindings[6]
                , (AppCompatImageView) bindings[2]
                , (ColorGradientSliderView) bindings[8]
                , (LinearLayout) bindings[1]
                , (SelectableLinearLayout) bindings[10]
                , (AppCompatTextView) bindings[5]
                , (AppCompatTextView) bindings[7]
                , (AppCompatTextView) bindings[9]
                , (AppCompatTextView) bindings[3]
        );
        // Every bit is set dirty here, then invalidateAll narrows the flag to 1L and requests the
        // first pass.
        this.mDirtyFlags = -1L;
        this.rootLayout = (ConstraintLayout) bindings[0];
        // Clearing the tag lets setRootTag store this binding on the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts any variable id without keeping the value, so nothing is ever bound from a
        // variable.
        return true;
    }

    @Override
    protected void executeBindings() {
        // A pass only zeroes the flag. No view is updated.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Scheduled outside the lock. The flag already reads 1, so hasPendingBindings is true
        // until the pass runs.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero means a pass is still owed.
            if (this.mDirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so field changes never request a rebind.
        return false;
    }
}
