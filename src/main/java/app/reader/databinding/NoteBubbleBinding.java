/*
 * Fills the view fields of ReaderBottomBarBinding for the selection menu bubble. mapBindings walks
 * the layout into a twelve-slot array and places five views by id at slots 1, 3, 7, 8 and 9. Slots
 * 2, 4, 5, 6, 10 and 11 are left for views reached through the layout's tags. The private
 * constructor passes slots 1 to 11 in order to the superclass, then tags the root and schedules a
 * first pass, which only clears the dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

/** Binds popup_selection_menu, the selection menu bubble: note area, scrolling menu row and its arrows. Views without an id are found by their binding tags. */
public class NoteBubbleBinding extends ReaderBottomBarBinding {

    private static final IncludedLayouts sIncludes = null;
    /**
     * Lists only the views that have ids; any slot missing from here must be filled through a tag,
     * or the constructor passes null for it.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.ivClose, 1);
        sViewsWithIds.put(R.id.ivShare, 3);
        sViewsWithIds.put(R.id.viewDivider, 7);
        sViewsWithIds.put(R.id.noteLayout, 8);
        sViewsWithIds.put(R.id.tvTitle, 9);
    }

    public NoteBubbleBinding(DataBindingComponent bindingComponent, View root) {
        // Twelve slots, of which slot 0 is never passed to the superclass and slots 1 to 11 are.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private NoteBubbleBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view type at its slot; for example, slot 11 must be a
        // HorizontalScrollView, or construction throws ClassCastException.
        super(bindingComponent, root, 0
                , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
                , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
                , (android.widget.LinearLayout) bindings[5]
                , (android.widget.LinearLayout) bindings[6]
                , (android.view.View) bindings[7]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
                , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
                , (android.widget.FrameLayout) bindings[10]
                , (android.widget.HorizontalScrollView) bindings[11]
        );
        // Clears the root's plain tag before setRootTag stores this binding on the root.
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Value 1 only makes hasPendingBindings true; no bit is read during the pass.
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
        // Resets the flag under the same lock as invalidateAll; nothing else is bound.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
