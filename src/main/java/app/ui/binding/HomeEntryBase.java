/*
 * Base binding for the home's all-categories card carrying one view model variable; subclasses
 * implement setViewModel, and getViewModel returns mViewModel, which is null until a subclass
 * stores one.
 */
package app.ui.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

/** Variable of layout/item_home_page_view_all_header (the home's "all categories" card). */
public abstract class HomeEntryBase extends ViewDataBinding {
    protected HomeViewModel mViewModel;

    protected HomeEntryBase(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    public abstract void setViewModel(HomeViewModel viewModel);

    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
