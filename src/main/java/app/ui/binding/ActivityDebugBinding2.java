package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper makes for layout/activity_debug. */
public class ActivityDebugBinding2 extends ActivityDebugBinding {
    public ActivityDebugBinding2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
