/*
 * Walks the inflated settings tree once, collects 34 views by id and passes them in a fixed order
 * to the MoreSettingsBinding constructor. The layout binds no variables or observables, so the
 * overridden hooks are stubs and every view is driven from code through what the superclass
 * exposes.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.readify.app.cn.R;

/** Binding of layout/fragment_reader_more_settings: its views found by id for MoreSettingsBinding. */
public class ReaderSettingsBinding extends MoreSettingsBinding {
    /**
     * Ids map to slots 1 to 34 in the order of the constructor arguments: one ConstraintLayout,
     * two Views, three image views, eight LinearLayout rows, one NestedScrollView, five switches
     * and fourteen labels.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.cl_content, 1);
        sViewsWithIds.put(R.id.viewDividerOne, 2);
        sViewsWithIds.put(R.id.viewDividerTwo, 3);
        sViewsWithIds.put(R.id.ivBack, 4);
        sViewsWithIds.put(R.id.ivSearch, 5);
        sViewsWithIds.put(R.id.iv_more, 6);
        sViewsWithIds.put(R.id.ll_back, 7);
        sViewsWithIds.put(R.id.llProgress, 8);
        sViewsWithIds.put(R.id.llAuto, 9);
        sViewsWithIds.put(R.id.llFont, 10);
        sViewsWithIds.put(R.id.ll_lock_screen_time, 11);
        sViewsWithIds.put(R.id.llSpacing, 12);
        sViewsWithIds.put(R.id.ll_reading_display, 13);
        sViewsWithIds.put(R.id.llTheme, 14);
        sViewsWithIds.put(R.id.nsvContent, 15);
        sViewsWithIds.put(R.id.switch_tap_page_turn, 16);
        sViewsWithIds.put(R.id.switch_one_hand_mode, 17);
        sViewsWithIds.put(R.id.switch_volume_key_page_turn, 18);
        sViewsWithIds.put(R.id.switch_align_both_ends, 19);
        sViewsWithIds.put(R.id.switch_first_line_indent, 20);
        sViewsWithIds.put(R.id.tvLabelOne, 21);
        sViewsWithIds.put(R.id.tvLabelTwo, 22);
        sViewsWithIds.put(R.id.tvLabelThree, 23);
        sViewsWithIds.put(R.id.tvLabelFour, 24);
        sViewsWithIds.put(R.id.tvLabelFive, 25);
        sViewsWithIds.put(R.id.tvLabelSix, 26);
        sViewsWithIds.put(R.id.tvLabelSeven, 27);
        sViewsWithIds.put(R.id.tvLabelEight, 28);
        sViewsWithIds.put(R.id.tvLabelNine, 29);
        sViewsWithIds.put(R.id.tvLabelTen, 30);
        sViewsWithIds.put(R.id.tvLabelEleven, 31);
        sViewsWithIds.put(R.id.tvLabelTwelve, 32);
        sViewsWithIds.put(R.id.tvLabelThirteen, 33);
        sViewsWithIds.put(R.id.tvLabelFourteen, 34);
    }

    public ReaderSettingsBinding(DataBindingComponent bindingComponent, View root) {
        // 35 slots: the 34 mapped ids plus slot 0, reserved for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 35, null, sViewsWithIds));
    }

    private ReaderSettingsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view type at that slot, and each position must match the
        // superclass parameter it fills. Reordering the ids above without this call either passes
        // the wrong view or throws ClassCastException. localFieldCount 0 means nothing is
        // observed.
        super(bindingComponent, root, 0,
                (androidx.constraintlayout.widget.ConstraintLayout) bindings[1], (android.view.View) bindings[2], (android.view.View) bindings[3], (androidx.appcompat.widget.AppCompatImageView) bindings[4], (androidx.appcompat.widget.AppCompatImageView) bindings[5], (androidx.appcompat.widget.AppCompatImageView) bindings[6], (android.widget.LinearLayout) bindings[7], (android.widget.LinearLayout) bindings[8], (android.widget.LinearLayout) bindings[9], (android.widget.LinearLayout) bindings[10], (android.widget.LinearLayout) bindings[11], (android.widget.LinearLayout) bindings[12], (android.widget.LinearLayout) bindings[13], (android.widget.LinearLayout) bindings[14], (androidx.core.widget.NestedScrollView) bindings[15], (android.widget.Switch) bindings[16], (android.widget.Switch) bindings[17], (android.widget.Switch) bindings[18], (android.widget.Switch) bindings[19], (android.widget.Switch) bindings[20], (androidx.appcompat.widget.AppCompatTextView) bindings[21], (androidx.appcompat.widget.AppCompatTextView) bindings[22], (androidx.appcompat.widget.AppCompatTextView) bindings[23], (androidx.appcompat.widget.AppCompatTextView) bindings[24], (androidx.appcompat.widget.AppCompatTextView) bindings[25], (androidx.appcompat.widget.AppCompatTextView) bindings[26], (androidx.appcompat.widget.AppCompatTextView) bindings[27], (androidx.appcompat.widget.AppCompatTextView) bindings[28], (androidx.appcompat.widget.AppCompatTextView) bindings[29], (androidx.appcompat.widget.AppCompatTextView) bindings[30], (androidx.appcompat.widget.AppCompatTextView) bindings[31], (androidx.appcompat.widget.AppCompatTextView) bindings[32], (androidx.appcompat.widget.AppCompatTextView) bindings[33], (androidx.appcompat.widget.AppCompatTextView) bindings[34]);
        ((View) bindings[0]).setTag(null);
        // Slot 0's tag has just been cleared; this attaches the binding to root.
        setRootTag(root);
    }

    /**
     * No layout variables, so every id is refused.
     */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    /**
     * Nothing to mark dirty, since no variables exist.
     */
    @Override
    public void invalidateAll() {
    }

    /**
     * Always false, so pending-binding checks never wait on this binding.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    /**
     * Nothing is observed, so no change is ever reported.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * No expressions, so nothing to execute.
     */
    @Override
    protected void executeBindings() {
    }
}
