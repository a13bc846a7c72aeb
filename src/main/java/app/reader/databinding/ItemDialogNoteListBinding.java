/*
 * Finds the four views of a note row by id and exposes them as fields, while a dirty flag follows
 * the framework's rebind cycle even though no expression is bound. The public constructor has
 * mapBindings walk the row into a five-slot array. The private one casts slots 1 to 4 into the
 * fields, tags the root and calls invalidateAll, which marks work and schedules a rebind.
 * executeBindings then only resets the flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds item_dialog_note_list, one note or underline row of the note list. */
public class ItemDialogNoteListBinding extends ViewDataBinding {

    private static final IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array; no id is given slot 0, and the
     * constructor reads slots 1 to 4 back by these same numbers.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public final androidx.appcompat.widget.AppCompatTextView quoteTv;
    public final androidx.appcompat.widget.AppCompatTextView noteTv;
    public final androidx.appcompat.widget.AppCompatImageView ivChecked;
    public final androidx.appcompat.widget.AppCompatImageView deleteIv;
    /**
     * Starts with every bit set, so the binding reads as pending until invalidateAll sets it to 1
     * and executeBindings clears it.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.quoteTv, 1);
        sViewsWithIds.put(R.id.noteTv, 2);
        sViewsWithIds.put(R.id.ivChecked, 3);
        sViewsWithIds.put(R.id.deleteIv, 4);
    }

    public ItemDialogNoteListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ItemDialogNoteListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.quoteTv = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.noteTv = (androidx.appcompat.widget.AppCompatTextView) bindings[2];
        this.ivChecked = (androidx.appcompat.widget.AppCompatImageView) bindings[3];
        this.deleteIv = (androidx.appcompat.widget.AppCompatImageView) bindings[4];
        // Clears the root's plain tag before setRootTag stores this binding on the root.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value will do, because executeBindings never tests which bit is set; it
            // only needs the flag to be nonzero to count as pending.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reset under the same lock that invalidateAll and hasPendingBindings use, so a 64-bit
        // write is never seen half done; with nothing bound, this is the whole pass.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
