/*
 * Binds a voice selection layout. The public constructor maps twenty-two views into slots, and the
 * private one casts them in VipDialogBinding's parameter order and hands them over, then tags the
 * root and schedules one pass. The root slot holds a DragToDismissLayout. No variables or
 * expressions exist, so the dirty flag only records a pending pass.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.solviria.app.reader.R;

public class VoiceSelectionBinding extends VipDialogBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 1 to 21 come from these ids; slot 0 is the root, which mapBindings finds through its
     * tag, so no id entry exists for it.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.layoutPopupRoot, 1);
        sViewsWithIds.put(R.id.blankView, 2);
        sViewsWithIds.put(R.id.layoutContentRoot, 3);
        sViewsWithIds.put(R.id.viewDragHandle, 4);
        sViewsWithIds.put(R.id.layoutPageContainer, 5);
        sViewsWithIds.put(R.id.layoutVoicePage, 6);
        sViewsWithIds.put(R.id.tvTitle, 7);
        sViewsWithIds.put(R.id.layoutLanguage, 8);
        sViewsWithIds.put(R.id.tvLanguage, 9);
        sViewsWithIds.put(R.id.ivLanguageArrow, 10);
        sViewsWithIds.put(R.id.nsvVoiceContent, 11);
        sViewsWithIds.put(R.id.tvMyVoicesLabel, 12);
        sViewsWithIds.put(R.id.rvMyVoices, 13);
        sViewsWithIds.put(R.id.tvPublicVoicesLabel, 14);
        sViewsWithIds.put(R.id.rvPublicVoices, 15);
        sViewsWithIds.put(R.id.layoutConfirmVoiceContainer, 16);
        sViewsWithIds.put(R.id.btnConfirmVoice, 17);
        sViewsWithIds.put(R.id.layoutLanguagePage, 18);
        sViewsWithIds.put(R.id.layoutLanguageBack, 19);
        sViewsWithIds.put(R.id.tvLanguagePageTitle, 20);
        sViewsWithIds.put(R.id.rvLanguages, 21);
    }

    public VoiceSelectionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private VoiceSelectionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the superclass, not slot order: the blank view from slot 2 is
        // first and the confirm button from slot 17 second. Slot 13 is cast to
        // NoInterceptHorizontalRecyclerView while slots 15 and 21 are plain RecyclerViews, so the
        // layout must use that subclass in that slot.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[17]
            , (com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
            , (android.widget.FrameLayout) bindings[16]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[19]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[18]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
            , (androidx.core.widget.NestedScrollView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[21]
            , (com.solviria.app.core.uicommon.widget.NoInterceptHorizontalRecyclerView) bindings[13]
            , (androidx.recyclerview.widget.RecyclerView) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (android.view.View) bindings[4]
        );
        // initial view assignments
        this.dragLayout.setTag(null);
        // Stores this binding on the root under the data binding tag key; dragLayout's plain tag
        // was cleared just before.
        setRootTag(root);
        // Leaves one rebind pending, so hasPendingBindings is true until executeBindings runs.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // No variables are declared, so every id is reported as set and nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Empty switch: no observed field exists, so the method never asks for a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole pass; no view is updated.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
