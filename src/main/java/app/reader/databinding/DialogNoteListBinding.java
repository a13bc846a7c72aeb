/*
 * Hands the twenty-two views of the note list dialog to NoteListBinding after mapBindings finds
 * them by id: the header, search, note and underline tabs, list and bottom action bar. It then
 * clears the root's layout tag, tags the root with this binding and calls invalidateAll to mark
 * one pending pass. Binding passes only reset the dirty flag. The layout has no expression
 * bindings, and the zero observable-field count means onFieldChange never receives a change.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds dialog_note_list; nothing is bound by expression. */
public class DialogNoteListBinding extends NoteListBinding {

    /**
     * Null because no layout is included, so mapBindings resolves only the ids below.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        // Ids map to slots 1 to 22. Each tab has its own group of ids (layout, label, count and
        // indicator), first for notes and then for underlines, matching the superclass parameters.
        sViewsWithIds.put(R.id.titleTv, 1);
        sViewsWithIds.put(R.id.backIv, 2);
        sViewsWithIds.put(R.id.cancelTv, 3);
        sViewsWithIds.put(R.id.topMoreIv, 4);
        sViewsWithIds.put(R.id.searchEt, 5);
        sViewsWithIds.put(R.id.searchClean, 6);
        sViewsWithIds.put(R.id.noteTabLayout, 7);
        sViewsWithIds.put(R.id.noteTabTv, 8);
        sViewsWithIds.put(R.id.noteCountTv, 9);
        sViewsWithIds.put(R.id.noteIndicatorView, 10);
        sViewsWithIds.put(R.id.underlineTabLayout, 11);
        sViewsWithIds.put(R.id.underlineTabTv, 12);
        sViewsWithIds.put(R.id.underlineCountTv, 13);
        sViewsWithIds.put(R.id.underlineIndicatorView, 14);
        sViewsWithIds.put(R.id.emptyView, 15);
        sViewsWithIds.put(R.id.noteRecyclerView, 16);
        sViewsWithIds.put(R.id.bottomActionCardView, 17);
        sViewsWithIds.put(R.id.selectAllLayout, 18);
        sViewsWithIds.put(R.id.selectAllIv, 19);
        sViewsWithIds.put(R.id.selectAllTv, 20);
        sViewsWithIds.put(R.id.exportLayout, 21);
        sViewsWithIds.put(R.id.deleteLayout, 22);
    }

    public DialogNoteListBinding(DataBindingComponent bindingComponent, View root) {
        // 23 is the 22 views plus the root slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }

    private DialogNoteListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Many arguments share a type, such as the seven AppCompatTextViews and six LinearLayouts,
        // so the slot order here is all that keeps each view in its right superclass field.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[5]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
                , (android.widget.LinearLayout) bindings[7]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
                , (android.view.View) bindings[10]
                , (android.widget.LinearLayout) bindings[11]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
                , (android.view.View) bindings[14]
                , (android.widget.LinearLayout) bindings[15]
                , (androidx.recyclerview.widget.RecyclerView) bindings[16]
                , (com.google.android.material.card.MaterialCardView) bindings[17]
                , (android.widget.LinearLayout) bindings[18]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[19]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
                , (android.widget.LinearLayout) bindings[21]
                , (android.widget.LinearLayout) bindings[22]
        );
        // Clears the root's layout tag after mapBindings has read it.
        root.setTag(null);
        // Lets DataBindingUtil.getBinding(root) find this binding.
        setRootTag(root);
        // Sets the dirty flag to 1 so one pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps the flag consistent when this is called from a thread other than the one
        // running executeBindings.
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
        // No observable fields were registered, so there is no change to report.
        return false;
    }

    @Override
    protected void executeBindings() {
        // With no expressions to evaluate, a pass only clears the flag back to 0.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
