/*
 * Holds the splash page's binding. The constructor maps only the root view, and setVariable keeps
 * whatever object is passed under BR.splashVM in a field. Nothing is observed or written to views,
 * so the binding never has pending work.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.data.model.BR;

/** Binding of layout/activity_splash: the splash page's root; it holds the page's view model. */
public class ActivitySplashBinding extends ViewDataBinding {

    /**
     * Stored exactly as passed under BR.splashVM and never read in this class; any type is
     * accepted.
     */
    protected Object splashVM;

    public ActivitySplashBinding(DataBindingComponent bindingComponent, View root) {
        // Count 1 and no id table, so only the root lands in the array, at index 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private ActivitySplashBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId != BR.splashVM) return false;
        splashVM = value;
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
