/*
 * Abstract binding base for a single option row, holding its check icon and name text view. The
 * static inflate methods inflate R.layout.item_error_option, either with the default binding
 * component or with one the caller supplies, and return the binding as this type.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class ItemErrorOptionBinding extends ViewDataBinding {

    public final AppCompatImageView checkIcon;
    public final TextView optionName;

    /**
     * Order is check icon, then name. The types differ, so a swapped subclass call will not
     * compile.
     */
    protected ItemErrorOptionBinding(Object bindingComponent, View root, int localFieldCount
            , AppCompatImageView checkIcon
            , TextView optionName
    ) {
        super(bindingComponent, root, localFieldCount);
        this.checkIcon = checkIcon;
        this.optionName = optionName;
    }

    public static ItemErrorOptionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemErrorOptionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        // The explicit cast narrows the generic result to this type; the result is returned
        // directly.
        return (ItemErrorOptionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_error_option, root, attachToRoot, bindingComponent);
    }
}
