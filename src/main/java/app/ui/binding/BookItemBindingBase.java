/*
 * Base for a binding that holds one LinearLayout row and a HomeViewModel slot. The constructor
 * forwards the observed field count to ViewDataBinding and keeps the given row view.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.home.HomeViewModel;

/** Views and variable of layout/dialog_shelves_edit_menu (the shelf's edit menu). */
public abstract class BookItemBindingBase extends ViewDataBinding {
    public final LinearLayout llRowOne;
    protected HomeViewModel mViewModel;

    protected BookItemBindingBase(Object bindingComponent, View root, int localFieldCount, LinearLayout llRowOne) {
        super(bindingComponent, root, localFieldCount);
        this.llRowOne = llRowOne;
    }

    /**
     * Subclasses implement the setter; getViewModel only returns whatever they put in mViewModel.
     */
    public abstract void setViewModel(HomeViewModel viewModel);

    public HomeViewModel getViewModel() {
        return mViewModel;
    }
}
