/*
 * Binds the title, description, button row and two buttons of a confirm-style dialog layout to
 * ConfirmDialogBaseBinding, passing the root on as one of the parent's views. Data is never bound.
 * A lock-guarded dirty flag alone tracks whether a rebind is pending, and executeBindings just
 * clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.reader.R;

public class ConfirmDialogBinding extends ConfirmDialogBaseBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;

    static {
        // Slots 1 through 5 hold these ids. Slot 0 is the root, which the private constructor
        // hands to the parent as a LinearLayout.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.tvTitle, 1);
        sparseIntArray.put(R.id.tvDesc, 2);
        sparseIntArray.put(R.id.buttonLayout, 3);
        sparseIntArray.put(R.id.btnCancel, 4);
        sparseIntArray.put(R.id.btnDelete, 5);
    }

    public ConfirmDialogBinding(DataBindingComponent bindingComponent, View root) {
        // 6 slots: the root plus five ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6,
                sIncludes, sViewsWithIds));
    }

    private ConfirmDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Order is set by the parent's parameters: buttons from slots 4 and 5, the button row from
        // 3, the root from 0, then the text views from 2 and 1. The two MaterialButtons share a
        // type, so swapping them compiles silently.
        super(bindingComponent, root, 0
                , (MaterialButton) bindings[4]
                , (MaterialButton) bindings[5]
                , (LinearLayout) bindings[3]
                , (LinearLayout) bindings[0]
                , (AppCompatTextView) bindings[2]
                , (AppCompatTextView) bindings[1]
        );
        // Starts fully dirty. invalidateAll below resets the flag to 1L and schedules the first
        // pass.
        this.mDirtyFlags = -1L;
        // The root view is held by the base class.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // True for every id and nothing stored.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only the flag is reset, so a pass leaves the views as inflated.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Called after the lock is released, once the flag already reads 1.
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
        return false;
    }
}
