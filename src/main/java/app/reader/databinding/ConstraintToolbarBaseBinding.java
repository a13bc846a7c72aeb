/*
 * Abstract holder for the views of a toolbar built on a ConstraintLayout: two image views, a back
 * button, three text views, the layout itself and a divider. A subclass passes them into the
 * protected constructor in declaration order, and each lands in the same-named public final field.
 * Three text views and two image views share types, so swapped arguments among them still compile.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ConstraintToolbarBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final AppCompatImageView leftIcon;
    @NonNull
    public final AppCompatImageButton backButton;
    @NonNull
    public final AppCompatTextView titleText;
    @NonNull
    public final ConstraintLayout toolbarLayout;
    /**
     * Typed as a plain View, so any view class can fill this slot.
     */
    @NonNull
    public final View divider;
    @NonNull
    public final AppCompatTextView subtitleText;
    @NonNull
    public final AppCompatImageView rightIcon;
    @NonNull
    public final AppCompatTextView actionText;

    protected ConstraintToolbarBaseBinding(Object bindingComponent, View root, int localFieldCount
        , AppCompatImageView leftIcon
        , AppCompatImageButton backButton
        , AppCompatTextView titleText
        , ConstraintLayout toolbarLayout
        , View divider
        , AppCompatTextView subtitleText
        , AppCompatImageView rightIcon
        , AppCompatTextView actionText
    ) {
        super(bindingComponent, root, localFieldCount);
        this.leftIcon = leftIcon;
        this.backButton = backButton;
        this.titleText = titleText;
        this.toolbarLayout = toolbarLayout;
        this.divider = divider;
        this.subtitleText = subtitleText;
        this.rightIcon = rightIcon;
        this.actionText = actionText;
    }
}
