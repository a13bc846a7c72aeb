package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper makes for layout/activity_search_books. */
public class ActivitySearchBooksBindingImpl extends ActivitySearchBooksBinding {
    public ActivitySearchBooksBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
