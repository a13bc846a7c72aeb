/*
 * Holds typed references to the views of a blurred overlay layout: a blur layer over a cover
 * image, with a progress indicator and message and action text. The abstract class only keeps what
 * a concrete subclass passes to its constructor. It binds no data, declares no variables and has
 * no inflate methods.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.ViewDataBinding;

import eightbitlab.com.blurview.BlurView;

public abstract class BlurOverlayBinding extends ViewDataBinding {
    @NonNull
    public final BlurView blurView;
    @NonNull
    public final FrameLayout frameContainer;
    @NonNull
    public final ConstraintLayout clRoot;
    @NonNull
    public final AppCompatImageView ivCover;
    @NonNull
    public final ContentLoadingProgressBar progressBar;
    @NonNull
    public final AppCompatTextView tvMessage;
    @NonNull
    public final AppCompatTextView tvAction;

    /**
     * Each view argument is stored unchanged in the final field of the same name, and the fields
     * never change afterwards. The first three arguments go to ViewDataBinding, which keeps the
     * root view and the local field count.
     */
    protected BlurOverlayBinding(Object _bindingComponent, View _root, int _localFieldCount
        , BlurView blurView, FrameLayout frameContainer, ConstraintLayout clRoot, AppCompatImageView ivCover, ContentLoadingProgressBar progressBar, AppCompatTextView tvMessage, AppCompatTextView tvAction) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blurView = blurView;
        this.frameContainer = frameContainer;
        this.clRoot = clRoot;
        this.ivCover = ivCover;
        this.progressBar = progressBar;
        this.tvMessage = tvMessage;
        this.tvAction = tvAction;
    }
}
