/*
 * Declares the typed views of the home screen, covering the page pager, the read-aloud bar and the
 * tab bar, plus one view model variable, and leaves the binding logic to a concrete subclass. The
 * subclass passes the found views to the constructor, which only stores them, and implements
 * setViewModel. getViewModel returns whatever has been stored in the protected viewModel field,
 * which is null until then.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.solviria.app.page.home.HomeViewModel;
import com.solviria.app.widget.AudioControlBar;

import eightbitlab.com.blurview.BlurView;

/** Views and variable of layout/activity_home: the pages, the read-aloud bar and the tab bar. */
public abstract class HomeBinding extends ViewDataBinding {
    public final AudioControlBar audioControlBar;
    public final BlurView blueView;
    public final ConstraintLayout rootLayout;
    public final AppCompatImageView ivAdd;
    public final ImageFilterView ivLibrary;
    public final ImageFilterView lottieHome;
    public final LinearLayoutCompat importTab;
    public final LinearLayoutCompat tabHome;
    public final LinearLayoutCompat tabLayout;
    public final LinearLayoutCompat tabLibrary;
    public final AppCompatTextView txtHome;
    public final AppCompatTextView txtLibrary;
    public final ViewPager2 viewPager2;
    /**
     * Set only by subclasses; stays null until one stores a view model.
     */
    protected HomeViewModel viewModel;

    /**
     * localFieldCount goes to ViewDataBinding as the number of observable fields the subclass
     * tracks; every other argument is stored as given without checks, so a null view stays null.
     */
    protected HomeBinding(Object bindingComponent, View root, int localFieldCount, AudioControlBar audioControlBar,
            BlurView blueView, ConstraintLayout rootLayout, AppCompatImageView ivAdd, ImageFilterView ivLibrary,
            ImageFilterView lottieHome, LinearLayoutCompat importTab, LinearLayoutCompat tabHome,
            LinearLayoutCompat tabLayout, LinearLayoutCompat tabLibrary, AppCompatTextView txtHome,
            AppCompatTextView txtLibrary, ViewPager2 viewPager2) {
        super(bindingComponent, root, localFieldCount);
        this.audioControlBar = audioControlBar;
        this.blueView = blueView;
        this.rootLayout = rootLayout;
        this.ivAdd = ivAdd;
        this.ivLibrary = ivLibrary;
        this.lottieHome = lottieHome;
        this.importTab = importTab;
        this.tabHome = tabHome;
        this.tabLayout = tabLayout;
        this.tabLibrary = tabLibrary;
        this.txtHome = txtHome;
        this.txtLibrary = txtLibrary;
        this.viewPager2 = viewPager2;
    }

    /**
     * Abstract, so what a new view model triggers is up to the concrete binding.
     */
    public abstract void setViewModel(HomeViewModel viewModel);

    public HomeViewModel getViewModel() {
        return viewModel;
    }
}
