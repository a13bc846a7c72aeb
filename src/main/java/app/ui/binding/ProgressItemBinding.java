/*
 * Holds the three views of a button that can show a loading state, stored as public final fields.
 * The constructor sets them once; a concrete subclass supplies the views and implements the
 * binding logic.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;

/** Views of layout/view_button_with_loading: an icon, a spinner and a title. */
public abstract class ProgressItemBinding extends ViewDataBinding {
    public final AppCompatImageView ivImage;
    public final CircularProgressIndicator pb;
    public final AppCompatTextView tvTitle;

    protected ProgressItemBinding(Object bindingComponent, View root, int localFieldCount,
                                  AppCompatImageView ivImage, CircularProgressIndicator pb,
                                  AppCompatTextView tvTitle) {
        // The base class takes the component, the root and the count of observed fields before the
        // views are stored.
        super(bindingComponent, root, localFieldCount);
        this.ivImage = ivImage;
        this.pb = pb;
        this.tvTitle = tvTitle;
    }
}
