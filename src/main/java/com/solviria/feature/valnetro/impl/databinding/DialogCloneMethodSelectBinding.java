/*
 * Holds the three clickable views of the clone-method picker and binds nothing else. The layout
 * declares no variables, so setVariable refuses every one, no bindings are ever pending, and
 * executeBindings does no work. The public constructor collects the views into a slot array
 * through sViewsWithIds. The private one assigns them and tags the root, so the binding can later
 * be found from its view.
 */
package com.solviria.feature.valnetro.impl.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solviria.feature.valnetro.impl.R;

/**
 * Binds the clone-method picker (dialog_clone_method_select): close, record a sample, or pick a
 * media file.
 */
public class DialogCloneMethodSelectBinding extends androidx.databinding.ViewDataBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /** Ids take slots 1 to 3; slot 0 is the root. */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.closeLayout, 1);
        sViewsWithIds.put(R.id.recordMethodCardView, 2);
        sViewsWithIds.put(R.id.mediaFileMethodCardView, 3);
    }

    @NonNull public final View closeLayout;
    @NonNull public final View recordMethodCardView;
    @NonNull public final View mediaFileMethodCardView;
    private final View mboundView0;

    public DialogCloneMethodSelectBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the array size: the root plus the three ids.
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private DialogCloneMethodSelectBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 observable fields, so onFieldChange has nothing to react to.
        super(bindingComponent, root, 0);
        this.mboundView0 = (View) bindings[0];
        this.closeLayout = (View) bindings[1];
        this.recordMethodCardView = (View) bindings[2];
        this.mediaFileMethodCardView = (View) bindings[3];
        // The root's own tag is cleared before setRootTag stores the binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
