/*
 * Wraps the inflated search bar, exposing its root LinearLayout and the TextSwitcher for prompts,
 * and it holds a HomeViewModel set through setVariable or setViewModel. The constructor maps the
 * views once and installs a click listener on the root. On each tap, that listener reads the view
 * model's current home UI state and runs its search-bar action. No binding expressions are
 * evaluated, so the view model matters only at tap time.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/item_home_section_search_bar: the search bar that opens search. */
public class ItemHomeSectionSearchBarBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 1 of the mapped array must match the index cast in the constructor and stay below
        // the size of 2.
        sViewsWithIds.put(R.id.searchPromptSwitcher, 1);
    }

    public final LinearLayout rootView;
    public final TextSwitcher searchPromptSwitcher;
    protected HomeViewModel viewModel;

    public ItemHomeSectionSearchBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ItemHomeSectionSearchBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.searchPromptSwitcher = (TextSwitcher) bindings[1];
        rootView.setTag(null);
        setRootTag(root);
        // A tap on the bar runs the bar's action (it opens search).
        rootView.setOnClickListener(v -> {
            // The view model is read when the bar is tapped, not captured here, so a model set
            // after construction is used. With no model, or no current state value, the tap does
            // nothing.
            app.uistate.HomeSearchBarUiState state = viewModel == null ? null : viewModel.getHomeUiState().getValue();
            if (state != null) state.getClickSearchBarAction().invoke();
        });
    }

    public static ItemHomeSectionSearchBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_section_search_bar, parent, attachToParent);
    }

    public void setViewModel(HomeViewModel viewModel) {
        // The new model takes effect at the next tap, because the listener reads this field then.
        // No rebind is needed, since no view shows its data.
        this.viewModel = viewModel;
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Other variable ids return false so the caller knows they were not taken.
        if (variableId == BR.homeVM) {
            setViewModel((HomeViewModel) value);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
