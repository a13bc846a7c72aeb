/*
 * Exposes the group picker's views to its caller: the cancel frame, the group list with its scroll
 * hint, a remove row with icon, text and check mark, and cards for adding a group and confirming.
 * The public constructor lets mapBindings find eleven ids plus the root, and the private
 * constructor casts each slot into a final field. The binding has no variables or expressions, so
 * invalidation, pending checks and execution are no-ops, and the caller sets the views directly.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.card.MaterialCardView;
import com.readify.app.cn.R;
import com.solviria.app.core.uicommon.widget.ScrollHintView;

/** Binding of layout/dialog_select_book_group: choosing the group for the selected books. */
public class DialogSelectBookGroupBinding extends ViewDataBinding {
    /**
     * Each id maps to the slot its view is stored in. Slot numbers 1 to 11 must match the casts in
     * the private constructor, because a view in the wrong slot throws ClassCastException there.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.gestureRootView, 1);
        sViewsWithIds.put(R.id.flyt_cancel, 2);
        sViewsWithIds.put(R.id.rv_group_list, 3);
        sViewsWithIds.put(R.id.scrollHint, 4);
        sViewsWithIds.put(R.id.llSelectGroupRemoveRoot, 5);
        sViewsWithIds.put(R.id.ivRemoveIcon, 6);
        sViewsWithIds.put(R.id.tvRemoveText, 7);
        sViewsWithIds.put(R.id.ivRemoveCheck, 8);
        sViewsWithIds.put(R.id.cv_add_new_group, 9);
        sViewsWithIds.put(R.id.cv_confirm_group, 10);
        sViewsWithIds.put(R.id.tvConfirm, 11);
    }

    public final LinearLayout rootView;
    public final LinearLayout gestureRootView;
    public final FrameLayout flytCancel;
    public final RecyclerView rvGroupList;
    public final ScrollHintView scrollHint;
    public final LinearLayout llSelectGroupRemoveRoot;
    public final AppCompatImageView ivRemoveIcon;
    public final AppCompatTextView tvRemoveText;
    public final AppCompatImageView ivRemoveCheck;
    public final MaterialCardView cvAddNewGroup;
    public final MaterialCardView cvConfirmGroup;
    public final AppCompatTextView tvConfirm;

    public DialogSelectBookGroupBinding(DataBindingComponent bindingComponent, View root) {
        // 12 slots: the root at 0 and the eleven mapped views at 1 to 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, null, sViewsWithIds));
    }

    private DialogSelectBookGroupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The root doubles as rootView, so it must be a LinearLayout in the layout.
        this.rootView = (LinearLayout) bindings[0];
        this.gestureRootView = (LinearLayout) bindings[1];
        this.flytCancel = (FrameLayout) bindings[2];
        this.rvGroupList = (RecyclerView) bindings[3];
        this.scrollHint = (ScrollHintView) bindings[4];
        this.llSelectGroupRemoveRoot = (LinearLayout) bindings[5];
        this.ivRemoveIcon = (AppCompatImageView) bindings[6];
        this.tvRemoveText = (AppCompatTextView) bindings[7];
        this.ivRemoveCheck = (AppCompatImageView) bindings[8];
        this.cvAddNewGroup = (MaterialCardView) bindings[9];
        this.cvConfirmGroup = (MaterialCardView) bindings[10];
        this.tvConfirm = (AppCompatTextView) bindings[11];
        // Clears the plain tag the layout left on the root; setRootTag then records this binding
        // on it.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static DialogSelectBookGroupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates dialog_select_book_group through DataBindingUtil, which picks the binding class
        // through the mapper; attachToParent works as it does in LayoutInflater.
        return DataBindingUtil.inflate(inflater, R.layout.dialog_select_book_group, parent, attachToParent);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
