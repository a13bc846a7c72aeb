/*
 * Finds the note editor's eight views by id and passes them to DialogEditNoteBinding in its
 * parameter order. It clears the root's layout tag, sets this binding as the root's tag and calls
 * invalidateAll to mark a pending pass. No view takes an expression and no observable field is
 * watched, so that pass only resets mDirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds dialog_edit_note; nothing is bound by expression. */
public class DialogEditNoteBindingImpl extends DialogEditNoteBinding {

    /**
     * There are no included layouts, so mapBindings gets null and looks only at the ids below.
     */
    private static final IncludedLayouts sIncludes = null;
    /**
     * Each id's slot becomes its position in the superclass constructor call; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Holds -1 until the constructor's invalidateAll sets it to 1; executeBindings later clears it
     * to 0.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.cancelNoteTv, 2);
        sViewsWithIds.put(R.id.noteEt, 3);
        // The layout's quotePageTv view fills slot 4, which the constructor passes on as
        // pageNumberTv.
        sViewsWithIds.put(R.id.quotePageTv, 4);
        sViewsWithIds.put(R.id.quoteChapterTv, 5);
        sViewsWithIds.put(R.id.quoteIconIv, 6);
        sViewsWithIds.put(R.id.quoteTv, 7);
        sViewsWithIds.put(R.id.submitNoteTv, 8);
    }

    public DialogEditNoteBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Nine slots: the root at 0 plus the eight views at 1 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private DialogEditNoteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.view.View) bindings[1]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[3]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
        );
        // Clears the layout tag on the root after mapBindings has read it.
        root.setTag(null);
        // Makes DataBindingUtil.getBinding(root) return this binding.
        setRootTag(root);
        // Leaves mDirtyFlags at 1, so hasPendingBindings is true until the first executeBindings.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        // With nothing to bind, the pass only resets the flag, and hasPendingBindings then returns
        // false.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
