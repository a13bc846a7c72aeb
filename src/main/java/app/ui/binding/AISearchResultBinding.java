/*
 * Binds the AI search result view model's state LiveData to whether the single root LinearLayout
 * is visible. Setting the view model or a change in the observed LiveData only ORs a bit into
 * mFlags and requests a rebind. executeBindings later copies and clears those bits under the lock,
 * re-registers observer slot 0 on the view model's current LiveData, and passes the state's
 * empty-visible value to ViewBindingAdapters.setVisible.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import adapter.ViewBindingAdapters;
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.SearchResultState;

import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultViewModel;

/**
 * Shows llRoot only while the layout state shows the empty result. In mFlags, 0x1 is the searchState
 * LiveData in slot 0, 0x2 the view model and 0x4 a full invalidation; 0x7 covers all three.
 */
public class AISearchResultBinding extends AISearchResultBindingBase {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = null;
    }

    // dirty flag
    private long mFlags = -1L;

    public AISearchResultBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings is asked for a one-slot array, and the private constructor casts slot 0 to
        // the root LinearLayout.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }

    private AISearchResultBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root, @NonNull Object[] bindings) {
        // The 1 passed to the base is the number of observed local fields, matching the single
        // case in onFieldChange.
        super(bindingComponent, root, 1, (LinearLayout) bindings[0]);

        llRoot.setTag(null);

        setRootTag(root);
        // A full invalidation here makes the first pass read the view model even if setViewModel
        // is never called; with no view model, llRoot is given setVisible false.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction until the first executeBindings clears the flags, and again
            // whenever a change has been marked.
            return mFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                // Slot 0 is the LiveData registered in executeBindings; any other slot is ignored
                // and reports no change.
                return onChangeViewModelSearchState((LiveData<SearchResultState>) object, fieldId);
            default:
                return false;
        }
    }

    private boolean onChangeViewModelSearchState(LiveData<SearchResultState> LiveData, int fieldId) {
        switch (fieldId) {
            // Only field id 0, a change of the LiveData value itself, marks 0x1; returning true
            // tells the base class a rebind is needed.
            case 0: {
                synchronized (this) {
                    mFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // 60 is the binding-resource id of this layout's view model variable; any other id leaves
        // the binding untouched and returns false.
        if (60 == variableId) {
            setViewModel((AISearchResultViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AISearchResultViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mFlags |= 0x2L;
        }
        notifyPropertyChanged(60);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Copying and clearing under the lock means a change marked while the views are being
            // updated is kept for the next pass rather than lost.
            dirtyFlags = mFlags;
            mFlags = 0;
        }
        final AISearchResultViewModel viewModel = mViewModel;

        boolean hasInput = false;
        SearchResultState searchState = null;
        LiveData<SearchResultState> viewModelSearchState = null;

        if ((dirtyFlags & 0x7L) != 0) {
            if (viewModel != null) {
                // read viewModel.layoutVisible
                viewModelSearchState = viewModel.getLayoutVisible();
            }
            // Called on every dirty pass, so slot 0 follows the current view model's LiveData, or
            // none when the view model is null.
            this.updateLiveDataRegistration(0, viewModelSearchState);

            if (viewModelSearchState != null) {
                // read viewModel.searchState.getValue()
                searchState = viewModelSearchState.getValue();
            }

            // A null view model, a null LiveData or a null value all leave hasInput false, which
            // hides llRoot.
            if (searchState != null) {
                // read viewModel.layoutVisible.getValue().emptyVisible
                hasInput = searchState.getEmptyVisible();
            }
        }

        // The write uses the same 0x7 mask, so a pass with no dirty bits leaves llRoot alone.
        if ((dirtyFlags & 0x7L) != 0) {
            ViewBindingAdapters.setVisible(this.llRoot, hasInput);
        }
    }
}
