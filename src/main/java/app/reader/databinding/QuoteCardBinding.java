/*
 * Binds six views of a quote card inside a root FrameLayout to QuoteCardBaseBinding: a panel, an
 * update-time text, a "more" icon and its touch view, a selection icon and the quote text. Data is
 * never bound. A static table fixes the slots, and the public constructor has the library fill a
 * seven-slot array. The private constructor casts the slots into the parent, leaving a
 * lock-guarded dirty flag as the only state.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class QuoteCardBinding extends QuoteCardBaseBinding {

    /**
     * No included layouts; only the six listed ids are looked up.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final FrameLayout rootLayout;
    private long mDirtyFlags;

    static {
        // Slots 1 through 6 hold these ids and slot 0 the root. The casts below read these exact
        // numbers.
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.panelCardView, 1);
        sparseIntArray.put(R.id.updateTimeTv, 2);
        sparseIntArray.put(R.id.moreIv, 3);
        sparseIntArray.put(R.id.moreTouchView, 4);
        sparseIntArray.put(R.id.selectionIv, 5);
        sparseIntArray.put(R.id.quoteTv, 6);
    }

    public QuoteCardBinding(DataBindingComponent bindingComponent, View root) {
        // 7 slots: the root plus six ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7,
                sIncludes, sViewsWithIds));
    }

    private QuoteCardBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Follows the parent's parameter order: 3, 4, 1, 6, 5, 2. Slot 4 is cast to
        // AppCompatImageButton, so the view with R.id.moreTouchView must be of that type. The
        // "more" icon (3) and selection icon (5) are both AppCompatImageView, so swapping them
        // compiles silently.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[3]
                , (AppCompatImageButton) bindings[4]
                , (ConstraintLayout) bindings[1]
                , (AppCompatTextView) bindings[6]
                , (AppCompatImageView) bindings[5]
                , (AppCompatTextView) bindings[2]
        );
        // Marked fully dirty until invalidateAll sets 1L and requests the first pass.
        this.mDirtyFlags = -1L;
        this.rootLayout = (FrameLayout) bindings[0];
        // Clears the root's tag so setRootTag can store this binding there.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // True for any id, with the value ignored.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // A pass only zeroes the flag.
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Requested outside the lock, after the flag is set to 1.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Nonzero means a pass is still owed.
            if (this.mDirtyFlags == 0L) return false;
        }
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change ever rebinds.
        return false;
    }
}
