/*
 * Binds nineteen views of a layout to the fields of FragmentCustomBackgroundBinding and binds no
 * data to them. A static table gives each view id a fixed slot. The public constructor has the
 * library walk the inflated tree into an array by that table. The private constructor casts each
 * slot into the parent's fields. After that, the only state is a dirty flag guarded by this
 * object's lock: invalidateAll sets it, executeBindings clears it, and hasPendingBindings reports
 * it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.CustomBackgroundSliderView;

public class BackgroundPickerBinding extends FragmentCustomBackgroundBinding {

    /**
     * With no included layouts, mapBindings looks up only the ids listed in sViewsWithIds.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final ConstraintLayout rootLayout;
    private long mDirtyFlags;

    static {
        // Slot 0 is kept for the root view. Each id below owns a fixed slot, and the private
        // constructor reads exactly those slots, so a renumbered entry must be matched by its
        // cast.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.ll_back, 1);
        sparseIntArray.put(R.id.iv_back, 2);
        sparseIntArray.put(R.id.tv_title, 3);
        sparseIntArray.put(R.id.background_content_scroll, 4);
        sparseIntArray.put(R.id.card_preview, 5);
        sparseIntArray.put(R.id.iv_preview, 6);
        sparseIntArray.put(R.id.iv_preview_drag, 7);
        sparseIntArray.put(R.id.view_preview_tint, 8);
        sparseIntArray.put(R.id.tv_drag_hint, 9);
        sparseIntArray.put(R.id.card_upload, 10);
        sparseIntArray.put(R.id.tv_upload_title, 11);
        sparseIntArray.put(R.id.tv_upload_subtitle, 12);
        sparseIntArray.put(R.id.rv_recent_images, 13);
        sparseIntArray.put(R.id.background_picker_bottom_barrier, 14);
        sparseIntArray.put(R.id.tv_blur_label, 15);
        sparseIntArray.put(R.id.seek_blur, 16);
        sparseIntArray.put(R.id.tv_opacity_label, 17);
        sparseIntArray.put(R.id.seek_opacity, 18);
        sparseIntArray.put(R.id.btn_apply_background, 19);
    }

    public BackgroundPickerBinding(DataBindingComponent bindingComponent, View root) {
        // 20 is the array size: the root in slot 0 plus the 19 ids in slots 1 through 19. It must
        // stay one more than the highest slot used.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 20,
                sIncludes, sViewsWithIds));
    }

    private BackgroundPickerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the parent constructor's parameter order, not slot order. For
        // example, slot 16 (R.id.seek_blur) is the eleventh view argument and becomes blurSlider.
        // A slot of the wrong type throws ClassCastException, while a slot of the same type
        // silently binds the wrong view.
        super(bindingComponent, root, 0
                , (NestedScrollView) bindings[4]
                , (Barrier) bindings[14]
                , (MaterialButton) bindings[19]
                , (MaterialCardView) bindings[5]
                , (MaterialCardView) bindings[10]
                , (AppCompatImageView) bindings[2]
                , (AppCompatImageView) bindings[6]
                , (AppCompatImageView) bindings[7]
                , (LinearLayout) bindings[1]
                , (RecyclerView) bindings[13]
                , (CustomBackgroundSliderView) bindings[16]
                , (CustomBackgroundSliderView) bindings[18]
                , (AppCompatTextView) bindings[15]
                , (AppCompatTextView) bindings[9]
                , (AppCompatTextView) bindings[17]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[12]
                , (AppCompatTextView) bindings[11]
                , (View) bindings[8]
        );
        // -1L marks every flag bit dirty. invalidateAll at the end replaces it with 1L and
        // schedules the first pass.
        this.mDirtyFlags = -1L;
        this.rootLayout = (ConstraintLayout) bindings[0];
        // The root's tag is cleared before setRootTag stores this binding on the root view, so the
        // binding can later be found from that view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any variableId and stores nothing, so no variable ever changes what the
        // views show.
        return true;
    }

    @Override
    protected void executeBindings() {
        // The only work is resetting the flag to zero. No view is touched, and afterwards
        // hasPendingBindings answers false.
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // requestRebind is called after the lock is released. The flag is already 1 by then, so a
        // pending check made in between still sees work left.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero value, -1 as well as 1, counts as pending.
            if (this.mDirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With localFieldCount 0 nothing is observed, so this never asks for a rebind.
        return false;
    }
}
