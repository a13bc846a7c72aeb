/*
 * Finds the navigator bar's four views by id and exposes them as final fields, and offers a static
 * inflate that builds the binding from layout_tts_navigator. mapBindings fills a five-slot array.
 * The private constructor casts slots 1 to 4 into the fields, tags the root and calls
 * invalidateAll. After that, the dirty flag follows the rebind cycle with no bound expression.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.card.MaterialCardView;

import com.solviria.app.core.R;

/** Views of the read-aloud navigator bar: "go back" to the page being read, and "play here". */
public class LayoutTtsNavigatorBinding extends ViewDataBinding {

    /**
     * Id-to-slot table for mapBindings; these slot numbers are the indexes the constructor reads
     * back, so changing one without the matching cast would fill the wrong field.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.actionCard, 1);
        viewsWithIds.put(R.id.actionRow, 2);
        viewsWithIds.put(R.id.goBackTv, 3);
        viewsWithIds.put(R.id.playHereTv, 4);
    }

    @NonNull
    public final MaterialCardView actionCard;
    @NonNull
    public final LinearLayout actionRow;
    @NonNull
    public final TextView goBackTv;
    @NonNull
    public final TextView playHereTv;

    /**
     * Starts with all bits set, so the binding counts as pending until the first executeBindings
     * clears the flag.
     */
    private long mDirtyFlags = -1L;

    public LayoutTtsNavigatorBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: slot 0 plus the four id slots listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, viewsWithIds));
    }

    private LayoutTtsNavigatorBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0);
        this.actionCard = (MaterialCardView) bindings[1];
        this.actionRow = (LinearLayout) bindings[2];
        this.goBackTv = (TextView) bindings[3];
        this.playHereTv = (TextView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }


    @NonNull
    public static LayoutTtsNavigatorBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.layout_tts_navigator, root, attachToRoot, null);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        // Binds no variable, so false is returned for every id.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value marks the binding pending; requestRebind then schedules the pass
            // that clears it.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only resets the flag, under the lock shared with invalidateAll and
            // hasPendingBindings, because nothing is bound.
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
