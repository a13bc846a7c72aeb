package app.reader.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/** The binding of a layout that base_reader_fragment includes; it binds nothing of its own. */
public abstract class ReaderIncludedBinding extends ViewDataBinding {
    protected ReaderIncludedBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }
}
