/*
 * Passes the eight views of the export-success screen, found by id, to NoteExportSuccessBinding,
 * then tags the root and schedules one binding pass. Its own state is a single dirty flag:
 * invalidateAll sets it to 1, hasPendingBindings reads it and executeBindings clears it.
 * executeBindings binds nothing else, because the layout has no expressions or observable fields.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds dialog_note_export_success; nothing is bound by expression. */
public class DialogNoteExportSuccessBinding extends NoteExportSuccessBinding {

    /**
     * Null because the layout includes no other layout.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        // Each slot number fixes where its view lands in the superclass constructor's argument
        // list.
        sViewsWithIds.put(R.id.backIv, 1);
        sViewsWithIds.put(R.id.btnSaveFile, 2);
        sViewsWithIds.put(R.id.btnShare, 3);
        sViewsWithIds.put(R.id.tvFileName, 4);
        sViewsWithIds.put(R.id.tvFileDesc, 5);
        sViewsWithIds.put(R.id.blur, 6);
        sViewsWithIds.put(R.id.fileCardView, 7);
        sViewsWithIds.put(R.id.ivCover, 8);
    }

    public DialogNoteExportSuccessBinding(DataBindingComponent bindingComponent, View root) {
        // 9 is the root slot 0 plus slots 1 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private DialogNoteExportSuccessBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // btnSaveFile and btnShare are both cast to LinearLayout, so the layout must declare them
        // as LinearLayout or a subclass; any other class makes this cast throw.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
                , (android.widget.LinearLayout) bindings[2]
                , (android.widget.LinearLayout) bindings[3]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
                , (eightbitlab.com.blurview.BlurView) bindings[6]
                , (com.google.android.material.card.MaterialCardView) bindings[7]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
        );
        // Clears the root's layout tag once mapBindings has read it.
        root.setTag(null);
        // Registers this binding on the root for DataBindingUtil.getBinding.
        setRootTag(root);
        // Marks one pending pass by setting the flag to 1.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps this write consistent with the reads in hasPendingBindings and the reset
        // in executeBindings.
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // True from construction until the first executeBindings, and again after each
        // invalidateAll.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing else to bind, so the pass only resets the flag.
            mDirtyFlags = 0;
        }
    }
}
