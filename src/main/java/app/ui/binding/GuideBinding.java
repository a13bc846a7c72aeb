/*
 * Holds final references to a guide screen's views: a logo, a message, a page image, the root
 * layout, a title, an icon, a subtitle, an action button, and a skip frame with its text. It also
 * holds a protected guide view model slot. A subclass hands every view in through the constructor,
 * which fixes them for the binding's lifetime; this class binds nothing itself.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

public abstract class GuideBinding extends ViewDataBinding {
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView logoView;
    @NonNull
    public final android.widget.TextView messageView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView pageImage;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootLayout;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView titleView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView iconView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView subtitleView;
    @NonNull
    public final com.google.android.material.button.MaterialButton actionButton;
    @NonNull
    public final android.widget.FrameLayout skipLayout;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView skipView;

    /**
     * Starts null and has no setter here, so any expression a subclass binds from it must handle
     * null.
     */
    protected com.solviria.app.page.guide.GuideViewModel viewModel;

    /**
     * Views are assigned in parameter order. Several parameters share a type, for example the
     * title, subtitle and skip text views, or the three image views, so swapping two arguments
     * would compile yet bind the wrong views.
     */
    protected GuideBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView logoView
        , android.widget.TextView messageView
        , androidx.appcompat.widget.AppCompatImageView pageImage
        , androidx.constraintlayout.widget.ConstraintLayout rootLayout
        , androidx.appcompat.widget.AppCompatTextView titleView
        , androidx.appcompat.widget.AppCompatImageView iconView
        , androidx.appcompat.widget.AppCompatTextView subtitleView
        , com.google.android.material.button.MaterialButton actionButton
        , android.widget.FrameLayout skipLayout
        , androidx.appcompat.widget.AppCompatTextView skipView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.logoView = logoView;
        this.messageView = messageView;
        this.pageImage = pageImage;
        this.rootLayout = rootLayout;
        this.titleView = titleView;
        this.iconView = iconView;
        this.subtitleView = subtitleView;
        this.actionButton = actionButton;
        this.skipLayout = skipLayout;
        this.skipView = skipView;
    }
}
