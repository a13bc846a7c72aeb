/*
 * Holds the views of a reading-progress settings and preview screen as final fields that the
 * protected constructor fills. They cover back and title controls, toggle rows, option rows for
 * progress range and info format, and a preview row with chapter, time, battery and percent views.
 * No inflate method or state exists here; a subclass supplies the views, and callers read the
 * fields directly.
 */
package app.reader.databinding;

import android.view.View;

/**
 * Abstract, so only a subclass can build it, passing the view references in constructor order.
 */
public abstract class ProgressPreviewBinding extends androidx.databinding.ViewDataBinding {

    /**
     * Fields follow no grouping; each one maps to the constructor parameter of the same name. All
     * are final, so a binding never changes the views it refers to.
     */
    public final android.view.View bottomDivider;
    public final android.widget.LinearLayout llBack;
    public final android.widget.LinearLayout llShowChapterTitle;
    public final android.widget.LinearLayout llTimeBattery;
    public final androidx.appcompat.widget.AppCompatTextView tvTitle;
    /**
     * The two preview bars are declared as plain Views, so only View methods are available on them
     * without a cast.
     */
    public final android.view.View viewPreviewBarFirst;
    public final android.view.View viewPreviewBarSecond;
    /**
     * This is the only Switch field; the chapter-title row appears as llShowChapterTitle and
     * tvShowChapterTitle, with no switch reference.
     */
    public final android.widget.Switch switchTimeBattery;
    public final androidx.appcompat.widget.AppCompatImageView ivBack;
    public final androidx.appcompat.widget.AppCompatImageView ivPreviewBattery;
    public final androidx.appcompat.widget.AppCompatImageView ivLanguageArrow;
    public final androidx.appcompat.widget.AppCompatImageView ivSettingsIcon;
    /**
     * Option group containers; the selectable rows are the separate LinearLayout fields below, and
     * this class tracks no selection.
     */
    public final android.widget.LinearLayout llProgressRangeOptions;
    public final android.widget.LinearLayout llProgressInfoOptions;
    public final android.widget.LinearLayout llPreviewRow;
    public final android.widget.LinearLayout llPercentage;
    public final android.widget.LinearLayout llPageNumber;
    public final android.widget.LinearLayout llHidden;
    public final android.widget.LinearLayout llCurrentChapter;
    public final android.widget.LinearLayout llFullBook;
    public final androidx.appcompat.widget.AppCompatImageView ivPreviewIcon;
    public final androidx.appcompat.widget.AppCompatTextView tvPreviewChapter;
    public final androidx.appcompat.widget.AppCompatTextView tvPreviewTime;
    public final androidx.appcompat.widget.AppCompatTextView tvPreviewPercent;
    public final androidx.appcompat.widget.AppCompatTextView tvReadingProgress;
    public final androidx.appcompat.widget.AppCompatTextView tvProgressDisplayRange;
    public final androidx.appcompat.widget.AppCompatTextView tvProgressInfoFormat;
    public final androidx.appcompat.widget.AppCompatTextView tvShowChapterTitle;
    /**
     * localFieldCount goes straight to ViewDataBinding to size its observed-field table;
     * twenty-eight views follow in field declaration order.
     */
    protected ProgressPreviewBinding(Object bindingComponent, View root, int localFieldCount
        , android.view.View bottomDivider
        , android.widget.LinearLayout llBack
        , android.widget.LinearLayout llShowChapterTitle
        , android.widget.LinearLayout llTimeBattery
        , androidx.appcompat.widget.AppCompatTextView tvTitle
        , android.view.View viewPreviewBarFirst
        , android.view.View viewPreviewBarSecond
        , android.widget.Switch switchTimeBattery
        , androidx.appcompat.widget.AppCompatImageView ivBack
        , androidx.appcompat.widget.AppCompatImageView ivPreviewBattery
        , androidx.appcompat.widget.AppCompatImageView ivLanguageArrow
        , androidx.appcompat.widget.AppCompatImageView ivSettingsIcon
        , android.widget.LinearLayout llProgressRangeOptions
        , android.widget.LinearLayout llProgressInfoOptions
        , android.widget.LinearLayout llPreviewRow
        , android.widget.LinearLayout llPercentage
        , android.widget.LinearLayout llPageNumber
        , android.widget.LinearLayout llHidden
        , android.widget.LinearLayout llCurrentChapter
        , android.widget.LinearLayout llFullBook
        , androidx.appcompat.widget.AppCompatImageView ivPreviewIcon
        , androidx.appcompat.widget.AppCompatTextView tvPreviewChapter
        , androidx.appcompat.widget.AppCompatTextView tvPreviewTime
        , androidx.appcompat.widget.AppCompatTextView tvPreviewPercent
        , androidx.appcompat.widget.AppCompatTextView tvReadingProgress
        , androidx.appcompat.widget.AppCompatTextView tvProgressDisplayRange
        , androidx.appcompat.widget.AppCompatTextView tvProgressInfoFormat
        , androidx.appcompat.widget.AppCompatTextView tvShowChapterTitle
    ) {
        // Arguments are stored as given with no null checks, so a null view yields a null field.
        super(bindingComponent, root, localFieldCount);
        this.bottomDivider = bottomDivider;
        this.llBack = llBack;
        this.llShowChapterTitle = llShowChapterTitle;
        this.llTimeBattery = llTimeBattery;
        this.tvTitle = tvTitle;
        this.viewPreviewBarFirst = viewPreviewBarFirst;
        this.viewPreviewBarSecond = viewPreviewBarSecond;
        this.switchTimeBattery = switchTimeBattery;
        this.ivBack = ivBack;
        this.ivPreviewBattery = ivPreviewBattery;
        // ivLanguageArrow and ivSettingsIcon are stored like the rest; nothing in this class reads
        // them.
        this.ivLanguageArrow = ivLanguageArrow;
        this.ivSettingsIcon = ivSettingsIcon;
        this.llProgressRangeOptions = llProgressRangeOptions;
        this.llProgressInfoOptions = llProgressInfoOptions;
        this.llPreviewRow = llPreviewRow;
        this.llPercentage = llPercentage;
        this.llPageNumber = llPageNumber;
        this.llHidden = llHidden;
        this.llCurrentChapter = llCurrentChapter;
        this.llFullBook = llFullBook;
        this.ivPreviewIcon = ivPreviewIcon;
        this.tvPreviewChapter = tvPreviewChapter;
        this.tvPreviewTime = tvPreviewTime;
        this.tvPreviewPercent = tvPreviewPercent;
        this.tvReadingProgress = tvReadingProgress;
        this.tvProgressDisplayRange = tvProgressDisplayRange;
        this.tvProgressInfoFormat = tvProgressInfoFormat;
        this.tvShowChapterTitle = tvShowChapterTitle;
    }
}
