/*
 * Binds a row holding a title text view and an arrow image, with no variables or expressions. The
 * two views are found through the id table in the static block and handed to the ImageTextBinding
 * base, and the bind cycle only clears a single dirty bit.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

public class ArrowTitleItemBinding extends ImageTextBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    private final LinearLayout mRootLayout;
    private long mDirtyFlags;

    public ArrowTitleItemBinding(DataBindingComponent component, View view) {
        // mapBindings fills a three-slot array from the view tree: slot 0 is the root
        // LinearLayout, and slots 1 and 2 come from the ids placed in sViewsWithIds below.
        this(component, view, ViewDataBinding.mapBindings(component, view, 3, sIncludes, sViewsWithIds));
    }

    private ArrowTitleItemBinding(DataBindingComponent bindingComponent, View view, Object[] bindings) {
        // Slot 2 (arrowIv) goes in as the image and slot 1 (titleTv) as the text; the 0 means no
        // observable fields, matching onFieldChange returning false.
        super(bindingComponent, view, 0, (AppCompatImageView) bindings[2], (AppCompatTextView) bindings[1]);
        this.mDirtyFlags = -1;
        LinearLayout linearLayout = (LinearLayout) bindings[0];
        this.mRootLayout = linearLayout;
        linearLayout.setTag(null);
        setRootTag(view);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only dirty bit; hasPendingBindings reports true until executeBindings
            // zeroes it.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Every variable id is reported as handled, though nothing is stored and no rebind
        // follows.
        return true;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    static {
        SparseIntArray sparseIntArray = new SparseIntArray();
        sViewsWithIds = sparseIntArray;
        sparseIntArray.put(R.id.titleTv, 1);
        sViewsWithIds.put(R.id.arrowIv, 2);
    }
}
