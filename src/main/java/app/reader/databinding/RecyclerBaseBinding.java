/*
 * Abstract holder for a single RecyclerView, recycler, which a subclass supplies through the
 * protected constructor along with the component, root and observable-field count passed to
 * ViewDataBinding.
 */
package app.reader.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final RecyclerView recycler;

    protected RecyclerBaseBinding(Object bindingComponent, View root, int localFieldCount
        , RecyclerView recycler
    ) {
        super(bindingComponent, root, localFieldCount);
        this.recycler = recycler;
    }
}
