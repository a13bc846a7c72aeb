/*
 * Binds an action row layout to ItemFontActionBinding's fields. mapBindings collects the root
 * LinearLayout and eight id-marked views into a nine-slot array, and the constructor casts the
 * slots and passes them to the superclass. The root ends up in the inherited llRoot field. No
 * variables are bound, so the dirty flag only records that a rebind was requested, and
 * executeBindings clears it.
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

public class ItemColorActionBinding extends ItemFontActionBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    private long mDirtyFlags = -1L;

    static {
        // These ids fill slots 1 to 8. Slot 0 is the root, which reaches the superclass as llRoot.
        sViewsWithIds.put(R.id.tv_action_title, 1);
        sViewsWithIds.put(R.id.ll_action_button, 2);
        sViewsWithIds.put(R.id.fl_action_leading, 3);
        sViewsWithIds.put(R.id.iv_color_auto_preview, 4);
        sViewsWithIds.put(R.id.view_color_preview, 5);
        sViewsWithIds.put(R.id.iv_action_icon, 6);
        sViewsWithIds.put(R.id.tv_action_button, 7);
        sViewsWithIds.put(R.id.iv_action_arrow, 8);
    }

    public ItemColorActionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the root's slot plus the eight ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ItemColorActionBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The superclass's parameters are in alphabetical order, so slots are passed out of order.
        // Slot 3 (fl_action_leading) comes first, and slot 5 (view_color_preview) comes last as a
        // plain View. Each cast must match the inflated view's class, or construction throws
        // ClassCastException.
        super(bindingComponent, root, 0
                , (FrameLayout) bindings[3]
                , (AppCompatImageView) bindings[8]
                , (AppCompatImageView) bindings[6]
                , (AppCompatImageView) bindings[4]
                , (LinearLayout) bindings[2]
                , (LinearLayout) bindings[0]
                , (AppCompatTextView) bindings[7]
                , (AppCompatTextView) bindings[1]
                , (View) bindings[5]
        );
        // llRoot is slot 0, the root. Its tag is reset before setRootTag records this binding on
        // the root.
        this.llRoot.setTag(null);
        setRootTag(root);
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
        // Returns true for any id and stores nothing, since the class has no variable fields.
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
            // Only clears the flag; no view depends on data, so nothing is written to the views.
            mDirtyFlags = 0;
        }
    }
}
