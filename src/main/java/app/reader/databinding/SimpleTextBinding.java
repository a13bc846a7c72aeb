/*
 * Exposes a text row's label and divider, and getContentTv hands the label out under a second
 * name.
 */
package app.reader.databinding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class SimpleTextBinding extends ViewDataBinding {

    public final View divider;

    public final AppCompatTextView tvLabel;

    /**
     * Subclasses pass the label before the divider.
     */
    protected SimpleTextBinding(Object obj, View view, int i, AppCompatTextView appCompatTextView, View view2) {
        super(obj, view, i);
        this.tvLabel = appCompatTextView;
        this.divider = view2;
    }

    /** The label under the name the selection menu reads it by. */
    public AppCompatTextView getContentTv() {
        return tvLabel;
    }
}
