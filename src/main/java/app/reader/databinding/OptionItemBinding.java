/*
 * Binds an option row's name text view and check icon to the fields of ItemErrorOptionBinding, and
 * binds no data. A two-entry id table fixes the slots, the public constructor fills a three-slot
 * array, and the private constructor casts the slots into the parent. A lock-guarded dirty flag
 * alone tracks whether a rebind is pending.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class OptionItemBinding extends ItemErrorOptionBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout rootLayout;
    private long mDirtyFlags;

    static {
        // The name view takes slot 1 and the icon slot 2. Slot 0 is the root LinearLayout.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.tvOptionName, 1);
        sparseIntArray.put(R.id.ivCheckIcon, 2);
    }

    public OptionItemBinding(DataBindingComponent bindingComponent, View root) {
        // 3 slots: the root plus two ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3,
                sIncludes, sViewsWithIds));
    }

    private OptionItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent takes the icon first, so slot 2 becomes checkIcon and slot 1 becomes
        // optionName. This is the reverse of slot order.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[2]
                , (TextView) bindings[1]
        );
        // Starts fully dirty. invalidateAll below leaves 1L and schedules the first pass.
        this.mDirtyFlags = -1L;
        this.rootLayout = (LinearLayout) bindings[0];
        // The tag is cleared before setRootTag stores this binding on the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Reports any variable as accepted but never stores it.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Zeroes the flag; the two views are left untouched.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Scheduled after the lock is released, with the flag already 1.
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
