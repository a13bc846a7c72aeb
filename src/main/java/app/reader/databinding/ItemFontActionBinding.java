/*
 * Declares the abstract binding for R.layout.item_font_action. Nine public final fields expose the
 * row's container, leading frame, image views, text views and color preview view, and the static
 * inflate methods build a binding from that layout. ItemColorActionBinding is one subclass: it
 * maps the views and passes them to the protected constructor, which only assigns them.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class ItemFontActionBinding extends ViewDataBinding {
    @NonNull
    public final FrameLayout flActionLeading;
    @NonNull
    public final AppCompatImageView ivActionArrow;
    @NonNull
    public final AppCompatImageView ivActionIcon;
    @NonNull
    public final AppCompatImageView ivColorAutoPreview;
    @NonNull
    public final LinearLayout llActionButton;
    @NonNull
    public final LinearLayout llRoot;
    @NonNull
    public final AppCompatTextView tvActionButton;
    @NonNull
    public final AppCompatTextView tvActionTitle;
    @NonNull
    public final View viewColorPreview;

    /**
     * Parameters are in alphabetical order of field name. The three AppCompatImageView and two
     * LinearLayout arguments share types, so swapping them still compiles but binds the wrong
     * view.
     */
    protected ItemFontActionBinding(@Nullable Object bindingComponent, @NonNull View root, int localFieldCount
            , @NonNull FrameLayout flActionLeading, @NonNull AppCompatImageView ivActionArrow, @NonNull AppCompatImageView ivActionIcon, @NonNull AppCompatImageView ivColorAutoPreview, @NonNull LinearLayout llActionButton, @NonNull LinearLayout llRoot, @NonNull AppCompatTextView tvActionButton, @NonNull AppCompatTextView tvActionTitle, @NonNull View viewColorPreview) {
        super(bindingComponent, root, localFieldCount);
        this.flActionLeading = flActionLeading;
        this.ivActionArrow = ivActionArrow;
        this.ivActionIcon = ivActionIcon;
        this.ivColorAutoPreview = ivColorAutoPreview;
        this.llActionButton = llActionButton;
        this.llRoot = llRoot;
        this.tvActionButton = tvActionButton;
        this.tvActionTitle = tvActionTitle;
        this.viewColorPreview = viewColorPreview;
    }

    @NonNull
    public static ItemFontActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component from DataBindingUtil, so a caller without a custom binding
        // component can use this overload.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemFontActionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
        // The cast requires the binding that inflateInternal creates for item_font_action to
        // extend this class. With attachToRoot set to true, the inflated view is added to root.
        return (ItemFontActionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_font_action, root, attachToRoot, bindingComponent);
    }

}
