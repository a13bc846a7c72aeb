/*
 * Holds references to a card, an image, a ShimmerLayout and a frame, plus a protected
 * recommended-book section state that subclasses can bind; it declares no setter.
 */
package app.ui.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import app.uistate.HomeRecommendBookUiState;

public abstract class ShimmerCardBinding extends ViewDataBinding {
    @NonNull
    public final com.google.android.material.card.MaterialCardView cardView;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView imageView;
    @NonNull
    public final io.supercharge.shimmerlayout.ShimmerLayout shimmerLayout;
    @NonNull
    public final android.widget.FrameLayout frameLayout;

    protected HomeRecommendBookUiState sectionState;

    /**
     * Views are stored as given; this class neither starts nor stops the shimmer, so that is left
     * to its users.
     */
    protected ShimmerCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.google.android.material.card.MaterialCardView cardView
        , androidx.appcompat.widget.AppCompatImageView imageView
        , io.supercharge.shimmerlayout.ShimmerLayout shimmerLayout
        , android.widget.FrameLayout frameLayout
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardView = cardView;
        this.imageView = imageView;
        this.shimmerLayout = shimmerLayout;
        this.frameLayout = frameLayout;
    }
}
