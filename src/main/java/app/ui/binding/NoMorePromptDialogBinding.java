/*
 * Finds a card dialog's close icon, prompt layout, prompt icon and confirm button by id and passes
 * them to ButtonRowBinding. No expressions or variables are bound, so the dirty flag only records
 * whether the first pass has run. The constructor's invalidateAll requests that pass.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.R;

public class NoMorePromptDialogBinding extends ButtonRowBinding {

    @Nullable
    private static final IncludedLayouts sIncludes = null;

    /**
     * Slot 0 holds the root card; the four ids take slots 1 to 4.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.closeIv, 1);
        sViewsWithIds.put(R.id.noMorePromptLayout, 2);
        sViewsWithIds.put(R.id.noMorePromptIv, 3);
        sViewsWithIds.put(R.id.confirmBtn, 4);
    }

    /**
     * The root card is kept only here, not passed to the superclass.
     */
    @NonNull
    private final MaterialCardView cardView;

    private long mDirtyFlags = -1L;

    public NoMorePromptDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private NoMorePromptDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // Reordered to the superclass's parameters: close icon (1), confirm button (4), prompt
        // icon (3), prompt layout (2).
        super(bindingComponent, root, 0, (AppCompatImageView) bindings[1], (MaterialButton) bindings[4], (AppCompatImageView) bindings[3], (LinearLayout) bindings[2]);
        this.cardView = (MaterialCardView) bindings[0];
        // Clears the card's mapping tag before setRootTag attaches this binding to the root.
        this.cardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 means a pass is pending; hasPendingBindings reports true until executeBindings
            // zeroes it.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Every id is answered with true and nothing is stored.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }
}
