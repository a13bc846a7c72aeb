/*
 * Holds the empty AI-search result's root layout and its view model, where a subclass supplies the
 * root through the constructor and implements setViewModel.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

/** Views and variable of layout/include_ai_search_result_empty (the AI search's empty result). */
public abstract class AISearchResultBindingBase extends ViewDataBinding {
    public final LinearLayout llRoot;
    protected AISearchResultViewModel mViewModel;

    protected AISearchResultBindingBase(Object bindingComponent, View root, int localFieldCount, LinearLayout llRoot) {
        super(bindingComponent, root, localFieldCount);
        this.llRoot = llRoot;
    }

    public abstract void setViewModel(AISearchResultViewModel viewModel);

    /**
     * Returns null until a subclass's setViewModel has stored a model in mViewModel.
     */
    public AISearchResultViewModel getViewModel() {
        return mViewModel;
    }
}
