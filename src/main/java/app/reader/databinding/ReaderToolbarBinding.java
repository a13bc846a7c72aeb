/*
 * Maps the inflated toolbar into eight view slots and shows actionContainer only while the convert
 * state reports visible. Taps on that container go to the convert state's onClick. setUiState ors
 * in dirty bit 1 and schedules a pass, while invalidateAll sets the flags to 2, which also
 * attaches the click listener. executeBindings copies and clears the flags under the lock, then
 * works only from that copy.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.BR;
import com.solviria.app.reader.R;
import com.solviria.app.reader.page.uistate.ConvertState;
import com.solviria.app.reader.page.uistate.ReaderTopMenuUiState;

import kotlin.jvm.functions.Function2;
import ui.click.IndexedClickListener;
import app.ui.bindingadapter.BindingAdapters;

/**
 * Binds ReaderTopMenuUiState to the reader toolbar. The convert state shows or hides the action
 * container and receives its clicks.
 */
public class ReaderToolbarBinding extends ReaderToolbarBaseBinding implements IndexedClickListener.IndexedClickCallback {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    // views
    @NonNull
    private final FrameLayout rootLayout;
    private final View.OnClickListener convertListener;

    private long mDirtyFlags = -1L;

    static {
        sViewsWithIds = new SparseIntArray();

        // Slot 1 is not listed here, yet the constructor still reads bindings[1] as
        // actionContainer and clears that view's tag, as it does for the root in slot 0.
        sViewsWithIds.put(R.id.img_back, 2);
        sViewsWithIds.put(R.id.iv_convert, 3);
        sViewsWithIds.put(R.id.tv_convert, 4);
        sViewsWithIds.put(R.id.iv_category, 5);
        sViewsWithIds.put(R.id.iv_setting, 6);
        sViewsWithIds.put(R.id.iv_more, 7);
    }

    public ReaderToolbarBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }

    private ReaderToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views reach the base constructor in parameter order, not slot order: slots 2, 5, 3, 7
        // and 6 fill the five image views, then 1 fills the container and 4 the text view.
        super(bindingComponent, root, 0
                , (AppCompatImageView) bindings[2]
                , (AppCompatImageView) bindings[5]
                , (AppCompatImageView) bindings[3]
                , (AppCompatImageView) bindings[7]
                , (AppCompatImageView) bindings[6]
                , (LinearLayout) bindings[1]
                , (AppCompatTextView) bindings[4]
        );

        this.actionContainer.setTag(null);
        this.rootLayout = (FrameLayout) bindings[0];
        this.rootLayout.setTag(null);

        setRootTag(root);
        // Built before invalidateAll, so it exists when the first pass attaches it; it gets this
        // binding as its callback and the index 1.
        this.convertListener = new IndexedClickListener(this, 1);

        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 2L rather than 1L: only bit 2 makes executeBindings attach the click listener.
            mDirtyFlags = 2L;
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
        if (BR.uiState == variableId) {
            setUiState((ReaderTopMenuUiState) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setUiState(@Nullable ReaderTopMenuUiState UiState) {
        this.uiState = UiState;

        synchronized (this) {
            // Ors in bit 1, so a pending bit 2 survives and the next pass still attaches the
            // listener.
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(BR.uiState);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and resetting under the lock means a set that arrives during the pass marks
            // a fresh bit instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        ReaderTopMenuUiState uiState1 = uiState;

        // Nonzero when the state changed (bit 1) or everything was invalidated (bit 2). For
        // example, after the constructor the copy is 2, so 2 & 3 = 2 and visibility is applied.
        long uiState_1 = dirtyFlags & 3;
        if (uiState_1 != 0) {

            ConvertState convertState = null;
            if (uiState1 != null) {
                convertState = uiState1.getConvertState();
            }
            // Stays false when uiState or its convert state is null, so a missing state hides the
            // container with GONE.
            boolean convertStateVisible = false;
            if (convertState != null) {
                convertStateVisible = convertState.isVisible();
            }

            if (uiState_1 != 0) {
                dirtyFlags |= convertStateVisible ? 0x8L : 0x4L;
            }

            int convertVisibility = convertStateVisible ? View.VISIBLE : View.GONE;
            if ((dirtyFlags & 3) != 0) {
                actionContainer.setVisibility(convertVisibility);
            }
        }


        // For example, after setUiState alone the copy is 1, so 1 & 2 = 0 and the attached
        // listener is left as is; a later invalidateAll sets bit 2 and attaches it again.
        long dirtyFlags_2 = dirtyFlags & 2;

        // the click listener is only attached on the first binding pass
        if (dirtyFlags_2 != 0) {
            BindingAdapters.setOnClick(actionContainer, convertListener);
        }
    }

    @Override
    public final void onViewClicked(int index, View view) {
        // The state is read at tap time, so a newer setUiState changes what a tap calls without
        // waiting for a pass. A null state, convert state or onClick makes the tap do nothing, and
        // the Unit result is discarded.
        ReaderTopMenuUiState uiState1 = uiState;

        if (uiState1 != null) {
            ConvertState convertState = uiState1.getConvertState();
            if (convertState != null) {
                Function2<Boolean, Boolean, kotlin.Unit> onClickFunction = convertState.getOnClick();
                if (onClickFunction != null) {
                    kotlin.Unit unit = onClickFunction.invoke(false, false);
                }
            }
        }
    }
}
