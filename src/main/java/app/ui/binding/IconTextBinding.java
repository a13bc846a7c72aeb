/*
 * Holds an icon image, a text label and their LinearLayout container for a concrete subclass to
 * supply. The constructor forwards the component, root and field count to ViewDataBinding and
 * keeps each view in a final field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class IconTextBinding extends ViewDataBinding {
    public final ImageView iconImage;
    public final LinearLayout container;
    public final TextView label;

    protected IconTextBinding(Object bindingComponent, View root, int localFieldCount,
                              ImageView iconImage,
                              LinearLayout container,
                              TextView label) {
        super(bindingComponent, root, localFieldCount);
        this.iconImage = iconImage;
        this.container = container;
        this.label = label;
    }
}
