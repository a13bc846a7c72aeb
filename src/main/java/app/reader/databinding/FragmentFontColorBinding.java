/*
 * Declares the abstract binding for R.layout.fragment_font_color. Sixteen public final fields give
 * typed access to the screen's views, and two static inflate methods create a binding from that
 * layout. A subclass such as FragmentColorPickerBinding maps the inflated views and passes them
 * into the protected constructor, which only assigns them. The fields never change after
 * construction, so a caller can hold on to any of them for the life of the binding.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

public abstract class FragmentFontColorBinding extends ViewDataBinding {
    @NonNull
    public final MaterialButton btnApplyColor;
    @NonNull
    public final ConstraintLayout colorContentContainer;
    @NonNull
    public final NestedScrollView colorContentScroll;
    @NonNull
    public final FrameLayout colorControlContainer;
    @NonNull
    public final ConstraintLayout colorControlContent;
    /**
     * hueSlider and lightnessSlider share the ColorGradientSliderView type, so only their position
     * in the constructor call tells them apart.
     */
    @NonNull
    public final ColorGradientSliderView hueSlider;
    @NonNull
    public final AppCompatImageView ivBack;
    @NonNull
    public final ColorGradientSliderView lightnessSlider;
    @NonNull
    public final LinearLayout llBack;
    @NonNull
    public final SelectableLinearLayout rvRecentColors;
    @NonNull
    public final Switch switchAuto;
    @NonNull
    public final AppCompatTextView tvAutoLabel;
    @NonNull
    public final AppCompatTextView tvColorLabel;
    @NonNull
    public final AppCompatTextView tvLightnessLabel;
    @NonNull
    public final AppCompatTextView tvRecentLabel;
    @NonNull
    public final AppCompatTextView tvTitle;

    /**
     * Parameters come in alphabetical order of field name, from btnApplyColor to tvTitle, and a
     * subclass's argument list must follow that order. Swapping two views of the same type, such
     * as the two sliders or any two AppCompatTextView labels, still compiles but binds the wrong
     * view.
     */
    protected FragmentFontColorBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , @NonNull MaterialButton btnApplyColor, @NonNull ConstraintLayout colorContentContainer, @NonNull NestedScrollView colorContentScroll, @NonNull FrameLayout colorControlContainer, @NonNull ConstraintLayout colorControlContent, @NonNull ColorGradientSliderView hueSlider, @NonNull AppCompatImageView ivBack, @NonNull ColorGradientSliderView lightnessSlider, @NonNull LinearLayout llBack, @NonNull SelectableLinearLayout rvRecentColors, @NonNull Switch switchAuto, @NonNull AppCompatTextView tvAutoLabel, @NonNull AppCompatTextView tvColorLabel, @NonNull AppCompatTextView tvLightnessLabel, @NonNull AppCompatTextView tvRecentLabel, @NonNull AppCompatTextView tvTitle) {
        // bindingComponent, root and localFieldCount go to ViewDataBinding. The subclass shown
        // passes 0 for localFieldCount, as it observes no fields.
        super(bindingComponent, root, localFieldCount);
        this.btnApplyColor = btnApplyColor;
        this.colorContentContainer = colorContentContainer;
        this.colorContentScroll = colorContentScroll;
        this.colorControlContainer = colorControlContainer;
        this.colorControlContent = colorControlContent;
        this.hueSlider = hueSlider;
        this.ivBack = ivBack;
        this.lightnessSlider = lightnessSlider;
        this.llBack = llBack;
        this.rvRecentColors = rvRecentColors;
        this.switchAuto = switchAuto;
        this.tvAutoLabel = tvAutoLabel;
        this.tvColorLabel = tvColorLabel;
        this.tvLightnessLabel = tvLightnessLabel;
        this.tvRecentLabel = tvRecentLabel;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public static FragmentFontColorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default component from DataBindingUtil, so a caller that has no custom
        // binding component can use this overload.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentFontColorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // inflateInternal inflates the layout and returns a ViewDataBinding. The cast requires the
        // binding created for fragment_font_color to extend this class. When attachToRoot is true,
        // the inflated view is added to root, as with LayoutInflater.inflate.
        return (FragmentFontColorBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_font_color, root, attachToRoot, bindingComponent);
    }

}
