/*
 * Binds the layout fragment_reader_display_setting and exposes its views. These are five theme
 * buttons, brightness icons, auto-brightness and night-mode switches, rows for font, spacing,
 * margin, background and page turn, preview cards and their label texts. Callers get an instance
 * through inflate, which inflates the layout through the data binding library and casts the result
 * to this type. The concrete subclass created there fills every field once in its constructor. The
 * two inflate overloads differ only in the binding component, and the shorter one supplies the
 * library default.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;

public abstract class ReaderDisplaySettingBinding extends ViewDataBinding {

    /**
     * The five theme buttons are separate fields rather than an array, so code that acts on all of
     * them must name each one.
     */
    public final MaterialButton btnTheme1;

    public final MaterialButton btnTheme2;

    public final MaterialButton btnTheme3;

    public final MaterialButton btnTheme4;

    public final MaterialButton btnTheme5;

    /**
     * Declared here among the cards, but passed as the second-last constructor argument, with
     * cardTwo last.
     */
    public final MaterialCardView cardOne;

    public final MaterialCardView cardPreview;

    public final MaterialCardView cardTwo;

    public final ConstraintLayout rootLayout;

    public final AppCompatImageView ivBrightnessMax;

    public final AppCompatImageView ivBrightnessMin;

    public final LinearLayout layoutBackground;

    public final LinearLayout layoutFont;

    public final LinearLayout layoutMargin;

    public final LinearLayout layoutPageTurn;

    public final LinearLayout layoutSpacing;

    public final ScrollView scrollContainer;

    public final Switch switchAutoBrightness;

    public final Switch switchNightMode;

    public final AppCompatTextView tvBackground;

    public final AppCompatTextView tvBrightness;

    public final AppCompatTextView tvFontName;

    public final AppCompatTextView tvFontSize;

    public final AppCompatTextView tvLineSpacing;

    public final AppCompatTextView tvMargin;

    public final AppCompatTextView tvNightMode;

    public final AppCompatTextView tvPageTurn;

    public final AppCompatTextView tvSettingTitle;

    /**
     * The int goes to ViewDataBinding as its count of observed local fields. Parameter order
     * differs from field order: cardPreview comes right after the theme buttons, and cardOne and
     * cardTwo come last. A subclass must match this list rather than the declarations.
     */
    protected ReaderDisplaySettingBinding(Object component, View view, int viewCount, MaterialButton btnTheme1, MaterialButton btnTheme2, MaterialButton btnTheme3, MaterialButton btnTheme4, MaterialButton btnTheme5, MaterialCardView cardPreview, ConstraintLayout rootLayout, AppCompatImageView ivBrightnessMax, AppCompatImageView ivBrightnessMin, LinearLayout layoutBackground, LinearLayout layoutFont, LinearLayout layoutMargin, LinearLayout layoutPageTurn, LinearLayout layoutSpacing, ScrollView scrollContainer, Switch switchAutoBrightness, Switch switchNightMode, AppCompatTextView tvBackground, AppCompatTextView tvBrightness, AppCompatTextView tvFontName, AppCompatTextView tvFontSize, AppCompatTextView tvLineSpacing, AppCompatTextView tvMargin, AppCompatTextView tvNightMode, AppCompatTextView tvPageTurn, AppCompatTextView tvSettingTitle, MaterialCardView cardOne, MaterialCardView cardTwo) {
        super(component, view, viewCount);
        this.btnTheme1 = btnTheme1;
        this.btnTheme2 = btnTheme2;
        this.btnTheme3 = btnTheme3;
        this.btnTheme4 = btnTheme4;
        this.btnTheme5 = btnTheme5;
        this.cardPreview = cardPreview;
        this.rootLayout = rootLayout;
        this.ivBrightnessMax = ivBrightnessMax;
        this.ivBrightnessMin = ivBrightnessMin;
        this.layoutBackground = layoutBackground;
        this.layoutFont = layoutFont;
        this.layoutMargin = layoutMargin;
        this.layoutPageTurn = layoutPageTurn;
        this.layoutSpacing = layoutSpacing;
        this.scrollContainer = scrollContainer;
        this.switchAutoBrightness = switchAutoBrightness;
        this.switchNightMode = switchNightMode;
        this.tvBackground = tvBackground;
        this.tvBrightness = tvBrightness;
        this.tvFontName = tvFontName;
        this.tvFontSize = tvFontSize;
        this.tvLineSpacing = tvLineSpacing;
        this.tvMargin = tvMargin;
        this.tvNightMode = tvNightMode;
        this.tvPageTurn = tvPageTurn;
        this.tvSettingTitle = tvSettingTitle;
        this.cardOne = cardOne;
        this.cardTwo = cardTwo;
    }

    /**
     * The boolean is passed on as the attach-to-parent flag of layout inflation.
     */
    @NonNull
    public static ReaderDisplaySettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean z) {
        return inflate(inflater, parent, z, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The extra object is the DataBindingComponent handed to inflateInternal; the cast holds
     * because the library builds the binding class generated for fragment_reader_display_setting,
     * a subclass of this type.
     */
    @NonNull
    @Deprecated
    public static ReaderDisplaySettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean z, @Nullable Object obj) {
        return ((ReaderDisplaySettingBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_reader_display_setting, parent, z, obj));
    }
}
