/*
 * Binds a progress settings layout whose root is a ScrollView. The public constructor maps
 * twenty-eight views by id into slots, and the private one casts each slot and passes all of them,
 * root included, to ReaderDisplaySettingBinding. The binding then tags the root and schedules one
 * pass. It declares no variables or expressions, so the dirty flag only tracks whether that pass
 * is pending.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.solviria.app.reader.R;

public class ReaderProgressSettingsBinding extends ReaderDisplaySettingBinding {

    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Ids use snake_case names and map to slots 1 to 27; slot 0 is the ScrollView root, which
     * mapBindings finds by its tag rather than by id.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.cl_content, 1);
        sViewsWithIds.put(R.id.ll_back, 2);
        sViewsWithIds.put(R.id.iv_back, 3);
        sViewsWithIds.put(R.id.tv_title, 4);
        sViewsWithIds.put(R.id.ll_show_chapter_title, 5);
        sViewsWithIds.put(R.id.tv_show_chapter_title, 6);
        sViewsWithIds.put(R.id.switch_show_chapter_title, 7);
        sViewsWithIds.put(R.id.ll_time_battery, 8);
        sViewsWithIds.put(R.id.tv_time_battery, 9);
        sViewsWithIds.put(R.id.switch_time_battery, 10);
        sViewsWithIds.put(R.id.tv_reading_progress, 11);
        sViewsWithIds.put(R.id.tv_progress_display_range, 12);
        sViewsWithIds.put(R.id.ll_progress_range_options, 13);
        sViewsWithIds.put(R.id.btn_full_book, 14);
        sViewsWithIds.put(R.id.btn_current_chapter, 15);
        sViewsWithIds.put(R.id.tv_progress_info_format, 16);
        sViewsWithIds.put(R.id.ll_progress_info_options, 17);
        sViewsWithIds.put(R.id.btn_percentage, 18);
        sViewsWithIds.put(R.id.btn_page_number, 19);
        sViewsWithIds.put(R.id.btn_hidden, 20);
        sViewsWithIds.put(R.id.card_progress_preview, 21);
        sViewsWithIds.put(R.id.tv_preview_chapter, 22);
        sViewsWithIds.put(R.id.view_preview_bar_first, 23);
        sViewsWithIds.put(R.id.view_preview_bar_second, 24);
        sViewsWithIds.put(R.id.tv_preview_time, 25);
        sViewsWithIds.put(R.id.iv_preview_battery, 26);
        sViewsWithIds.put(R.id.tv_preview_percent, 27);
    }

    public ReaderProgressSettingsBinding(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, androidx.databinding.ViewDataBinding.mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private ReaderProgressSettingsBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts are ordered by the superclass's parameters, not by slot: slot 15 comes first and
        // slot 14 second. The two preview bars in slots 23 and 24 are cast to MaterialCardView, so
        // the layout must declare them as cards or the cast fails at construction.
        super(bindingComponent, root, 0
            , (com.google.android.material.button.MaterialButton) bindings[15]
            , (com.google.android.material.button.MaterialButton) bindings[14]
            , (com.google.android.material.button.MaterialButton) bindings[20]
            , (com.google.android.material.button.MaterialButton) bindings[19]
            , (com.google.android.material.button.MaterialButton) bindings[18]
            , (com.google.android.material.card.MaterialCardView) bindings[21]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[26]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.LinearLayout) bindings[13]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[8]
            , (android.widget.ScrollView) bindings[0]
            , (android.widget.Switch) bindings[7]
            , (android.widget.Switch) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[22]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[27]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[25]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (com.google.android.material.card.MaterialCardView) bindings[23]
            , (com.google.android.material.card.MaterialCardView) bindings[24]
        );
        // initial view assignments
        this.scrollContainer.setTag(null);
        // setRootTag registers this binding on the root view, so DataBindingUtil.getBinding(root)
        // returns it; the inherited scrollContainer has just had its plain tag cleared.
        setRootTag(root);
        // Starts with one pending pass; hasPendingBindings reports true until executeBindings
        // runs.
        invalidateAll();
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones initial value with a single bit; both values are
                // nonzero, so both mean a rebind is pending.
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
        // Nothing is stored; every variable id is reported as accepted.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no cases, no observed field change ever requests a rebind.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only the flag is reset; no view is written, so views keep whatever their attributes
            // or callers set.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
