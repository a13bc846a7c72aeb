/*
 * Holds a row of a button with an icon image on each side, plus the row's LinearLayout, for a
 * concrete subclass to supply. The constructor forwards the component, root and field count to
 * ViewDataBinding and keeps each view in a final field.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ButtonRowBinding extends ViewDataBinding {
    public final AppCompatImageView leftIcon;
    public final MaterialButton actionButton;
    public final AppCompatImageView rightIcon;
    public final LinearLayout buttonLayout;

    protected ButtonRowBinding(Object bindingComponent, View root, int localFieldCount,
                               AppCompatImageView leftIcon,
                               MaterialButton actionButton,
                               AppCompatImageView rightIcon,
                               LinearLayout buttonLayout) {
        super(bindingComponent, root, localFieldCount);
        this.leftIcon = leftIcon;
        this.actionButton = actionButton;
        this.rightIcon = rightIcon;
        this.buttonLayout = buttonLayout;
    }
}
