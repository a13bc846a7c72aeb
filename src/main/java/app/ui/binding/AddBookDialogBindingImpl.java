/*
 * Builds the add-book dialog binding from an inflated view. A static table maps each view id to a
 * slot, ViewDataBinding.mapBindings fills a 13-slot array from the view tree, and the private
 * constructor casts each slot to the type the abstract parent expects. The layout has no
 * variables, so the dirty flag only records whether the first bind pass has run. The constructor's
 * invalidateAll sets the flag and requests a rebind, and executeBindings clears it without
 * touching any view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

public class AddBookDialogBindingImpl extends AddBookDialogBinding {

    /**
     * Starts at -1 with every bit set, so hasPendingBindings already answers true before
     * invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id maps to its slot in the mapBindings array. Slot 0 is the root and has no entry
        // here, so the constructor reads the root from objArr[0] and the other views from these
        // numbers.
        sViewsWithIds.put(R.id.dialogCard, 1);
        sViewsWithIds.put(R.id.tvDialogTitle, 2);
        sViewsWithIds.put(R.id.tvTitleLabel, 3);
        sViewsWithIds.put(R.id.titleInputCard, 4);
        sViewsWithIds.put(R.id.etTitle, 5);
        sViewsWithIds.put(R.id.tvAuthorLabel, 6);
        sViewsWithIds.put(R.id.authorCard, 7);
        sViewsWithIds.put(R.id.etAuthor, 8);
        sViewsWithIds.put(R.id.tvAddedLabel, 9);
        sViewsWithIds.put(R.id.tvAdded, 10);
        sViewsWithIds.put(R.id.btnCancel, 11);
        sViewsWithIds.put(R.id.btnSave, 12);
    }

    private final FrameLayout rootLayout;

    public AddBookDialogBindingImpl(DataBindingComponent component, View view) {
        // 13 slots hold the root plus the 12 ids in sViewsWithIds.
        this(component, view, ViewDataBinding.mapBindings(component, view, 13, sIncludes, sViewsWithIds));
    }

    private AddBookDialogBindingImpl(DataBindingComponent component, View view, Object[] objArr) {
        // Casts follow the parent constructor's parameter order, not slot order: slot 7 (the
        // author card) comes first, then slots 11 and 12 for cancel and save.
        super(component, view, 0, (MaterialCardView) objArr[7],
                (MaterialButton) objArr[11], (MaterialButton) objArr[12], (MaterialCardView) objArr[1],
                (ActionEditText) objArr[8], (ActionEditText) objArr[5], (MaterialCardView) objArr[4], (AppCompatTextView) objArr[10],
                (AppCompatTextView) objArr[9], (AppCompatTextView) objArr[6], (AppCompatTextView) objArr[2], (AppCompatTextView) objArr[3]);

        this.rootLayout = (FrameLayout) objArr[0];
        this.rootLayout.setTag(null);
        this.setRootTag(view);

        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }

        this.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Returns true for any variable id and stores nothing, because this binding has no
        // variable fields.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0L;
        }

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true from construction until the first executeBindings call clears the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }
}
