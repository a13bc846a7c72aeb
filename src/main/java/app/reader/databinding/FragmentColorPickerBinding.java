/*
 * Binds the color picker screen. The constructor has mapBindings collect the root and sixteen
 * id-marked views into a 17-slot array, casts each slot to its widget type and passes them to
 * FragmentFontColorBinding, whose public fields then expose them. The root ConstraintLayout is
 * kept in a private field of its own, because the superclass takes no root argument. No binding
 * variables exist, so invalidateAll, hasPendingBindings and executeBindings only set, test and
 * clear one dirty bit, and setVariable returns true for any id without storing anything.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

public class FragmentColorPickerBinding extends FragmentFontColorBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    /**
     * Starts at -1 so every bit reads as dirty until the constructor's invalidateAll narrows the
     * flags to 0x1.
     */
    private long mDirtyFlags = -1L;

    static {
        // Slots 1 to 16 come from these ids, and slot 0 is the root. Slot 15 comes from
        // rv_recent_colors and is cast to SelectableLinearLayout for rvRecentColors, so the view
        // with that id must be of that type.
        sViewsWithIds.put(R.id.ll_back, 1);
        sViewsWithIds.put(R.id.iv_back, 2);
        sViewsWithIds.put(R.id.tv_title, 3);
        sViewsWithIds.put(R.id.color_content_scroll, 4);
        sViewsWithIds.put(R.id.color_content_container, 5);
        sViewsWithIds.put(R.id.tv_auto_label, 6);
        sViewsWithIds.put(R.id.switch_auto, 7);
        sViewsWithIds.put(R.id.color_control_container, 8);
        sViewsWithIds.put(R.id.color_control_content, 9);
        sViewsWithIds.put(R.id.tv_color_label, 10);
        sViewsWithIds.put(R.id.hue_slider, 11);
        sViewsWithIds.put(R.id.tv_lightness_label, 12);
        sViewsWithIds.put(R.id.lightness_slider, 13);
        sViewsWithIds.put(R.id.tv_recent_label, 14);
        sViewsWithIds.put(R.id.rv_recent_colors, 15);
        sViewsWithIds.put(R.id.btn_apply_color, 16);
    }

    public FragmentColorPickerBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 is the root's slot 0 plus the sixteen ids from the static block.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }

    private FragmentColorPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass's parameter order, not slot order. Slot 16
        // (btn_apply_color) comes first as btnApplyColor and slot 3 (tv_title) comes last as
        // tvTitle. A cast that doesn't match the inflated view's class throws ClassCastException
        // here.
        super(bindingComponent, root, 0
                , (MaterialButton) bindings[16]
                , (ConstraintLayout) bindings[5]
                , (NestedScrollView) bindings[4]
                , (FrameLayout) bindings[8]
                , (ConstraintLayout) bindings[9]
                , (ColorGradientSliderView) bindings[11]
                , (AppCompatImageView) bindings[2]
                , (ColorGradientSliderView) bindings[13]
                , (LinearLayout) bindings[1]
                , (SelectableLinearLayout) bindings[15]
                , (Switch) bindings[7]
                , (AppCompatTextView) bindings[6]
                , (AppCompatTextView) bindings[10]
                , (AppCompatTextView) bindings[12]
                , (AppCompatTextView) bindings[14]
                , (AppCompatTextView) bindings[3]
        );
        // Slot 0 has no id entry. mapBindings fills it with the layout root, which this class
        // exposes only through this private field.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests a rebind so that the first executeBindings pass
        // runs. Here that pass only clears the flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports every id as set and keeps nothing, because this class has no variable fields.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag makes hasPendingBindings return false. No view is updated, because
            // no expression reads any state.
            mDirtyFlags = 0;
        }
    }
}
