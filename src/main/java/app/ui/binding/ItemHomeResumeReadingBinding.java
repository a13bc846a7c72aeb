package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/item_home_resume_reading: a recently read book (variable 16), bound as its shelf row. */
public class ItemHomeResumeReadingBinding extends ItemHomeAllBooksBinding {
    public ItemHomeResumeReadingBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
