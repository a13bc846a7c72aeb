/*
 * Binds the single-note dialog by finding thirteen views by id and passing them, cast to their
 * widget types, to ScrollableDialogBaseBinding. The table maps each id from the reader module's R
 * to a slot, and mapBindings fills a 14-slot array. The constructor then hands slots 1 to 13 over
 * in order. No variables or observed fields exist, so rebinding only sets and clears the dirty
 * flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds dialog_single_note: the note above its quoted text, each in its own scroll view. */
public class DialogSingleNoteBinding extends ScrollableDialogBaseBinding {

    /**
     * There are no included layouts, so mapBindings receives null and binds none.
     */
    private static final IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * -1 means the binding is dirty until the first executeBindings runs.
     */
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.blurView, 1);
        sViewsWithIds.put(R.id.closeIv, 2);
        sViewsWithIds.put(R.id.contentRoot, 3);
        sViewsWithIds.put(R.id.slideCloseIv, 4);
        sViewsWithIds.put(R.id.gestureRootView, 5);
        sViewsWithIds.put(R.id.noteScroll, 6);
        sViewsWithIds.put(R.id.noteTv, 7);
        sViewsWithIds.put(R.id.quoteCardView, 8);
        sViewsWithIds.put(R.id.quoteScroll, 9);
        sViewsWithIds.put(R.id.quoteTv, 10);
        sViewsWithIds.put(R.id.actionContainer, 11);
        sViewsWithIds.put(R.id.editIv, 12);
        sViewsWithIds.put(R.id.tvTitle, 13);
    }

    public DialogSingleNoteBinding(DataBindingComponent bindingComponent, View root) {
        // 14 slots cover index 0 plus the ids mapped to 1 through 13.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private DialogSingleNoteBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts fix each slot's widget type and must follow the base constructor's parameter
        // order. Slots 6 and 9 are the note and quote scroll views, and 7 and 10 are their text
        // views.
        super(bindingComponent, root, 0
                , (eightbitlab.com.blurview.BlurView) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
                , (android.widget.LinearLayout) bindings[3]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout) bindings[5]
                , (android.widget.ScrollView) bindings[6]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
                , (com.google.android.material.card.MaterialCardView) bindings[8]
                , (android.widget.ScrollView) bindings[9]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
                , (android.widget.FrameLayout) bindings[11]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[12]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
        );
        // Clears the root's plain view tag; setRootTag then stores the binding on the root under
        // its own key.
        root.setTag(null);
        setRootTag(root);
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
        // Returns true for any id, although nothing is stored and no flag is set.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
