/*
 * Holds 61 views as final fields, filled once by a subclass through the protected constructor. The
 * fields fall into groups by name prefix: background, color, line spacing and page turn options
 * with their containers, plus a font slider, rows with arrow images, preview views and text
 * labels. Every field is assigned in the constructor, so the set of views is fixed for the life of
 * the binding.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/** Base binding of layout/fragment_settings_main: the reader settings panel's views. */
public abstract class SettingsMainFragmentBinding extends ViewDataBinding {
    /**
     * Fields are declared in alphabetical order of name, and the constructor's parameters follow
     * the same order. A new view must be inserted at its alphabetical place in both lists and in
     * any call to the constructor.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView backgroundColor;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView backgroundCustom;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView backgroundImageOne;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView backgroundImageTwo;
    /**
     * Typed as SelectableLinearLayout, unlike the four SelectableView background fields before it;
     * colorLayout, lineSpacingLayout and pageTurnLayout follow the same split.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableLinearLayout backgroundLayout;
    /**
     * Six color fields sorted by name; colorLayout falls between colorGreen and colorWhite only
     * because of that sorting.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorBlack;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorBlue;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorCustom;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorGreen;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableLinearLayout colorLayout;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorWhite;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView colorYellow;
    /**
     * A FrameLayout, while viewFontColorPreview near the end is a plain View; they are distinct
     * fields of different types.
     */
    @NonNull
    public final android.widget.FrameLayout flFontColorPreview;
    /**
     * Declared as FontSliderView, so that widget's own methods are reachable here without a cast.
     */
    @NonNull
    public final com.solviria.app.reader.widget.FontSliderView fontSliderView;
    /**
     * Three arrow images with the suffixes Font, Gesture and More, matching the names llFontSet,
     * llGestureSet and llMoreSettings.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivArrowFont;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivArrowGesture;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivArrowMore;
    /**
     * These three image views share suffixes with backgroundCustom, backgroundImageOne and
     * backgroundImageTwo but are separate fields from those SelectableViews.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivBackgroundCustom;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivBackgroundImageOne;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivBackgroundImageTwo;
    /**
     * ivColorCustom and ivColorCustomSelected are two separate image views, both distinct from the
     * colorCustom SelectableView.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivColorCustom;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivColorCustomSelected;
    /**
     * A third preview field, separate from flFontColorPreview and viewFontColorPreview.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView ivFontColorAutoPreview;
    /**
     * Five SelectableView fields numbered 1 to 5, each followed by an image view with an Icon
     * suffix. The numbers exist only in the names; no field holds them as values.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView lineSpacing1;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView lineSpacing1Icon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView lineSpacing2;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView lineSpacing2Icon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView lineSpacing3;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView lineSpacing3Icon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView lineSpacing4;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView lineSpacing4Icon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView lineSpacing5;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView lineSpacing5Icon;
    /**
     * Sorts after the ten numbered fields, so it is the thirty-fourth view parameter of the
     * constructor.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableLinearLayout lineSpacingLayout;
    /**
     * Four LinearLayout fields; llGestureRoot and llGestureSet share a type, so swapping them in a
     * constructor call still compiles.
     */
    @NonNull
    public final android.widget.LinearLayout llFontSet;
    @NonNull
    public final android.widget.LinearLayout llGestureRoot;
    @NonNull
    public final android.widget.LinearLayout llGestureSet;
    @NonNull
    public final android.widget.LinearLayout llMoreSettings;
    /**
     * Four SelectableView page turn fields, each followed by its Icon image view; pageTurnLayout
     * sits between Cover and Scroll only because of alphabetical order.
     */
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView pageTurnAround;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView pageTurnAroundIcon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView pageTurnCover;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView pageTurnCoverIcon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableLinearLayout pageTurnLayout;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView pageTurnScroll;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView pageTurnScrollIcon;
    @NonNull
    public final com.solviria.app.core.uicommon.widget.SelectableView pageTurnSimulation;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView pageTurnSimulationIcon;
    /**
     * A Space view: it takes room in the layout but draws nothing.
     */
    @NonNull
    public final android.widget.Space pageTurnSpace;
    /**
     * Text views: tvCustomLineSpacing and tvFont, then seven tvLabel fields, then tvMoreSettings.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvCustomLineSpacing;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvFont;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelBackground;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelColor;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelFont;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelFontSize;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelGesture;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelLineSpacing;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvLabelPageTurn;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView tvMoreSettings;
    /**
     * Three plain View fields, two of them tints named after background images one and two; only
     * View methods are available on them without a cast.
     */
    @NonNull
    public final android.view.View viewBackgroundImageOneTint;
    @NonNull
    public final android.view.View viewBackgroundImageTwoTint;
    @NonNull
    public final android.view.View viewFontColorPreview;

    /**
     * Parameters are positional and many share a type: 19 SelectableView, 18 AppCompatImageView
     * and 10 AppCompatTextView. A caller that swaps two of one type compiles but wires the wrong
     * view. For example, swapping lineSpacing1 and lineSpacing2 leaves each field pointing at the
     * other option.
     */
    protected SettingsMainFragmentBinding(Object bindingComponent, View root, int localFieldCount
            , com.solviria.app.core.uicommon.widget.SelectableView backgroundColor
            , com.solviria.app.core.uicommon.widget.SelectableView backgroundCustom
            , com.solviria.app.core.uicommon.widget.SelectableView backgroundImageOne
            , com.solviria.app.core.uicommon.widget.SelectableView backgroundImageTwo
            , com.solviria.app.core.uicommon.widget.SelectableLinearLayout backgroundLayout
            , com.solviria.app.core.uicommon.widget.SelectableView colorBlack
            , com.solviria.app.core.uicommon.widget.SelectableView colorBlue
            , com.solviria.app.core.uicommon.widget.SelectableView colorCustom
            , com.solviria.app.core.uicommon.widget.SelectableView colorGreen
            , com.solviria.app.core.uicommon.widget.SelectableLinearLayout colorLayout
            , com.solviria.app.core.uicommon.widget.SelectableView colorWhite
            , com.solviria.app.core.uicommon.widget.SelectableView colorYellow
            , android.widget.FrameLayout flFontColorPreview
            , com.solviria.app.reader.widget.FontSliderView fontSliderView
            , androidx.appcompat.widget.AppCompatImageView ivArrowFont
            , androidx.appcompat.widget.AppCompatImageView ivArrowGesture
            , androidx.appcompat.widget.AppCompatImageView ivArrowMore
            , androidx.appcompat.widget.AppCompatImageView ivBackgroundCustom
            , androidx.appcompat.widget.AppCompatImageView ivBackgroundImageOne
            , androidx.appcompat.widget.AppCompatImageView ivBackgroundImageTwo
            , androidx.appcompat.widget.AppCompatImageView ivColorCustom
            , androidx.appcompat.widget.AppCompatImageView ivColorCustomSelected
            , androidx.appcompat.widget.AppCompatImageView ivFontColorAutoPreview
            , com.solviria.app.core.uicommon.widget.SelectableView lineSpacing1
            , androidx.appcompat.widget.AppCompatImageView lineSpacing1Icon
            , com.solviria.app.core.uicommon.widget.SelectableView lineSpacing2
            , androidx.appcompat.widget.AppCompatImageView lineSpacing2Icon
            , com.solviria.app.core.uicommon.widget.SelectableView lineSpacing3
            , androidx.appcompat.widget.AppCompatImageView lineSpacing3Icon
            , com.solviria.app.core.uicommon.widget.SelectableView lineSpacing4
            , androidx.appcompat.widget.AppCompatImageView lineSpacing4Icon
            , com.solviria.app.core.uicommon.widget.SelectableView lineSpacing5
            , androidx.appcompat.widget.AppCompatImageView lineSpacing5Icon
            , com.solviria.app.core.uicommon.widget.SelectableLinearLayout lineSpacingLayout
            , android.widget.LinearLayout llFontSet
            , android.widget.LinearLayout llGestureRoot
            , android.widget.LinearLayout llGestureSet
            , android.widget.LinearLayout llMoreSettings
            , com.solviria.app.core.uicommon.widget.SelectableView pageTurnAround
            , androidx.appcompat.widget.AppCompatImageView pageTurnAroundIcon
            , com.solviria.app.core.uicommon.widget.SelectableView pageTurnCover
            , androidx.appcompat.widget.AppCompatImageView pageTurnCoverIcon
            , com.solviria.app.core.uicommon.widget.SelectableLinearLayout pageTurnLayout
            , com.solviria.app.core.uicommon.widget.SelectableView pageTurnScroll
            , androidx.appcompat.widget.AppCompatImageView pageTurnScrollIcon
            , com.solviria.app.core.uicommon.widget.SelectableView pageTurnSimulation
            , androidx.appcompat.widget.AppCompatImageView pageTurnSimulationIcon
            , android.widget.Space pageTurnSpace
            , androidx.appcompat.widget.AppCompatTextView tvCustomLineSpacing
            , androidx.appcompat.widget.AppCompatTextView tvFont
            , androidx.appcompat.widget.AppCompatTextView tvLabelBackground
            , androidx.appcompat.widget.AppCompatTextView tvLabelColor
            , androidx.appcompat.widget.AppCompatTextView tvLabelFont
            , androidx.appcompat.widget.AppCompatTextView tvLabelFontSize
            , androidx.appcompat.widget.AppCompatTextView tvLabelGesture
            , androidx.appcompat.widget.AppCompatTextView tvLabelLineSpacing
            , androidx.appcompat.widget.AppCompatTextView tvLabelPageTurn
            , androidx.appcompat.widget.AppCompatTextView tvMoreSettings
            , android.view.View viewBackgroundImageOneTint
            , android.view.View viewBackgroundImageTwoTint
            , android.view.View viewFontColorPreview) {
        // localFieldCount is passed through unchanged from the subclass; this class adds no
        // observed fields.
        super(bindingComponent, root, localFieldCount);
        // Assignments match parameters one to one. All 61 fields are final, so Java requires each
        // to be assigned exactly once here.
        this.backgroundColor = backgroundColor;
        this.backgroundCustom = backgroundCustom;
        this.backgroundImageOne = backgroundImageOne;
        this.backgroundImageTwo = backgroundImageTwo;
        this.backgroundLayout = backgroundLayout;
        this.colorBlack = colorBlack;
        this.colorBlue = colorBlue;
        this.colorCustom = colorCustom;
        this.colorGreen = colorGreen;
        this.colorLayout = colorLayout;
        this.colorWhite = colorWhite;
        this.colorYellow = colorYellow;
        this.flFontColorPreview = flFontColorPreview;
        this.fontSliderView = fontSliderView;
        this.ivArrowFont = ivArrowFont;
        this.ivArrowGesture = ivArrowGesture;
        this.ivArrowMore = ivArrowMore;
        this.ivBackgroundCustom = ivBackgroundCustom;
        this.ivBackgroundImageOne = ivBackgroundImageOne;
        this.ivBackgroundImageTwo = ivBackgroundImageTwo;
        this.ivColorCustom = ivColorCustom;
        this.ivColorCustomSelected = ivColorCustomSelected;
        this.ivFontColorAutoPreview = ivFontColorAutoPreview;
        this.lineSpacing1 = lineSpacing1;
        this.lineSpacing1Icon = lineSpacing1Icon;
        this.lineSpacing2 = lineSpacing2;
        this.lineSpacing2Icon = lineSpacing2Icon;
        this.lineSpacing3 = lineSpacing3;
        this.lineSpacing3Icon = lineSpacing3Icon;
        this.lineSpacing4 = lineSpacing4;
        this.lineSpacing4Icon = lineSpacing4Icon;
        this.lineSpacing5 = lineSpacing5;
        this.lineSpacing5Icon = lineSpacing5Icon;
        this.lineSpacingLayout = lineSpacingLayout;
        this.llFontSet = llFontSet;
        this.llGestureRoot = llGestureRoot;
        this.llGestureSet = llGestureSet;
        this.llMoreSettings = llMoreSettings;
        this.pageTurnAround = pageTurnAround;
        this.pageTurnAroundIcon = pageTurnAroundIcon;
        this.pageTurnCover = pageTurnCover;
        this.pageTurnCoverIcon = pageTurnCoverIcon;
        this.pageTurnLayout = pageTurnLayout;
        this.pageTurnScroll = pageTurnScroll;
        this.pageTurnScrollIcon = pageTurnScrollIcon;
        this.pageTurnSimulation = pageTurnSimulation;
        this.pageTurnSimulationIcon = pageTurnSimulationIcon;
        this.pageTurnSpace = pageTurnSpace;
        this.tvCustomLineSpacing = tvCustomLineSpacing;
        this.tvFont = tvFont;
        this.tvLabelBackground = tvLabelBackground;
        this.tvLabelColor = tvLabelColor;
        this.tvLabelFont = tvLabelFont;
        this.tvLabelFontSize = tvLabelFontSize;
        this.tvLabelGesture = tvLabelGesture;
        this.tvLabelLineSpacing = tvLabelLineSpacing;
        this.tvLabelPageTurn = tvLabelPageTurn;
        this.tvMoreSettings = tvMoreSettings;
        this.viewBackgroundImageOneTint = viewBackgroundImageOneTint;
        this.viewBackgroundImageTwoTint = viewBackgroundImageTwoTint;
        this.viewFontColorPreview = viewFontColorPreview;
    }
}
