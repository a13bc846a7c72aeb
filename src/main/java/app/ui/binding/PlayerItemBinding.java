/*
 * Holds a player row's views: title, subtitle and duration text, a cover image and a controls
 * layout. The constructor forwards the component, root and field count to ViewDataBinding and
 * stores each view in a final field. playerState is left for a subclass.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import paywall.PaywallViewModel;

public abstract class PlayerItemBinding extends ViewDataBinding {
    public final AppCompatTextView titleText;
    public final AppCompatTextView subtitleText;
    public final AppCompatImageView coverImage;
    public final AppCompatTextView durationText;
    public final LinearLayout controlsLayout;
    /**
     * Typed as PaywallViewModel and not set by the constructor, so it is null until something
     * assigns it.
     */
    protected PaywallViewModel playerState;

    protected PlayerItemBinding(Object bindingComponent, View root, int localFieldCount,
                                AppCompatTextView titleText,
                                AppCompatTextView subtitleText,
                                AppCompatImageView coverImage,
                                AppCompatTextView durationText,
                                LinearLayout controlsLayout) {
        super(bindingComponent, root, localFieldCount);
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.coverImage = coverImage;
        this.durationText = durationText;
        this.controlsLayout = controlsLayout;
    }
}
