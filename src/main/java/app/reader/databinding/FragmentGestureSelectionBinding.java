/*
 * Finds the gesture page's eleven views by id and exposes them as final fields: a back button and
 * image, a title, and two label, switch and value groups. inflate creates
 * fragment_gesture_selection and returns its binding, while the public constructor binds an
 * existing root through mapBindings. Slots come from a static id table, and the private
 * constructor reads slots 1 to 11 in that order. Nothing is bound to variables, so the rebind
 * cycle only toggles a dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;

import com.solviria.app.core.R;

/** Views of the page-turn gestures page: switches for tapping the page edges and for one-hand mode. */
public class FragmentGestureSelectionBinding extends ViewDataBinding {

    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        // Slot numbers follow this table's order, and the private constructor must read the same
        // index for each field. For example, slot 8 is clickToPageContainer, between the first
        // value text and the second label.
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.dialogBackground, 1);
        viewsWithIds.put(R.id.backButton, 2);
        viewsWithIds.put(R.id.backImage, 3);
        viewsWithIds.put(R.id.textTitle, 4);
        viewsWithIds.put(R.id.textLabelOne, 5);
        viewsWithIds.put(R.id.clickToPageSwitch, 6);
        viewsWithIds.put(R.id.textValueOne, 7);
        viewsWithIds.put(R.id.clickToPageContainer, 8);
        viewsWithIds.put(R.id.textLabelTwo, 9);
        viewsWithIds.put(R.id.oneHandSwitch, 10);
        viewsWithIds.put(R.id.textValueTwo, 11);
    }

    @NonNull
    public final LinearLayout dialogBackground;
    @NonNull
    public final FrameLayout backButton;
    @NonNull
    public final ImageView backImage;
    @NonNull
    public final TextView textTitle;
    @NonNull
    public final TextView textLabelOne;
    @NonNull
    public final SwitchCompat clickToPageSwitch;
    @NonNull
    public final TextView textValueOne;
    @NonNull
    public final LinearLayout clickToPageContainer;
    @NonNull
    public final TextView textLabelTwo;
    @NonNull
    public final SwitchCompat oneHandSwitch;
    @NonNull
    public final TextView textValueTwo;

    /**
     * -1, so the binding counts as pending until executeBindings first runs.
     */
    private long mDirtyFlags = -1L;

    public FragmentGestureSelectionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 slots: index 0 plus the ids mapped to 1 through 11. A mapped index of 12 or more
        // would not fit.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, viewsWithIds));
    }

    private FragmentGestureSelectionBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // 0 local fields: nothing is observed, so onFieldChange never has work to do.
        super(bindingComponent, root, 0);
        this.dialogBackground = (LinearLayout) bindings[1];
        this.backButton = (FrameLayout) bindings[2];
        this.backImage = (ImageView) bindings[3];
        this.textTitle = (TextView) bindings[4];
        this.textLabelOne = (TextView) bindings[5];
        this.clickToPageSwitch = (SwitchCompat) bindings[6];
        this.textValueOne = (TextView) bindings[7];
        this.clickToPageContainer = (LinearLayout) bindings[8];
        this.textLabelTwo = (TextView) bindings[9];
        this.oneHandSwitch = (SwitchCompat) bindings[10];
        this.textValueTwo = (TextView) bindings[11];
        // Stores the binding on the root view before the first invalidateAll.
        setRootTag(root);
        invalidateAll();
    }


    @NonNull
    public static FragmentGestureSelectionBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        // Inflates the layout and returns its binding; attachToRoot decides, as with
        // LayoutInflater, whether the new tree is added to root. The return type is inferred, so
        // the binding made for this layout must be this class.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_gesture_selection, root, attachToRoot, null);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        // False for every id, since this binding has no variables.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Set under the lock, so hasPendingBindings on another thread sees the change.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Only clears the flag; no view property depends on a variable.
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
