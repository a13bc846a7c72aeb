/*
 * Abstract binding holding two LinearLayouts, layoutLocalImport and layoutWebImport, plus static
 * inflate methods. inflate creates the tree of R.layout.dialog_font_import_options through
 * ViewDataBinding.inflateInternal and returns it cast to this type, so callers get the views
 * without naming the concrete subclass.
 */
package app.reader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.reader.R;

public abstract class FontImportOptionsBaseBinding extends ViewDataBinding {

    // fields
    @NonNull
    public final LinearLayout layoutLocalImport;
    @NonNull
    public final LinearLayout layoutWebImport;

    protected FontImportOptionsBaseBinding(Object bindingComponent, View root, int localFieldCount
        , LinearLayout layoutLocalImport
        , LinearLayout layoutWebImport
    ) {
        super(bindingComponent, root, localFieldCount);
        this.layoutLocalImport = layoutLocalImport;
        this.layoutWebImport = layoutWebImport;
    }

    @NonNull
    public static FontImportOptionsBaseBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FontImportOptionsBaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object bindingComponent) {
        // With a null parent and attach set to false, the new tree is not added to any view, so
        // the caller must place the root itself.
        return (FontImportOptionsBaseBinding) ViewDataBinding.inflateInternal(inflater , R.layout.dialog_font_import_options, null, false, bindingComponent);
    }

}
