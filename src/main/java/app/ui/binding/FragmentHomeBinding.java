/*
 * Binds the home page: the root LinearLayout, an included title bar with its own binding, a
 * pull-to-refresh layout and the RecyclerView of books. mapBindings fills four slots from the id
 * and include tables, and the constructor casts them and registers the title bar as a contained
 * binding. A HomeViewModel arrives through setVariable under BR.homeVM, or through setViewModel,
 * and is only stored. executeBindings binds nothing, so reading the model back through
 * getViewModel is its only use here.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import com.readify.app.cn.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/fragment_home: the home page: title bar and the sections' list. */
public class FragmentHomeBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Four slots; the include at slot 0 means the title bar is a child of the root, and its
     * binding lands at slot 3.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(4);

    static {
        sViewsWithIds.put(R.id.refreshLayout, 1);
        sViewsWithIds.put(R.id.allBooksRecyclerView, 2);
        sIncludes.setIncludes(0, new String[]{"include_home_title_bar"}, new int[]{3}, new int[]{R.layout.include_home_title_bar});
    }

    public final LinearLayout bookLibraryListContainer;
    public final IncludeHomeTitleBarBinding homeTitleBar;
    public final SmartRefreshLayout refreshLayout;
    public final RecyclerView allBooksRecyclerView;
    protected HomeViewModel viewModel;

    public FragmentHomeBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    private FragmentHomeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.bookLibraryListContainer = (LinearLayout) bindings[0];
        this.refreshLayout = (SmartRefreshLayout) bindings[1];
        this.allBooksRecyclerView = (RecyclerView) bindings[2];
        this.homeTitleBar = (IncludeHomeTitleBarBinding) bindings[3];
        // Marks this binding as the container of the title bar's binding, as ViewDataBinding needs
        // for included layouts.
        setContainedBinding(this.homeTitleBar);
        bookLibraryListContainer.setTag(null);
        setRootTag(root);
    }

    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_home, parent, attachToParent);
    }

    public void setViewModel(HomeViewModel viewModel) {
        // Stores the reference only; it requests no rebind and notifies no observer.
        this.viewModel = viewModel;
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        if (variableId == BR.homeVM) {
            // A value of another type fails here with ClassCastException; null passes and clears
            // the model.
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
