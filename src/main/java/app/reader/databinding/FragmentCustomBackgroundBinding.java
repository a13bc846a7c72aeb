/*
 * Abstract binding base for a background-image screen, holding nineteen views: a back row, a
 * preview card with draggable image and tint, an upload card, a recent-images list, blur and
 * opacity sliders with labels, and an apply button. A concrete subclass supplies every view once
 * through the constructor. The static inflate methods inflate
 * R.layout.fragment_custom_background_image and return the binding the library creates for it.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.reader.R;
import com.solviria.app.reader.widget.CustomBackgroundSliderView;

public abstract class FragmentCustomBackgroundBinding extends ViewDataBinding {

    /**
     * Fields are assigned once in the constructor and never reassigned, so each reference lives as
     * long as this binding.
     */
    public final AppCompatImageView backButton;
    public final LinearLayout llBack;
    public final MaterialButton btnApplyBackground;
    public final CustomBackgroundSliderView blurSlider;
    public final AppCompatTextView blurLabel;
    public final Barrier pickerBottomBarrier;
    public final NestedScrollView contentScroll;
    public final CustomBackgroundSliderView opacitySlider;
    public final AppCompatTextView opacityLabel;
    public final MaterialCardView cardPreview;
    public final AppCompatImageView ivPreview;
    public final AppCompatImageView ivPreviewDrag;
    public final View viewPreviewTint;
    public final AppCompatTextView tvDragHint;
    public final MaterialCardView cardUpload;
    public final RecyclerView rvRecentImages;
    public final AppCompatTextView titleText;
    public final AppCompatTextView uploadTitle;
    public final AppCompatTextView uploadSubtitle;

    /**
     * A subclass must pass views in exactly this parameter order, which differs from field order.
     * Several runs share a type: three AppCompatImageViews, two sliders, and six
     * AppCompatTextViews from blurLabel to uploadTitle. Swapping within a run compiles but binds
     * the wrong view, such as the blur label going to the opacity field.
     */
    protected FragmentCustomBackgroundBinding(Object bindingComponent, View root, int localFieldCount,
                                              NestedScrollView contentScroll,
                                              Barrier pickerBottomBarrier,
                                              MaterialButton btnApplyBackground,
                                              MaterialCardView cardPreview,
                                              MaterialCardView cardUpload,
                                              AppCompatImageView backButton,
                                              AppCompatImageView ivPreview,
                                              AppCompatImageView ivPreviewDrag,
                                              LinearLayout llBack,
                                              RecyclerView rvRecentImages,
                                              CustomBackgroundSliderView blurSlider,
                                              CustomBackgroundSliderView opacitySlider,
                                              AppCompatTextView blurLabel,
                                              AppCompatTextView tvDragHint,
                                              AppCompatTextView opacityLabel,
                                              AppCompatTextView titleText,
                                              AppCompatTextView uploadSubtitle,
                                              AppCompatTextView uploadTitle,
                                              View viewPreviewTint) {
        // localFieldCount tells the library how many observable fields the subclass watches. The
        // subclass in this package passes 0.
        super(bindingComponent, root, localFieldCount);
        this.contentScroll = contentScroll;
        this.pickerBottomBarrier = pickerBottomBarrier;
        this.btnApplyBackground = btnApplyBackground;
        this.cardPreview = cardPreview;
        this.cardUpload = cardUpload;
        this.backButton = backButton;
        this.ivPreview = ivPreview;
        this.ivPreviewDrag = ivPreviewDrag;
        this.llBack = llBack;
        this.rvRecentImages = rvRecentImages;
        this.blurSlider = blurSlider;
        this.opacitySlider = opacitySlider;
        this.blurLabel = blurLabel;
        this.tvDragHint = tvDragHint;
        this.opacityLabel = opacityLabel;
        this.titleText = titleText;
        this.uploadSubtitle = uploadSubtitle;
        this.uploadTitle = uploadTitle;
        // viewPreviewTint is typed as a plain View, so any view type in the layout fits it.
        this.viewPreviewTint = viewPreviewTint;
    }

    public static FragmentCustomBackgroundBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the library's default binding component, so a caller never has to supply one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentCustomBackgroundBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // inflateInternal inflates the layout into root according to attachToRoot and returns the
        // binding created for it. The assignment's declared type fixes the generic result type.
        FragmentCustomBackgroundBinding binding = ViewDataBinding.inflateInternal(inflater, R.layout.fragment_custom_background_image, root, attachToRoot, bindingComponent);
        return binding;
    }
}
