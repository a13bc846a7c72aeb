/*
 * Holds the views of a reader screen as final fields set by the protected constructor. It also
 * declares a protected ReaderViewModel slot that this class never assigns.
 */
package app.reader.databinding;

import android.view.View;

public abstract class ReaderFragmentBinding extends androidx.databinding.ViewDataBinding {

    public final android.widget.FrameLayout flContainer;
    public final com.airbnb.lottie.LottieAnimationView animationView;
    public final android.view.View viewBackground;
    public final androidx.appcompat.widget.AppCompatImageView ivIcon;
    public final com.google.android.material.button.MaterialButton btnRetry;
    public final android.widget.LinearLayout llContent;
    public final androidx.appcompat.widget.AppCompatImageView bookCoverIv;
    public final android.view.View bookCover2;
    public final android.view.View btnCancel;
    /**
     * Not final and not set by the constructor, so it holds null until something outside this
     * class assigns it.
     */
    protected com.solviria.app.reader.page.ReaderViewModel mViewModel;
    /**
     * The nine view arguments are stored in declaration order. bookCover2 and btnCancel arrive as
     * plain Views, so calls specific to a widget type need a cast.
     */
    protected ReaderFragmentBinding(Object bindingComponent, View root, int localFieldCount
        , android.widget.FrameLayout flContainer
        , com.airbnb.lottie.LottieAnimationView animationView
        , android.view.View viewBackground
        , androidx.appcompat.widget.AppCompatImageView ivIcon
        , com.google.android.material.button.MaterialButton btnRetry
        , android.widget.LinearLayout llContent
        , androidx.appcompat.widget.AppCompatImageView bookCoverIv
        , android.view.View bookCover2
        , android.view.View btnCancel
    ) {
        super(bindingComponent, root, localFieldCount);
        this.flContainer = flContainer;
        this.animationView = animationView;
        this.viewBackground = viewBackground;
        this.ivIcon = ivIcon;
        this.btnRetry = btnRetry;
        this.llContent = llContent;
        this.bookCoverIv = bookCoverIv;
        this.bookCover2 = bookCover2;
        this.btnCancel = btnCancel;
    }
}
