/*
 * Binds the home screen: mapBindings collects 13 views, the parent stores them, and
 * executeBindings attaches one click listener to importTab. Two dirty bits split the work. Value
 * 2, set by invalidateAll, reinstalls the listener, while value 1, set by setViewModel, only marks
 * the view model as changed. The listener is built once and routes clicks through onClick, which
 * reads viewModel at click time, so swapping view models needs no new listener.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.solviria.app.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.app.widget.AudioControlBar;

import app.ui.bindingadapter.BindingAdapters;
import callback.ClickListenerImpl;
import eightbitlab.com.blurview.BlurView;

public class HomeBindingImpl extends HomeBinding implements ClickListenerImpl.ClickHandler {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags = -1L;

    private final View.OnClickListener clickListener;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();

        // Slots 0 and 1 are not listed here, yet the constructor still reads them: slot 0 as the
        // root ConstraintLayout and slot 1 as a LinearLayoutCompat.
        sViewsWithIds.put(R.id.viewPager2, 2);
        sViewsWithIds.put(R.id.blue_view, 3);
        sViewsWithIds.put(R.id.audio_control_bar, 4);
        sViewsWithIds.put(R.id.tab_layout, 5);
        sViewsWithIds.put(R.id.tab_home, 6);
        sViewsWithIds.put(R.id.lottie_home, 7);
        sViewsWithIds.put(R.id.txt_home, 8);
        sViewsWithIds.put(R.id.iv_add, 9);
        sViewsWithIds.put(R.id.tab_library, 10);
        sViewsWithIds.put(R.id.iv_library, 11);
        sViewsWithIds.put(R.id.txt_library, 12);
    }

    public HomeBindingImpl(DataBindingComponent component, View view) {
        this(component, view, ViewDataBinding.mapBindings(component, view, 13, sIncludes, sViewsWithIds));
    }

    private HomeBindingImpl(DataBindingComponent component, View view, Object[] objArr) {
        super(component, view, 0, (AudioControlBar) objArr[4], (BlurView) objArr[3],
                (ConstraintLayout) objArr[0], (AppCompatImageView) objArr[9],
                (ImageFilterView) objArr[11], (ImageFilterView) objArr[7], (LinearLayoutCompat) objArr[1], (LinearLayoutCompat) objArr[6],
                (LinearLayoutCompat) objArr[5], (LinearLayoutCompat) objArr[10], (AppCompatTextView) objArr[8],
                (AppCompatTextView) objArr[12], (ViewPager2) objArr[2]);

        this.rootLayout.setTag(null);
        this.importTab.setTag(null);
        this.setRootTag(view);

        // Registers this binding as the handler with source id 1. onClick ignores the id, so every
        // click routed here triggers the import action.
        this.clickListener = new ClickListenerImpl(HomeBindingImpl.this, 1);

        this.invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns 2 instead of OR-ing it, which drops bit 1. That costs nothing, because
            // executeBindings never reads bit 1.
            this.mDirtyFlags = 2L;
        }

        this.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean set = true;

        // 32 is the id this binding treats as viewModel, the same id setViewModel passes to
        // notifyPropertyChanged. Any other id returns false, telling the caller the variable was
        // not used.
        if (32 == variableId) {
            this.setViewModel((HomeViewModel) variable);
        } else {
            set = false;
        }

        return set;
    }

    @Override
    public final void onClick(int sourceId, View view) {
        HomeViewModel viewModel = this.viewModel;
        // A click before setViewModel, or after it was set to null, does nothing.
        if (viewModel != null) {
            viewModel.onClickImportBooksBtn();
        }
    }

    public void setViewModel(HomeViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 1 records the change, but executeBindings tests only bit 2, so this rebind
            // leaves the views untouched. The listener picks up the new model on the next click.
            mDirtyFlags |= 1L;
        }

        this.notifyPropertyChanged(32);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;

        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        // Example: after construction the flags are 2, 2 & 2 is nonzero, and the listener is set.
        // After only setViewModel the flags are 1, 1 & 2 is zero, and nothing runs.
        if ((dirtyFlags & 2L) != 0) {
            BindingAdapters.setOnClick(this.importTab, this.clickListener);
        }

    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }

            return false;
        }
    }

}
