/*
 * Maps layout ids and layout tags to binding classes for the data binding library, and knows only
 * the dialog_setting layout.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Generated-shape mapper of the bindings in this package whose layouts a dialog inflates. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout gives null, meaning this mapper has no binding for it.
        return layoutId == R.layout.dialog_setting ? new DialogSettingBinding(component, view) : null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-view roots are never mapped.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The tag "layout/dialog_setting_0" maps to the layout id, and any other tag gives 0.
        return "layout/dialog_setting_0".equals(tag) ? R.layout.dialog_setting : 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
