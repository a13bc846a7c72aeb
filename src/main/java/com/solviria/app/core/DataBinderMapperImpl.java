/*
 * Maps the core module's four binding layouts (three dialogs and the browser page) to their
 * generated binding classes. A view gets a binding only when its layout id and its root tag name
 * the same layout. getLayoutId does the reverse lookup, from a tag to its layout id.
 */
package com.solviria.app.core;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import jg.CoreActivityBrowserBinding;
import jg.CoreAlertDialogDescriptionBinding;
import jg.CoreAlertDialogEdittextBinding;
import jg.CoreViewAlertDialogBinding;

/** The data binding mapper of the core module: its dialog layouts and the browser page. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // The root tag is written into generated layouts, so a view with no tag is not a binding
        // layout and is rejected at once.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // Both checks must agree. For example, the id core_view_alert_dialog with the tag
        // layout/core_view_alert_dialog_0 binds, but the same id with any other tag falls through
        // to null.
        if (layoutId == R.layout.core_view_alert_dialog && "layout/core_view_alert_dialog_0".equals(tag)) {
            return new CoreViewAlertDialogBinding(component, view);
        }
        if (layoutId == R.layout.core_alert_dialog__description && "layout/core_alert_dialog__description_0".equals(tag)) {
            return new CoreAlertDialogDescriptionBinding(component, view);
        }
        if (layoutId == R.layout.core_alert_dialog__edittext && "layout/core_alert_dialog__edittext_0".equals(tag)) {
            return new CoreAlertDialogEdittextBinding(component, view);
        }
        if (layoutId == R.layout.core_activity_browser && "layout/core_activity_browser_0".equals(tag)) {
            return new CoreActivityBrowserBinding(component, view);
        }
        // null means this mapper has no binding for this layout and tag.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Multi-root layouts are not mapped, so a view array always yields null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null or unknown tag gives 0, meaning no layout.
        if (tag == null) {
            return 0;
        }
        switch (tag) {
            case "layout/core_view_alert_dialog_0":
                return R.layout.core_view_alert_dialog;
            case "layout/core_alert_dialog__description_0":
                return R.layout.core_alert_dialog__description;
            case "layout/core_alert_dialog__edittext_0":
                return R.layout.core_alert_dialog__edittext;
            case "layout/core_activity_browser_0":
                return R.layout.core_activity_browser;
            default:
                return 0;
        }
    }

    @Override
    public String convertBrIdToString(int id) {
        // No binding variable names are mapped, so every id gives null.
        return null;
    }
}
