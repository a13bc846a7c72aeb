/*
 * Binds a layout whose root is a FrameLayout holding one text view with id chapterTv. mapBindings
 * fills a two-slot array with the root in slot 0 and the text view in slot 1, and the constructor
 * hands both to the superclass. The layout has no variables and no observed fields, so a bind
 * cycle only sets and clears mDirtyFlags.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public class ChapterTitleBindingImpl extends TitleFrameBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        includedLayouts = null;
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.chapterTv, 1);
    }

    /**
     * Starts at -1, which is every bit set, so the binding already counts as pending before
     * invalidateAll sets it to 1. executeBindings brings it back to 0.
     */
    private long mDirtyFlags = -1L;

    public ChapterTitleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 2, includedLayouts, viewsWithIds));
    }

    private ChapterTitleBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
                                    @Nullable Object[] bindings) {
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[1]
                , (FrameLayout) bindings[0]);

        // Clears the plain tag that the inflated root carried, which mapBindings has already read.
        // setRootTag then stores this binding on the root under a keyed tag.
        container.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return true;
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
