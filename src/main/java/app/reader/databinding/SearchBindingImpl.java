/*
 * Binds the search layout, a LinearLayout root with thirteen views that have ids, among them a
 * DragToDismissLayout, an ActionEditText and two RecyclerViews. mapBindings fills a 14-slot array
 * from the id table with the root in slot 0. The constructor casts each slot and passes it to the
 * superclass in that class's parameter order. There are no variables and no observed fields, so
 * mDirtyFlags is the only state.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.edittext.ActionEditText;
import com.solviria.app.reader.R;

/**
 * 搜索布局的 DataBinding 实现类。
 */
public class SearchBindingImpl extends SearchDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        includedLayouts = null;
        viewsWithIds = new SparseIntArray();
        // Slots run from 1 to 13. The constructor passes them in a different order, starting with
        // noSearchResultTv from slot 9.
        viewsWithIds.put(R.id.searchGestureRootView, 1);
        viewsWithIds.put(R.id.searchCancelSlide, 2);
        viewsWithIds.put(R.id.slideCloseIv, 3);
        viewsWithIds.put(R.id.searchBooksCardView, 4);
        viewsWithIds.put(R.id.searchBooksEt, 5);
        viewsWithIds.put(R.id.searchBookClean, 6);
        viewsWithIds.put(R.id.search_cancel, 7);
        viewsWithIds.put(R.id.searchRecyclerView, 8);
        viewsWithIds.put(R.id.noSearchResultTv, 9);
        viewsWithIds.put(R.id.searchHistoryBar, 10);
        viewsWithIds.put(R.id.searchHistoryTitle, 11);
        viewsWithIds.put(R.id.searchHistoryClean, 12);
        viewsWithIds.put(R.id.searchHistoryRecyclerView, 13);
    }

    private long mDirtyFlags = -1L;
    @NonNull
    private final LinearLayout mRoot;

    public SearchBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the highest slot, 13, plus one, so the root and every listed view fit in the
        // array.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 14, includedLayouts, viewsWithIds));
    }

    private SearchBindingImpl(@Nullable DataBindingComponent bindingComponent,
                              @NonNull View root,
                              @Nullable Object[] bindings) {
        // The 0 means no observable fields. Slot 1 must be a DragToDismissLayout and slot 3 a
        // ShapeableImageView in the layout, or these casts throw.
        super(bindingComponent, root, 0, (AppCompatTextView) bindings[9],
                (AppCompatImageView) bindings[6], (MaterialCardView) bindings[4],
                (ActionEditText) bindings[5], (TextView) bindings[7], (FrameLayout) bindings[2],
                (DragToDismissLayout) bindings[1], (ConstraintLayout) bindings[10],
                (AppCompatImageView) bindings[12], (RecyclerView) bindings[13],
                (AppCompatTextView) bindings[11], (RecyclerView) bindings[8],
                (ShapeableImageView) bindings[3]);

        // The root LinearLayout has no field in the superclass, so it is kept privately here.
        mRoot = (LinearLayout) bindings[0];
        mRoot.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object,
                        int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return true;
    }

    /**
     * Sets the single dirty bit and schedules a rebind through the base class.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // No expressions are bound, so this pass only clears the flag, and hasPendingBindings then
        // returns false.
        synchronized (this) {
            mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }
}
