/*
 * Binds the reading settings panel layout, whose root is a ScrollView. The static table gives each
 * view with an id a slot from 1 to 61, and mapBindings fills a 62-slot array from it with the root
 * in slot 0. The private constructor casts each slot and passes them to the superclass in that
 * class's parameter order, not in slot order. There are no variables and no observed fields, so
 * the only state is mDirtyFlags, raised by invalidateAll and cleared by executeBindings.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.FontSliderView;

/**
 * 阅读设置面板的数据绑定实现类。
 */
public class FontSettingsBindingImpl extends SettingsMainFragmentBinding  {

    /**
     * Null because the layout has no included layouts, so mapBindings gets no table of nested
     * bindings to build.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final SparseIntArray viewsWithIds;

    static {
        includedLayouts = null;
        // Maps a view id to its array slot. A view whose id isn't listed here is never captured in
        // the bindings array.
        viewsWithIds = new SparseIntArray();
        // Slots start at 1 because mapBindings always puts the root in slot 0. For example,
        // fontSliderView gets slot 2 and reaches the superclass as (FontSliderView) bindings[2].
        viewsWithIds.put(R.id.tv_label_font_size, 1);
        viewsWithIds.put(R.id.fontSliderView, 2);
        viewsWithIds.put(R.id.tv_label_font, 3);
        viewsWithIds.put(R.id.ll_font_set, 4);
        viewsWithIds.put(R.id.tv_font, 5);
        viewsWithIds.put(R.id.fl_font_color_preview, 6);
        viewsWithIds.put(R.id.iv_font_color_auto_preview, 7);
        viewsWithIds.put(R.id.view_font_color_preview, 8);
        viewsWithIds.put(R.id.iv_arrow_font, 9);
        viewsWithIds.put(R.id.tv_label_line_spacing, 10);

        viewsWithIds.put(R.id.lineSpacingLayout, 11);
        viewsWithIds.put(R.id.lineSpacing1, 12);
        viewsWithIds.put(R.id.lineSpacing1_icon, 13);
        viewsWithIds.put(R.id.lineSpacing2, 14);
        viewsWithIds.put(R.id.lineSpacing2_icon, 15);
        viewsWithIds.put(R.id.lineSpacing3, 16);
        viewsWithIds.put(R.id.lineSpacing3_icon, 17);
        viewsWithIds.put(R.id.lineSpacing4, 18);
        viewsWithIds.put(R.id.lineSpacing4_icon, 19);
        viewsWithIds.put(R.id.lineSpacing5, 20);

        // Only the slot number matters, not the order of the put calls. tv_custom_line_spacing
        // takes 21 before lineSpacing5_icon takes 22. The constructor passes bindings[22] next to
        // the other spacing icons and bindings[21] among the text views.
        viewsWithIds.put(R.id.tv_custom_line_spacing, 21);
        viewsWithIds.put(R.id.lineSpacing5_icon, 22);
        viewsWithIds.put(R.id.tv_label_color, 23);

        viewsWithIds.put(R.id.colorLayout, 24);
        viewsWithIds.put(R.id.color_white, 25);
        viewsWithIds.put(R.id.color_yellow, 26);
        viewsWithIds.put(R.id.color_green, 27);
        viewsWithIds.put(R.id.color_blue, 28);
        viewsWithIds.put(R.id.color_black, 29);
        viewsWithIds.put(R.id.color_custom, 30);
        viewsWithIds.put(R.id.iv_color_custom, 31);
        viewsWithIds.put(R.id.iv_color_custom_selected, 32);

        viewsWithIds.put(R.id.tv_label_background, 33);
        viewsWithIds.put(R.id.backgroundLayout, 34);
        viewsWithIds.put(R.id.background_color, 35);
        viewsWithIds.put(R.id.background_image_one, 36);
        viewsWithIds.put(R.id.iv_background_image_one, 37);
        viewsWithIds.put(R.id.view_background_image_one_tint, 38);
        viewsWithIds.put(R.id.background_image_two, 39);
        viewsWithIds.put(R.id.iv_background_image_two, 40);
        viewsWithIds.put(R.id.view_background_image_two_tint, 41);
        viewsWithIds.put(R.id.background_custom, 42);
        viewsWithIds.put(R.id.iv_background_custom, 43);

        viewsWithIds.put(R.id.tv_label_page_turn, 44);
        viewsWithIds.put(R.id.pageTurnLayout, 45);
        viewsWithIds.put(R.id.page_turn_scroll, 46);
        viewsWithIds.put(R.id.page_turn_scroll_icon, 47);
        viewsWithIds.put(R.id.page_turn_around, 48);
        viewsWithIds.put(R.id.page_turn_around_icon, 49);
        viewsWithIds.put(R.id.page_turn_simulation, 50);
        viewsWithIds.put(R.id.page_turn_simulation_icon, 51);
        viewsWithIds.put(R.id.page_turn_cover, 52);
        viewsWithIds.put(R.id.page_turn_cover_icon, 53);
        // The constructor casts slot 54 to android.widget.Space, so this id has to remain a Space
        // in the layout.
        viewsWithIds.put(R.id.page_turn_space, 54);

        viewsWithIds.put(R.id.ll_more_settings, 55);
        viewsWithIds.put(R.id.tv_more_settings, 56);
        viewsWithIds.put(R.id.iv_arrow_more, 57);

        viewsWithIds.put(R.id.ll_gesture_root, 58);
        viewsWithIds.put(R.id.tv_label_gesture, 59);
        viewsWithIds.put(R.id.ll_gesture_set, 60);
        viewsWithIds.put(R.id.iv_arrow_gesture, 61);
    }

    /**
     * -1 sets every bit, so the binding reads as pending from the start. invalidateAll narrows it
     * to 1 and executeBindings clears it to 0.
     */
    private long mDirtyFlags = -1L;
    /**
     * The superclass has no field for the root, so the root ScrollView is kept privately here.
     */
    @NonNull
    private final ScrollView mRoot;

    public FontSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 62 is the highest slot in the table plus one. A new id given slot 62 or above needs this
        // count raised, or its slot falls outside the array.
        this(bindingComponent, root,
                mapBindings(bindingComponent, root, 62, includedLayouts, viewsWithIds));
    }

    private FontSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root,
                                    @Nullable Object[] bindings) {
        // The 0 tells the base class there are no observable fields to track. The casts follow the
        // superclass parameter order: first slots 35, 42, 36 and 39 for the background choices,
        // then 34 for their container, then the colour group starting at 29. Each cast must match
        // the view's class in the layout, or construction fails with a ClassCastException.
        super(bindingComponent, root, 0, (com.solviria.app.core.uicommon.widget.SelectableView) bindings[35],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[42]
                , (com.solviria.app.core.uicommon.widget.SelectableView) bindings[36],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[39]
                , (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[34],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[29], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[28]
                , (com.solviria.app.core.uicommon.widget.SelectableView) bindings[30],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[27], (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[24]
                , (com.solviria.app.core.uicommon.widget.SelectableView) bindings[25],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[26], (FrameLayout) bindings[6], (FontSliderView) bindings[2]
                , (AppCompatImageView) bindings[9], (AppCompatImageView) bindings[61],
                (AppCompatImageView) bindings[57], (AppCompatImageView) bindings[43], (AppCompatImageView) bindings[37]
                , (AppCompatImageView) bindings[40], (AppCompatImageView) bindings[31],
                (AppCompatImageView) bindings[32], (AppCompatImageView) bindings[7], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[12]
                , (AppCompatImageView) bindings[13], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[14],
                (AppCompatImageView) bindings[15], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[16], (AppCompatImageView) bindings[17]
                , (com.solviria.app.core.uicommon.widget.SelectableView) bindings[18],
                (AppCompatImageView) bindings[19], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[20], (AppCompatImageView) bindings[22]
                , (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[11],
                (LinearLayout) bindings[4], (LinearLayout) bindings[58], (LinearLayout) bindings[60],
                (LinearLayout) bindings[55], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[48]
                , (AppCompatImageView) bindings[49], (com.solviria.app.core.uicommon.widget.SelectableView) bindings[52],
                (AppCompatImageView) bindings[53],
                (com.solviria.app.core.uicommon.widget.SelectableLinearLayout) bindings[45],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[46],
                (AppCompatImageView) bindings[47],
                (com.solviria.app.core.uicommon.widget.SelectableView) bindings[50],
                (AppCompatImageView) bindings[51],
                (Space) bindings[54], (AppCompatTextView) bindings[21], (AppCompatTextView) bindings[5],
                (AppCompatTextView) bindings[33],
                (AppCompatTextView) bindings[23], (AppCompatTextView) bindings[3],
                (AppCompatTextView) bindings[1],
                (AppCompatTextView) bindings[59],
                (AppCompatTextView) bindings[10], (AppCompatTextView) bindings[44], (AppCompatTextView) bindings[56]
                , (View) bindings[38], (View) bindings[41],
                (View) bindings[8]);

        // Slot 0 always holds the root, so the layout root must be a ScrollView for this cast to
        // succeed.
        mRoot = (ScrollView) bindings[0];
        mRoot.setTag(null);

        setRootTag(root);
        // Marks the binding dirty and asks the base class to schedule a rebind, so the first pass
        // clears the flags.
        invalidateAll();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, @Nullable Object object,
                        int fieldId) {
        // Nothing is observed, so no field change is ever reported.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object object) {
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    /**
     * With no expressions to evaluate, running the bindings only clears the flag that
     * hasPendingBindings reads.
     */
    @Override
    protected void executeBindings() {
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
