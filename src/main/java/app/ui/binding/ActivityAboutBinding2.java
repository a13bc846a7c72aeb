package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper makes for layout/activity_about. */
public class ActivityAboutBinding2 extends ActivityAboutBinding {
    public ActivityAboutBinding2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
