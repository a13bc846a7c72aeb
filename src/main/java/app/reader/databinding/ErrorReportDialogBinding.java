/*
 * Binds nine views of an error-report dialog to ErrorReportBaseBinding: a title, a close icon, an
 * options list, an "other" row with its check icon and text input, and cancel and confirm buttons.
 * No data is bound. A static table fixes the slots, the public constructor fills a ten-slot array
 * from the tree, and the private constructor casts the slots into the parent. A dirty flag guarded
 * by this object's lock is the only state left afterwards.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MidThicknessTextView;
import com.solviria.app.reader.R;

public class ErrorReportDialogBinding extends ErrorReportBaseBinding {

    /**
     * No included layouts, so mapBindings only looks for the table's ids.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout rootLayout;
    private long mDirtyFlags;

    static {
        // The root takes slot 0 and these ids take slots 1 through 9. The casts in the private
        // constructor rely on these exact numbers.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.tvTitle, 1);
        sparseIntArray.put(R.id.ivClose, 2);
        sparseIntArray.put(R.id.rvErrorOptions, 3);
        sparseIntArray.put(R.id.llOtherOption, 4);
        sparseIntArray.put(R.id.tvOtherOption, 5);
        sparseIntArray.put(R.id.ivOtherCheckIcon, 6);
        sparseIntArray.put(R.id.etOtherInput, 7);
        sparseIntArray.put(R.id.btnCancel, 8);
        sparseIntArray.put(R.id.btnConfirm, 9);
    }

    public ErrorReportDialogBinding(DataBindingComponent bindingComponent, View root) {
        // 10 = root slot plus nine ids, one above the highest slot, 9.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 10,
                sIncludes, sViewsWithIds));
    }

    private ErrorReportDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the parent's parameters. Cancel (slot 8) and confirm (slot 9)
        // come first and share a type, so swapping them compiles but wires each click to the other
        // button. Likewise the close icon (2) and check icon (6) are both AppCompatImageView.
        super(bindingComponent, root, 0

                , (MaterialButton) bindings[8]
                , (MaterialButton) bindings[9]
                , (AppCompatEditText) bindings[7]
                , (AppCompatImageView) bindings[2]
                , (AppCompatImageView) bindings[6]
                , (LinearLayout) bindings[4]
                , (RecyclerView) bindings[3]
                , (TextView) bindings[5]
                , (MidThicknessTextView) bindings[1]

        );
        // Fully dirty until invalidateAll below sets the flag to 1L and requests the first pass.
        this.mDirtyFlags = -1L;

        this.rootLayout = (LinearLayout) bindings[0];
        // The tag is cleared so setRootTag can store this binding on the root.
        this.rootLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Reports success for any variable id and discards the value.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // A pass zeroes the flag and updates no view.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Requested after the lock is released, with the flag already 1.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Pending whenever the flag is nonzero.
            if (this.mDirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so field changes never rebind.
        return false;
    }
}
