package app.ui.binding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** The binding that the mapper builds for layout/item_home_section_book_library_header; its views and variables are ToolbarBinding's. */
public class ItemHomeSectionBookLibraryHeaderBinding extends ToolbarBinding {
    public ItemHomeSectionBookLibraryHeaderBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
