/*
 * Exposes the views of the reader's more-settings screen: a content ConstraintLayout, a
 * NestedScrollView, back, search and more icons, clickable LinearLayout rows, five Switch toggles,
 * two dividers and fourteen label text views. The protected constructor stores each view in a
 * final field. The static inflate methods build the concrete binding from
 * R.layout.fragment_reader_more_settings. Callers read and wire the fields directly, and the class
 * keeps no state beyond them.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solviria.app.reader.R;

/**
 * Abstract: the instance that inflate returns is the subclass the data binding mapper picks for
 * this layout, and that subclass supplies the views to the constructor.
 */
public abstract class MoreSettingsBinding extends androidx.databinding.ViewDataBinding {

    /**
     * Every view field is final and set once in the constructor, so a binding always refers to the
     * views of the tree it was built from.
     */
    public final androidx.constraintlayout.widget.ConstraintLayout clContent;
    public final android.view.View viewDividerOne;
    public final android.view.View viewDividerTwo;
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final androidx.appcompat.widget.AppCompatImageView ivSearch;
    public final androidx.appcompat.widget.AppCompatImageView ivMore;
    /**
     * Row containers; nothing in this class sets listeners on them, so callers attach their own.
     */
    public final android.widget.LinearLayout llBack;
    public final android.widget.LinearLayout llProgress;
    public final android.widget.LinearLayout llAuto;
    public final android.widget.LinearLayout llFont;
    public final android.widget.LinearLayout llLockScreenTime;
    public final android.widget.LinearLayout llSpacing;
    public final android.widget.LinearLayout llReadingDisplay;
    public final android.widget.LinearLayout llTheme;
    public final androidx.core.widget.NestedScrollView nsvContent;
    /**
     * Toggle states are not bound here; the code holding the binding reads and sets them.
     */
    public final android.widget.Switch switchTapPageTurn;
    public final android.widget.Switch switchOneHandMode;
    public final android.widget.Switch switchVolumeKeyPageTurn;
    public final android.widget.Switch switchAlignBothEnds;
    public final android.widget.Switch switchFirstLineIndent;
    /**
     * Label views carry only ordinal names; their texts come from the layout, not from this class.
     */
    public final androidx.appcompat.widget.AppCompatTextView tvLabelOne;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelTwo;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelThree;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelFour;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelFive;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelSix;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelSeven;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelEight;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelNine;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelTen;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelEleven;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelTwelve;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelThirteen;
    public final androidx.appcompat.widget.AppCompatTextView tvLabelFourteen;
    /**
     * localFieldCount is passed straight to ViewDataBinding, which uses it to size its table of
     * observed fields. The view arguments arrive in the same order in which the fields are
     * declared.
     */
    protected MoreSettingsBinding(Object bindingComponent, View root, int localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout clContent
        , android.view.View viewDividerOne
        , android.view.View viewDividerTwo
        , androidx.appcompat.widget.AppCompatImageView ivBack
        , androidx.appcompat.widget.AppCompatImageView ivSearch
        , androidx.appcompat.widget.AppCompatImageView ivMore
        , android.widget.LinearLayout llBack
        , android.widget.LinearLayout llProgress
        , android.widget.LinearLayout llAuto
        , android.widget.LinearLayout llFont
        , android.widget.LinearLayout llLockScreenTime
        , android.widget.LinearLayout llSpacing
        , android.widget.LinearLayout llReadingDisplay
        , android.widget.LinearLayout llTheme
        , androidx.core.widget.NestedScrollView nsvContent
        , android.widget.Switch switchTapPageTurn
        , android.widget.Switch switchOneHandMode
        , android.widget.Switch switchVolumeKeyPageTurn
        , android.widget.Switch switchAlignBothEnds
        , android.widget.Switch switchFirstLineIndent
        , androidx.appcompat.widget.AppCompatTextView tvLabelOne
        , androidx.appcompat.widget.AppCompatTextView tvLabelTwo
        , androidx.appcompat.widget.AppCompatTextView tvLabelThree
        , androidx.appcompat.widget.AppCompatTextView tvLabelFour
        , androidx.appcompat.widget.AppCompatTextView tvLabelFive
        , androidx.appcompat.widget.AppCompatTextView tvLabelSix
        , androidx.appcompat.widget.AppCompatTextView tvLabelSeven
        , androidx.appcompat.widget.AppCompatTextView tvLabelEight
        , androidx.appcompat.widget.AppCompatTextView tvLabelNine
        , androidx.appcompat.widget.AppCompatTextView tvLabelTen
        , androidx.appcompat.widget.AppCompatTextView tvLabelEleven
        , androidx.appcompat.widget.AppCompatTextView tvLabelTwelve
        , androidx.appcompat.widget.AppCompatTextView tvLabelThirteen
        , androidx.appcompat.widget.AppCompatTextView tvLabelFourteen
    ) {
        // ViewDataBinding records the root view and binding component here, before any view field
        // is assigned.
        super(bindingComponent, root, localFieldCount);
        this.clContent = clContent;
        this.viewDividerOne = viewDividerOne;
        this.viewDividerTwo = viewDividerTwo;
        this.ivBack = ivBack;
        this.ivSearch = ivSearch;
        this.ivMore = ivMore;
        this.llBack = llBack;
        this.llProgress = llProgress;
        this.llAuto = llAuto;
        this.llFont = llFont;
        this.llLockScreenTime = llLockScreenTime;
        this.llSpacing = llSpacing;
        this.llReadingDisplay = llReadingDisplay;
        this.llTheme = llTheme;
        this.nsvContent = nsvContent;
        this.switchTapPageTurn = switchTapPageTurn;
        this.switchOneHandMode = switchOneHandMode;
        this.switchVolumeKeyPageTurn = switchVolumeKeyPageTurn;
        this.switchAlignBothEnds = switchAlignBothEnds;
        this.switchFirstLineIndent = switchFirstLineIndent;
        this.tvLabelOne = tvLabelOne;
        this.tvLabelTwo = tvLabelTwo;
        this.tvLabelThree = tvLabelThree;
        this.tvLabelFour = tvLabelFour;
        this.tvLabelFive = tvLabelFive;
        this.tvLabelSix = tvLabelSix;
        this.tvLabelSeven = tvLabelSeven;
        this.tvLabelEight = tvLabelEight;
        this.tvLabelNine = tvLabelNine;
        this.tvLabelTen = tvLabelTen;
        this.tvLabelEleven = tvLabelEleven;
        this.tvLabelTwelve = tvLabelTwelve;
        this.tvLabelThirteen = tvLabelThirteen;
        this.tvLabelFourteen = tvLabelFourteen;
    }
    /**
     * Uses the process-wide default DataBindingComponent, which is null unless
     * DataBindingUtil.setDefaultComponent was called.
     */
    public static MoreSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Lets a caller supply its own binding component; the three-argument overload delegates here.
     */
    @Deprecated
    public static MoreSettingsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal inflates the layout, attaching it to root only when attachToRoot is
        // true, and then binds the result. The cast holds because the binding found for this
        // layout extends MoreSettingsBinding.
        return (MoreSettingsBinding)androidx.databinding.ViewDataBinding.inflateInternal(inflater, R.layout.fragment_reader_more_settings, root, attachToRoot, bindingComponent);
    }
}
