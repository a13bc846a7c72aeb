/*
 * Holds an image view and a text view. The constructor forwards the component, root and field
 * count to ViewDataBinding and stores both, and two getters return the same two objects under
 * other names.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class ImageTextBinding extends ViewDataBinding {
    public final AppCompatImageView iconImage;
    public final AppCompatTextView label;

    protected ImageTextBinding(Object bindingComponent, View root, int localFieldCount,
                               AppCompatImageView iconImage,
                               AppCompatTextView label) {
        super(bindingComponent, root, localFieldCount);
        this.iconImage = iconImage;
        this.label = label;
    }

    /** The title and the arrow, as the section-title rows call them. */
    public AppCompatTextView getTitleTv() {
        return label;
    }

    /**
     * Returns iconImage itself, so any change made through this getter changes that same view.
     */
    public AppCompatImageView getArrowIv() {
        return iconImage;
    }
}
