package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper makes for layout/activity_debug. */
public class ActivityDebugBindingImpl extends ActivityDebugBinding {
    public ActivityDebugBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
