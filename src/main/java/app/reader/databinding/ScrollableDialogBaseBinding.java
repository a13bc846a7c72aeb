/*
 * Abstract holder for the views of a scrollable dialog sheet: a blur view, a drag-to-dismiss
 * layout, a card, two scroll views, and several text, image and container views. A subclass passes
 * thirteen views into the protected constructor, and each is copied to the public final field in
 * the same position.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.dialog.vipdialog.source.gesture.drag.DragToDismissLayout;

import eightbitlab.com.blurview.BlurView;

public abstract class ScrollableDialogBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final BlurView blurView;
    @NonNull
    public final AppCompatImageView closeIcon;
    @NonNull
    public final LinearLayout contentContainer;
    @NonNull
    public final AppCompatImageView dragHandle;
    @NonNull
    public final DragToDismissLayout dragLayout;
    @NonNull
    public final ScrollView scrollView;
    @NonNull
    public final AppCompatTextView titleText;
    @NonNull
    public final MaterialCardView cardView;
    @NonNull
    public final ScrollView secondScrollView;
    @NonNull
    public final AppCompatTextView messageText;
    @NonNull
    public final FrameLayout footerContainer;
    @NonNull
    public final AppCompatImageView iconView;
    @NonNull
    public final AppCompatTextView actionText;

    /**
     * Order matters more than types here. Three image views, three text views and two scroll views
     * share types, so swapping scrollView and secondScrollView, for instance, compiles and stores
     * the wrong view.
     */
    protected ScrollableDialogBaseBinding(Object bindingComponent, View root, int localFieldCount
        , BlurView blurView
        , AppCompatImageView closeIcon
        , LinearLayout contentContainer
        , AppCompatImageView dragHandle
        , DragToDismissLayout dragLayout
        , ScrollView scrollView
        , AppCompatTextView titleText
        , MaterialCardView cardView
        , ScrollView secondScrollView
        , AppCompatTextView messageText
        , FrameLayout footerContainer
        , AppCompatImageView iconView
        , AppCompatTextView actionText
    ) {
        // localFieldCount goes to ViewDataBinding unchanged, since this class declares no
        // observable fields of its own.
        super(bindingComponent, root, localFieldCount);
        this.blurView = blurView;
        this.closeIcon = closeIcon;
        this.contentContainer = contentContainer;
        this.dragHandle = dragHandle;
        this.dragLayout = dragLayout;
        this.scrollView = scrollView;
        this.titleText = titleText;
        this.cardView = cardView;
        this.secondScrollView = secondScrollView;
        this.messageText = messageText;
        this.footerContainer = footerContainer;
        this.iconView = iconView;
        this.actionText = actionText;
    }
}
