/*
 * Finds the nine views of the delete confirmation layout by id and keeps them as final fields for
 * the dialog code. A static id-to-slot table drives mapBindings, which fills a ten-slot array. The
 * private constructor reads slots 1 to 9 in table order. With no variables or observed fields,
 * rebinding only sets and clears a dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solviria.app.core.R;

/** Views of the delete confirmation: the warning, the shared books it affects, the keep-the-file choice, cancel and delete. */
public class DialogShareDeleteConfirmBinding extends ViewDataBinding {

    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        // The id deleteContentLayout is exposed as the field contentLayout; every other id matches
        // its field name.
        viewsWithIds.put(R.id.deleteContentLayout, 1);
        viewsWithIds.put(R.id.tvTitle, 2);
        viewsWithIds.put(R.id.tvWarning, 3);
        viewsWithIds.put(R.id.tvWarningTip, 4);
        viewsWithIds.put(R.id.tvSharedBooks, 5);
        viewsWithIds.put(R.id.cbPhysicalDelete, 6);
        viewsWithIds.put(R.id.buttonRow, 7);
        viewsWithIds.put(R.id.btnCancel, 8);
        viewsWithIds.put(R.id.btnConfirm, 9);
    }

    @NonNull
    public final LinearLayout contentLayout;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView tvWarning;
    @NonNull
    public final TextView tvWarningTip;
    @NonNull
    public final TextView tvSharedBooks;
    @NonNull
    public final CheckBox cbPhysicalDelete;
    @NonNull
    public final LinearLayout buttonRow;
    /**
     * Cancel and confirm are plain TextViews, not Button subclasses.
     */
    @NonNull
    public final TextView btnCancel;
    @NonNull
    public final TextView btnConfirm;

    /**
     * Starts at -1, so the binding counts as pending until executeBindings first runs.
     */
    private long mDirtyFlags = -1L;

    public DialogShareDeleteConfirmBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 10 slots: index 0 plus the nine mapped ids 1 to 9.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, viewsWithIds));
    }

    private DialogShareDeleteConfirmBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // No local fields are observed, so the count is 0.
        super(bindingComponent, root, 0);
        this.contentLayout = (LinearLayout) bindings[1];
        this.tvTitle = (TextView) bindings[2];
        this.tvWarning = (TextView) bindings[3];
        this.tvWarningTip = (TextView) bindings[4];
        this.tvSharedBooks = (TextView) bindings[5];
        this.cbPhysicalDelete = (CheckBox) bindings[6];
        this.buttonRow = (LinearLayout) bindings[7];
        this.btnCancel = (TextView) bindings[8];
        this.btnConfirm = (TextView) bindings[9];
        // Attaches the binding to the root view, then calls invalidateAll to request the first
        // rebind.
        setRootTag(root);
        invalidateAll();
    }


    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // There are no values to set on the views. Clearing the flag keeps hasPendingBindings
        // false until the next invalidateAll.
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
}
