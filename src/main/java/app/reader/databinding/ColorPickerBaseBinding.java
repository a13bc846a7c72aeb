/*
 * Base binding for the custom background colour page, holding its eleven views as public fields. A
 * concrete subclass supplies the views to the protected constructor. The static inflate is the
 * entry point: it inflates fragment_custom_background_color and returns the binding created for
 * that layout, cast to this type.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.solviria.app.core.uicommon.widget.SelectableLinearLayout;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.ColorGradientSliderView;

/** Views of the custom background colour page: hue and lightness sliders, recent colours, save. */
public abstract class ColorPickerBaseBinding extends ViewDataBinding {

    @NonNull
    public final MaterialButton btnSaveColor;
    @NonNull
    public final NestedScrollView colorContentScroll;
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
    public final AppCompatTextView tvHueLabel;
    @NonNull
    public final AppCompatTextView tvLightnessLabel;
    @NonNull
    public final AppCompatTextView tvRecentLabel;
    @NonNull
    public final AppCompatTextView tvTitle;

    /**
     * Views must be passed in this parameter order. hueSlider and lightnessSlider share a type, so
     * swapping those two would compile but connect each field to the other slider.
     */
    protected ColorPickerBaseBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , MaterialButton btnSaveColor, NestedScrollView colorContentScroll, ColorGradientSliderView hueSlider
            , AppCompatImageView ivBack, ColorGradientSliderView lightnessSlider, LinearLayout llBack
            , SelectableLinearLayout rvRecentColors, AppCompatTextView tvHueLabel, AppCompatTextView tvLightnessLabel
            , AppCompatTextView tvRecentLabel, AppCompatTextView tvTitle) {
        super(bindingComponent, root, localFieldCount);
        this.btnSaveColor = btnSaveColor;
        this.colorContentScroll = colorContentScroll;
        this.hueSlider = hueSlider;
        this.ivBack = ivBack;
        this.lightnessSlider = lightnessSlider;
        this.llBack = llBack;
        this.rvRecentColors = rvRecentColors;
        this.tvHueLabel = tvHueLabel;
        this.tvLightnessLabel = tvLightnessLabel;
        this.tvRecentLabel = tvRecentLabel;
        this.tvTitle = tvTitle;
    }

    /**
     * When root is null nothing is attached, whatever attachToRoot says; when attachToRoot is
     * false, root only supplies layout parameters.
     */
    @NonNull
    public static ColorPickerBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // inflateInternal gets a null DataBindingComponent, so the binding is created without one;
        // the cast throws ClassCastException if the layout maps to a binding of another class.
        return (ColorPickerBaseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_custom_background_color, root, attachToRoot, null);
    }
}
