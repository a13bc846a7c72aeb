/*
 * Binds the shelf header's seven views and one HomeViewModel variable, and pushes the view model's
 * title bar state into the title text view. setViewModel, invalidateAll and LiveData changes each
 * set bits in mDirtyFlags and request a rebind. executeBindings then clears the flags and re-reads
 * the title LiveData, whichever bit was set. The LiveData is observed as local field 0, so a newly
 * posted value reaches onFieldChange. Every flag update holds the binding's own monitor.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import app.ui.text.TextBindingAdapters;
import app.uistate.HomeAllBooksTitleBarUiState;
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/item_home_section_book_library_header: the shelf's title bar: back (in a group), title (the view model's titleBarUiState), sort, search and more. */
public class ToolbarBinding extends ViewDataBinding {
    /**
     * The six ids take slots 1 to 6; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.library_left_back, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.ll_library_sort, 3);
        sViewsWithIds.put(R.id.ll_library_search, 4);
        sViewsWithIds.put(R.id.llLibraryMore, 5);
        sViewsWithIds.put(R.id.ivLibraryMore, 6);
    }

    public final ConstraintLayout libraryRootView;
    public final AppCompatImageView libraryLeftBack;
    public final AppCompatTextView toolbar;
    public final LinearLayout llLibrarySort;
    public final LinearLayout llLibrarySearch;
    public final LinearLayout llLibraryMore;
    public final AppCompatImageView ivLibraryMore;
    protected HomeViewModel viewModel;
    private long mDirtyFlags;

    public ToolbarBinding(DataBindingComponent bindingComponent, View root) {
        // 7 slots: the root plus six mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private ToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 1 observed local field: the title LiveData, as field 0.
        super(bindingComponent, root, 1);
        this.libraryRootView = (ConstraintLayout) bindings[0];
        this.libraryLeftBack = (AppCompatImageView) bindings[1];
        this.toolbar = (AppCompatTextView) bindings[2];
        this.llLibrarySort = (LinearLayout) bindings[3];
        this.llLibrarySearch = (LinearLayout) bindings[4];
        this.llLibraryMore = (LinearLayout) bindings[5];
        this.ivLibraryMore = (AppCompatImageView) bindings[6];
        libraryRootView.setTag(null);
        setRootTag(root);
        // Marks everything dirty so that the first executeBindings pass runs.
        invalidateAll();
    }

    public static ToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.item_home_section_book_library_header, parent, attachToParent);
    }

    public void setViewModel(HomeViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 2 records a new view model; requestRebind then schedules executeBindings.
            mDirtyFlags |= 2;
        }
        super.requestRebind();
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only BR.homeVM is accepted, and the value is cast unchecked, so an object that is not a
        // HomeViewModel throws ClassCastException.
        if (variableId == BR.homeVM) {
            setViewModel((HomeViewModel) value);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment replaces any pending bits with 4. This is enough because
            // executeBindings does not branch on which bit is set.
            mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public synchronized boolean hasPendingBindings() {
        return mDirtyFlags != 0;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The flags are cleared before reading, so a change that arrives during the pass sets
            // a bit again and schedules another pass.
            mDirtyFlags = 0;
        }
        // Field 0 is the title bar's state; the layout's title stays until one is posted.
        LiveData<HomeAllBooksTitleBarUiState> titleBar = viewModel != null ? viewModel.getTitleBarUiState() : null;
        // Without a view model, null is registered as field 0.
        updateLiveDataRegistration(0, titleBar);
        HomeAllBooksTitleBarUiState state = titleBar != null ? titleBar.getValue() : null;
        if (state != null) {
            // setText skips text equal to what is shown, so repeating the same title leaves the
            // view untouched.
            TextBindingAdapters.setText(toolbar, state.getTitle());
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any other field or property id is reported as unhandled.
        if (localFieldId != 0 || fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Bit 1 records a change to the title LiveData; returning true lets the base class
            // schedule a rebind.
            mDirtyFlags |= 1;
        }
        return true;
    }
}
