package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper builds for layout/dialog_sort_shelves_books; its views and variables are SortShelvesBooksBinding's. */
public class DialogSortShelvesBooksBinding extends SortShelvesBooksBinding {
    public DialogSortShelvesBooksBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
