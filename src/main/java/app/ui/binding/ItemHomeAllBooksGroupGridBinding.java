package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of layout/item_home_all_books_group_grid: a group's cell, bound as its list row. */
public class ItemHomeAllBooksGroupGridBinding extends ItemHomeAllBooksGroupListBinding {
    public ItemHomeAllBooksGroupGridBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
