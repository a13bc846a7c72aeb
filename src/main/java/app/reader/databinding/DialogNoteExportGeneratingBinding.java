/*
 * Finds the seven views of the export progress card by id, casts them into BlurOverlayBinding's
 * constructor and keeps only a dirty flag of its own. invalidateAll sets the flag and requests a
 * rebind. executeBindings clears it, because no view here reads a variable or an expression.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds dialog_note_export_generating, the progress card shown while notes are exported. */
public class DialogNoteExportGeneratingBinding extends BlurOverlayBinding {

    /**
     * Null because the layout includes no other layout.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        // These fill slots 1 to 7 of the array that mapBindings returns; slot 0 is the root's.
        sViewsWithIds.put(R.id.blurView, 1);
        sViewsWithIds.put(R.id.closeLayout, 2);
        sViewsWithIds.put(R.id.contentRoot, 3);
        sViewsWithIds.put(R.id.ivCover, 4);
        sViewsWithIds.put(R.id.progressBar, 5);
        sViewsWithIds.put(R.id.tvDesc, 6);
        sViewsWithIds.put(R.id.tvTitle, 7);
    }

    public DialogNoteExportGeneratingBinding(DataBindingComponent bindingComponent, View root) {
        // Array size 8: the seven views plus the root slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private DialogNoteExportGeneratingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast names the class the layout must use for that id. For example, slot 5 must be a
        // ContentLoadingProgressBar; any other class makes construction throw ClassCastException.
        super(bindingComponent, root, 0
                , (eightbitlab.com.blurview.BlurView) bindings[1]
                , (android.widget.FrameLayout) bindings[2]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (androidx.core.widget.ContentLoadingProgressBar) bindings[5]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
        );
        // Removes the layout tag that mapBindings has already consumed from the root.
        root.setTag(null);
        // Makes this binding retrievable from the root through DataBindingUtil.getBinding.
        setRootTag(root);
        // Sets the dirty flag to 1 and schedules the first pass.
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
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields were registered (the count passed up is 0), so there is no change
        // to handle.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Set back to 0 once a pass runs; hasPendingBindings then returns false until the next
        // invalidateAll.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
