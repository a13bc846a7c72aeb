/*
 * Fills the view fields of ItemFontActionBinding from the row layout, and binds no variable.
 * mapBindings walks the view tree into a nine-slot array, placing eight views by id in slots 1 to
 * 8. The private constructor passes slots 0 to 8 to the superclass in that class's parameter
 * order, which is not slot order. The dirty flag only follows the rebind cycle: invalidateAll sets
 * it and schedules a rebind, and executeBindings clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.R;

/** Binding of layout/item_font_action: its views found by id; it binds no variable. */
public class ItemFontActionBindingImpl extends ItemFontActionBinding {

    /**
     * Id-to-slot table read by mapBindings. The constructor's casts use the same indexes, so
     * moving an entry to another slot would cast the wrong view into a field or throw
     * ClassCastException.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.fl_action_leading, 1);
        sViewsWithIds.put(R.id.iv_action_arrow, 2);
        sViewsWithIds.put(R.id.iv_action_icon, 3);
        sViewsWithIds.put(R.id.iv_color_auto_preview, 4);
        sViewsWithIds.put(R.id.ll_action_button, 5);
        sViewsWithIds.put(R.id.tv_action_button, 6);
        sViewsWithIds.put(R.id.tv_action_title, 7);
        sViewsWithIds.put(R.id.view_color_preview, 8);
    }

    /**
     * All bits set at first, so hasPendingBindings is true before the constructor's invalidateAll
     * narrows the flag to 1.
     */
    private long mDirtyFlags = -1L;

    public ItemFontActionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: slot 0 plus the eight id slots in the table; no table entry may exceed 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private ItemFontActionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        // The root row is slot 0 (llRoot).
        super(bindingComponent, root, 0,
                (FrameLayout) bindings[1], (AppCompatImageView) bindings[2], (AppCompatImageView) bindings[3],
                (AppCompatImageView) bindings[4], (LinearLayout) bindings[5], (LinearLayout) bindings[0],
                (AppCompatTextView) bindings[6], (AppCompatTextView) bindings[7], (View) bindings[8]);
        // Clears llRoot's plain tag before setRootTag stores this binding on the root view.
        this.llRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, so a caller can tell that no variable was taken.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only clears the flag, under the lock shared with invalidateAll, because no
            // expression is bound.
            mDirtyFlags = 0L;
        }
    }
}
