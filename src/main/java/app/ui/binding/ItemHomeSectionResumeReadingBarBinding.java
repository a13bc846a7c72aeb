/*
 * Wraps the inflated resume-reading row so callers reach its root LinearLayout and its
 * RecyclerView by field, and it holds a HomeViewModel passed in through setVariable or
 * setViewModel. DataBindingUtil builds this binding inside inflate, and the constructor maps the
 * views once. No observable is registered and executeBindings does nothing, so the view model is
 * only stored for callers to read back.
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
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/item_home_section_resume_reading_bar: the row of books to resume. */
public class ItemHomeSectionResumeReadingBarBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The value is a slot in the array that mapBindings fills. It must equal the index the
        // constructor reads and stay below the size of 2 passed there.
        sViewsWithIds.put(R.id.myLibraryRecyclerView, 1);
    }

    public final LinearLayout rootView;
    public final RecyclerView myLibraryRecyclerView;
    protected HomeViewModel viewModel;

    public ItemHomeSectionResumeReadingBarBinding(DataBindingComponent bindingComponent, View root) {
        // The size is 2 because slot 0 holds the root and slot 1 holds the RecyclerView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }

    private ItemHomeSectionResumeReadingBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.myLibraryRecyclerView = (RecyclerView) bindings[1];
        // The root's own tag is cleared and then setRootTag tags it with this binding, so
        // DataBindingUtil can return this binding for the root view.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeSectionResumeReadingBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_section_resume_reading_bar, parent, attachToParent);
    }

    /**
     * This only stores the reference and requests no rebind, so nothing on screen changes when it
     * is set.
     */
    public void setViewModel(HomeViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other variable id returns false, which tells the caller this binding did not take
        // it.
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
