/*
 * Fills the views of AiConversationBaseBinding for the AI conversation dialog. mapBindings walks
 * the layout into a 23-slot array using the id table, which gives its 22 ids slots 1 to 22. The
 * private constructor casts those slots into the superclass parameters in that class's order, not
 * in slot order. No expression is bound. setVariable refuses every id, and setViewModel only
 * stores its argument. The dirty flag only follows the rebind cycle: invalidateAll sets it and
 * executeBindings clears it.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;
import com.solviria.app.core.uicommon.keyboard.KeyboardAwareLinearLayout;
import com.solviria.app.reader.widget.AlphaShimmerTextView;
import eightbitlab.com.blurview.BlurView;

import com.solviria.app.core.R;

/** Binding of the AI conversation dialog's layout; the views are those of AiConversationBaseBinding. */
public class LayoutDialogAiConversationBinding extends AiConversationBaseBinding {

    /**
     * Id-to-slot table given to mapBindings; no id is given slot 0, and the constructor reads
     * slots 1 to 22 back by these numbers.
     */
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.blurView, 1);
        viewsWithIds.put(R.id.gestureRootView, 2);
        viewsWithIds.put(R.id.keyboardAwareLayout, 3);
        viewsWithIds.put(R.id.draggableDownArrowLayout, 4);
        viewsWithIds.put(R.id.ragLayout, 5);
        viewsWithIds.put(R.id.contentLayout, 6);
        viewsWithIds.put(R.id.closeIcon, 7);
        viewsWithIds.put(R.id.shimmerText, 8);
        viewsWithIds.put(R.id.contentFrame, 9);
        viewsWithIds.put(R.id.conversationRecyclerView, 10);
        viewsWithIds.put(R.id.emptyView, 11);
        viewsWithIds.put(R.id.overlayFrame, 12);
        viewsWithIds.put(R.id.sheetFrame, 13);
        viewsWithIds.put(R.id.inputBarLayout, 14);
        viewsWithIds.put(R.id.inputLayout, 15);
        viewsWithIds.put(R.id.tipsText, 16);
        viewsWithIds.put(R.id.footerLayout, 17);
        viewsWithIds.put(R.id.etSendMsg, 18);
        viewsWithIds.put(R.id.buttonsLayout, 19);
        viewsWithIds.put(R.id.micIcon, 20);
        viewsWithIds.put(R.id.ivSend, 21);
        viewsWithIds.put(R.id.ivStop, 22);
    }


    /**
     * All bits set at first, so hasPendingBindings is true even before the constructor's
     * invalidateAll runs.
     */
    private long mDirtyFlags = -1L;

    public LayoutDialogAiConversationBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Size 23 is slot 0 plus the 22 id slots; it must stay larger than the highest slot in the
        // table.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, null, viewsWithIds));
    }

    private LayoutDialogAiConversationBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // Arguments follow the superclass parameters, so slots jump about: slot 1, the blur view,
        // comes first, and slot 9, the content frame, comes second. Each cast must match the view
        // type found at its slot, or construction throws ClassCastException.
        super(bindingComponent, root, 0
                , (BlurView) bindings[1]
                , (FrameLayout) bindings[9]
                , (RecyclerView) bindings[10]
                , (LinearLayout) bindings[17]
                , (FrameLayout) bindings[12]
                , (FrameLayout) bindings[13]
                , (AppCompatEditText) bindings[18]
                , (DragToDismissLayout) bindings[2]
                , (LinearLayout) bindings[19]
                , (AppCompatImageView) bindings[7]
                , (AppCompatImageView) bindings[21]
                , (AppCompatImageView) bindings[20]
                , (KeyboardAwareLinearLayout) bindings[3]
                , (LinearLayout) bindings[15]
                , (AppCompatTextView) bindings[16]
                , (MaterialCardView) bindings[5]
                , (LinearLayout) bindings[6]
                , (AlphaShimmerTextView) bindings[8]
                , (FrameLayout) bindings[11]
                , (LinearLayout) bindings[14]
                , (AppCompatImageView) bindings[22]
                , (FrameLayout) bindings[4]);
        // Stores this binding on the root view so it can be fetched from that view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setViewModel(@Nullable conversation.ConversationUiState viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        // Returns false for every id, so a view model can be given only through setViewModel.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Value 1 only marks the binding as pending; executeBindings never checks which bit is
            // set.
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared under the same lock as invalidateAll and hasPendingBindings, so a pending
            // check never sees a half-written 64-bit value.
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
