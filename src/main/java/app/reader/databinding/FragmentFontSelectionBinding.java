/*
 * Finds the font page's five views by id and keeps them as final fields. inflate creates the view
 * tree for fragment_font_selection and returns its binding. The public constructor instead binds
 * an existing root through mapBindings and a six-slot array. No variables are bound, so each
 * rebind only clears a dirty flag that invalidateAll set.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.solviria.app.core.R;

/** Views of the font page: its title bar, the font list and the import button. */
public class FragmentFontSelectionBinding extends ViewDataBinding {

    /**
     * Maps each id to a slot from 1 to 5; slot 0 is not read by the constructor.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.container, 1);
        viewsWithIds.put(R.id.backIv, 2);
        viewsWithIds.put(R.id.titleTv, 3);
        viewsWithIds.put(R.id.recyclerView, 4);
        viewsWithIds.put(R.id.importButton, 5);
    }

    @NonNull
    public final LinearLayout container;
    @NonNull
    public final ImageView backIv;
    @NonNull
    public final TextView titleTv;
    @NonNull
    public final RecyclerView recyclerView;
    @NonNull
    public final TextView importButton;

    private long mDirtyFlags = -1L;

    public FragmentFontSelectionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: index 0 plus the five mapped ids, each cast in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, viewsWithIds));
    }

    private FragmentFontSelectionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        super(bindingComponent, root, 0);
        this.container = (LinearLayout) bindings[1];
        this.backIv = (ImageView) bindings[2];
        this.titleTv = (TextView) bindings[3];
        this.recyclerView = (RecyclerView) bindings[4];
        this.importButton = (TextView) bindings[5];
        setRootTag(root);
        // Requests the first rebind right after the fields are assigned.
        invalidateAll();
    }


    @NonNull
    public static FragmentFontSelectionBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Inflates with no binding component. The return type is inferred, so the binding made for
        // this layout must be this class. attachToRoot decides, as with LayoutInflater, whether
        // the new tree is added to root.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_font_selection, root, attachToRoot, null);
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
        synchronized (this) {
            // There are no view values to set; clearing the flag ends the pending state.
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
