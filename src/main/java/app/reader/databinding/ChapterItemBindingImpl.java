/*
 * Finds the title and icon of a search chapter row and hands them to ChapterItemBinding.
 * mapBindings collects them into a three-slot array. The private constructor then casts slots 1
 * and 2, clears the root's layout tag, registers this binding on the root and marks it dirty. The
 * layout declares no variable, so binding passes only reset the dirty flag and setVariable accepts
 * nothing.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;

import com.solviria.app.reader.R;

/** Binding of layout/item_search_content_chapter (a chapter row of in-book search); no variable. */
public class ChapterItemBindingImpl extends ChapterItemBinding {

    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        // Slot 0 belongs to the root, so the title takes slot 1 and the icon slot 2; the array
        // size 3 given to mapBindings follows from that.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tv_title, 1);
        sViewsWithIds.put(R.id.iv_icon, 2);
    }

    /**
     * Begins as -1, is set to 1 by invalidateAll and is cleared to 0 by executeBindings.
     */
    private long mDirtyFlags = -1L;

    public ChapterItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ChapterItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root, Object[] bindings) {
        // The argument order must match ChapterItemBinding's constructor: the title first, then
        // the icon.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[1], (AppCompatImageView) bindings[2]);
        ((View) bindings[0]).setTag(null);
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
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns false for every id, since no variable exists to receive the value.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }
}
