/*
 * Finds the PDF settings dialog's views by id and hands them to DialogSettingsPdfBinding in slot
 * order. A static table maps each layout id to a slot, and mapBindings walks the inflated tree to
 * fill a 16-slot array. The private constructor then casts slots 1 to 15 into the parent's typed
 * fields. The dialog has no variables or observed fields, so the rebind cycle only sets and clears
 * a dirty flag.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.core.uicommon.widget.SelectableView;

import com.solviria.app.core.R;

/** Binding of the PDF settings dialog's layout; the views are those of DialogSettingsPdfBinding. */
public class DialogSettingsPdfBindingImpl extends DialogSettingsPdfBinding {

    /**
     * Maps each layout id to a slot index. Slot 0 is not read by the constructor, so the indices
     * start at 1.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.spaceView, 1);
        viewsWithIds.put(R.id.ll_content, 2);
        viewsWithIds.put(R.id.closeView, 3);
        viewsWithIds.put(R.id.textPrimary, 4);
        viewsWithIds.put(R.id.colorSelection, 5);
        viewsWithIds.put(R.id.color_white, 6);
        viewsWithIds.put(R.id.color_black, 7);
        viewsWithIds.put(R.id.textSecondary, 8);
        viewsWithIds.put(R.id.pageTurnSelection, 9);
        viewsWithIds.put(R.id.page_turn_scroll, 10);
        viewsWithIds.put(R.id.page_turn_scroll_icon, 11);
        viewsWithIds.put(R.id.page_turn_around, 12);
        viewsWithIds.put(R.id.page_turn_around_icon, 13);
        viewsWithIds.put(R.id.textSlideTitle, 14);
        viewsWithIds.put(R.id.textSlideHint, 15);
    }


    /**
     * Starts at -1, so hasPendingBindings reports true before the first executeBindings.
     * invalidateAll sets it to 1 and executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1L;

    public DialogSettingsPdfBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 16 is one more than the highest slot in viewsWithIds (15); a smaller size would leave
        // slot 15 out of range.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, null, viewsWithIds));
    }

    private DialogSettingsPdfBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // The casts must follow the parent constructor's parameter order. If two views of one type
        // were swapped, such as whiteCard and blackCard in slots 6 and 7, the code would still
        // compile but wire the wrong card.
        super(bindingComponent, root, 0
                , (View) bindings[1]
                , (LinearLayout) bindings[2]
                , (FrameLayout) bindings[3]
                , (TextView) bindings[4]
                , (SelectableLinearLayout) bindings[5]
                , (SelectableView) bindings[6]
                , (SelectableView) bindings[7]
                , (TextView) bindings[8]
                , (SelectableLinearLayout) bindings[9]
                , (SelectableView) bindings[10]
                , (ImageView) bindings[11]
                , (SelectableView) bindings[12]
                , (ImageView) bindings[13]
                , (TextView) bindings[14]
                , (TextView) bindings[15]);
        // Stores this binding on the root view so it can be found from that view later, then marks
        // it dirty and requests a rebind.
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
        // The flag is read and written under the binding's own lock, so a write here is seen by
        // hasPendingBindings on another thread.
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Schedules executeBindings instead of running it now; with no variables, that run only
        // clears the flag.
        requestRebind();
    }

    @Override
    protected void executeBindings() {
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
