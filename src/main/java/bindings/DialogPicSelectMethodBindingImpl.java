package bindings;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import picselectbinding.DialogPicSelectMethodBinding;

/** Binding of layout/dialog_pic_select_method as this module's mapper builds it: the settings page's binding of it. */
public class DialogPicSelectMethodBindingImpl extends DialogPicSelectMethodBinding {
    public DialogPicSelectMethodBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
