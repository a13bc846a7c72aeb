/*
 * Looks up the import dialog's cancel frame and three choice cards once, at construction, and
 * exposes them as fields for the caller to wire up. The id table tells mapBindings which views to
 * collect and at which index, and the private constructor then casts each slot. No variable,
 * observed field or binding expression exists, so the later binding calls do nothing.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.readify.app.cn.R;

/** Binding of layout/dialog_bottom_import_choice: the home page's import choices and its cancel button. */
public class DialogBottomImportChoiceBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the array from mapBindings; slot 0 is kept for the root, so
     * these ids start at 1.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.flytCancel, 1);
        sViewsWithIds.put(R.id.importFromComputerCarView, 2);
        sViewsWithIds.put(R.id.importFromFileCarView, 3);
        sViewsWithIds.put(R.id.searchForBooksOnlineCarView, 4);
    }

    @NonNull
    public final FrameLayout flytCancel;
    @NonNull
    public final MaterialCardView importFromComputerCarView;
    @NonNull
    public final MaterialCardView importFromFileCarView;
    @NonNull
    public final MaterialCardView searchForBooksOnlineCarView;

    public DialogBottomImportChoiceBinding(DataBindingComponent bindingComponent, View root) {
        // The count 5 covers slot 0 for the root and slots 1 to 4 from the id table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private DialogBottomImportChoiceBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The casts follow the id table: slot 1 is the cancel frame and slots 2 to 4 are the
        // cards. A view of another class under one of these ids throws ClassCastException here.
        flytCancel = (FrameLayout) bindings[1];
        importFromComputerCarView = (MaterialCardView) bindings[2];
        importFromFileCarView = (MaterialCardView) bindings[3];
        searchForBooksOnlineCarView = (MaterialCardView) bindings[4];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
