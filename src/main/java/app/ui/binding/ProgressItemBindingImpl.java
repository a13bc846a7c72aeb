/*
 * Builds a progress row binding from an inflated view. Three ids map to slots 1 to 3, mapBindings
 * fills a four-slot array with the root in slot 0, and the constructor casts the slots into the
 * parent's parameter order. There are no variables, so the dirty flag only records whether the
 * first bind pass has run. The constructor's invalidateAll sets it, and executeBindings clears it
 * without touching any view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.solviria.app.R;

public class ProgressItemBindingImpl extends ProgressItemBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    /**
     * -1 makes hasPendingBindings true from construction.
     */
    private long mDirtyFlags = -1L;

    private final LinearLayout rootLayout;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.progressIndicator, 1);
        sViewsWithIds.put(R.id.iconIv, 2);
        sViewsWithIds.put(R.id.textTv, 3);
    }

    public ProgressItemBindingImpl(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 4, sIncludes, sViewsWithIds));
    }

    private ProgressItemBindingImpl(DataBindingComponent component, View view, Object[] objArr) {
        // The order is slot 2 (image), slot 1 (progress indicator), then slot 3 (text), matching
        // the parent constructor rather than the slot numbers.
        super(component, view, 0, (AppCompatImageView) objArr[2], (CircularProgressIndicator) objArr[1], (AppCompatTextView) objArr[3]);

        this.rootLayout = (LinearLayout) objArr[0];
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
        // Returns true for any id without storing the value.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }

            return false;
        }
    }
}
