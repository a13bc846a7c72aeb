/*
 * Binds ten views of a speed-setting panel inside a RelativeLayout root to
 * SpeedSettingBaseBinding: a close image, two rows, the current-speed text, five preset speed
 * labels and a ScaleRuleView. No data is bound. The public constructor has the library fill an
 * eleven-slot array by a static id table, and the private constructor casts each slot into the
 * parent. A lock-guarded dirty flag alone tracks whether a rebind is pending.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ScaleRuleView;

public class SpeedSettingBinding extends SpeedSettingBaseBinding {

    /**
     * No included layouts, so mapBindings uses only this table.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final RelativeLayout rootLayout;
    private long mDirtyFlags;

    static {
        // Ids take slots 1 through 10 and the root slot 0. The casts rely on these numbers.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.img_slide_close, 1);
        sparseIntArray.put(R.id.ll_reading_speed, 2);
        sparseIntArray.put(R.id.tv_speed, 3);
        sparseIntArray.put(R.id.ll_default_value, 4);
        sparseIntArray.put(R.id.tv_speed_1_0, 5);
        sparseIntArray.put(R.id.tv_speed_1_2, 6);
        sparseIntArray.put(R.id.tv_speed_1_5, 7);
        sparseIntArray.put(R.id.tv_speed_2_0, 8);
        sparseIntArray.put(R.id.tv_speed_3_0, 9);
        sparseIntArray.put(R.id.scale_rule_view, 10);
    }

    public SpeedSettingBinding(DataBindingComponent bindingComponent, View root) {
        // 11 slots: the root plus ten ids, one above the highest slot, 10.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 11,
                sIncludes, sViewsWithIds));
    }

    private SpeedSettingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order follows the parent's parameters: 1, 4, 2, 10, 3, then 5 through 9. The five preset
        // labels and the current-speed text are all AppCompatTextView, and the two rows are both
        // LinearLayout. A misordered slot in either group compiles but binds the wrong view.
        super(bindingComponent, root, 0
                , (ShapeableImageView) bindings[1]
                , (LinearLayout) bindings[4]
                , (LinearLayout) bindings[2]
                , (ScaleRuleView) bindings[10]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[5]
                , (AppCompatTextView) bindings[6]
                , (AppCompatTextView) bindings[7]
                , (AppCompatTextView) bindings[8]
                , (AppCompatTextView) bindings[9]
        );
        // Fully dirty. invalidateAll below sets 1L and requests the first pass.
        this.mDirtyFlags = -1L;
        this.rootLayout = (RelativeLayout) bindings[0];
        // The tag is cleared so setRootTag can store this binding on the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for every variable and keeps nothing.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only resets the flag; no view changes.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Called after the lock is released, with the flag already 1.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so this never triggers a rebind.
        return false;
    }
}
