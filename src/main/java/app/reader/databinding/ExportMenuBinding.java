/*
 * Binds the export menu layout to the typed fields of DragDialogBinding. The constructor has
 * mapBindings collect the root drag layout and four id-marked views into a slot array, then passes
 * them to the superclass in its own parameter order. The layout has no binding variables, so the
 * dirty flag only records that a rebind was requested, and executeBindings clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.R;

public class ExportMenuBinding extends DragDialogBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    private long mDirtyFlags = -1L;

    static {
        // Slot numbers index the array built by mapBindings. Slot 0 holds the root, so the ids
        // start at 1.
        sViewsWithIds.put(R.id.contentRoot, 1);
        sViewsWithIds.put(R.id.dragHandleView, 2);
        sViewsWithIds.put(R.id.copyTextLayout, 3);
        sViewsWithIds.put(R.id.exportTxtLayout, 4);
    }

    public ExportMenuBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The 5 is the array size: the root in slot 0 plus the four ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ExportMenuBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the inflated view's class, or construction throws
        // ClassCastException. For example, slot 4 (exportTxtLayout) has to be a LinearLayout.
        super(bindingComponent, root, 0
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
                , (android.widget.LinearLayout) bindings[3]
                , (android.view.View) bindings[2]
                , (android.widget.LinearLayout) bindings[4]
                , (com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout) bindings[0]
        );
        // Resets the root's tag after mapping, so that setRootTag can then record this binding on
        // the root view.
        this.dragLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the only bit in use. With no variables, a full invalidation is the only
            // reason to rebind.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for any id and stores nothing, since no field of this class holds a
        // variable.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
