/*
 * Maps the inflated tree into eight slots and hands them all to the base constructor, where slot
 * 0, the MaxHeightLayout, becomes the public field root, so no separate root field is kept. No
 * variables are held and no fields are observed, so the single pass queued by the constructor only
 * clears mDirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.MaxHeightLayout;
import com.solviria.app.reader.R;

public class SensitiveBooksDialogBinding extends SensitiveBooksDialogBaseBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds = new SparseIntArray();

        sViewsWithIds.put(R.id.content_root, 1);
        sViewsWithIds.put(R.id.tv_title, 2);
        sViewsWithIds.put(R.id.tv_desc, 3);
        sViewsWithIds.put(R.id.rv_sensitive_books, 4);
        sViewsWithIds.put(R.id.llButtons, 5);
        sViewsWithIds.put(R.id.btn_cancel, 6);
        // Seven ids fill slots 1 to 7 and slot 0 is the root, which is why mapBindings below is
        // asked for 8.
        sViewsWithIds.put(R.id.btn_share, 7);
    }

    public SensitiveBooksDialogBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private SensitiveBooksDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views go over in parameter order: 6 and 7 to the buttons, 1 and 5 to the two
        // LinearLayouts, 0 to root, 4 to the recycler, then 3 and 2 to the text views, so tv_desc
        // lands in descText and tv_title in titleText.
        super(bindingComponent, root, 0
                , (MaterialButton) bindings[6]
                , (MaterialButton) bindings[7]
                , (LinearLayout) bindings[1]
                , (LinearLayout) bindings[5]
                , (MaxHeightLayout) bindings[0]
                , (RecyclerView) bindings[4]
                , (AppCompatTextView) bindings[3]
                , (AppCompatTextView) bindings[2]
        );

        // this.root is the field holding the MaxHeightLayout, while the bare root on the next line
        // is the constructor's View parameter.
        this.root.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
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
        boolean variableSet = true;

        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }
}
