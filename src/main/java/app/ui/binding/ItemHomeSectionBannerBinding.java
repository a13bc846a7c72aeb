/*
 * Looks up the banner and its circle indicator by id and stores the home view model set as the
 * homeVM variable. Storing the model requests no rebind and executeBindings is empty, so no banner
 * data flows through this binding. The code that owns it feeds bannerView, reading the model back
 * with getHomeModel if needed.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

/** Binding of layout/item_home_section_banner: the banner over an empty shelf. */
public class ItemHomeSectionBannerBinding extends ViewDataBinding {
    /**
     * bannerView goes to slot 1 and indicator to slot 2. Slot 0 is the root, three slots in all.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.bannerView, 1);
        sViewsWithIds.put(R.id.indicator, 2);
    }

    public final FrameLayout rootView;
    public final Banner bannerView;
    public final CircleIndicator indicator;
    protected HomeViewModel homeModel;

    public ItemHomeSectionBannerBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ItemHomeSectionBannerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (FrameLayout) bindings[0];
        this.bannerView = (Banner) bindings[1];
        this.indicator = (CircleIndicator) bindings[2];
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeSectionBannerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The mapper decides the binding class for item_home_section_banner. attachToParent says
        // whether the root joins parent now.
        return DataBindingUtil.inflate(inflater, R.layout.item_home_section_banner, parent, attachToParent);
    }

    public void setHomeModel(HomeViewModel homeModel) {
        this.homeModel = homeModel;
    }

    public HomeViewModel getHomeModel() {
        return homeModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Only homeVM is accepted. Its value is cast to HomeViewModel, so a value of another type
        // fails with ClassCastException.
        if (variableId == BR.homeVM) {
            setHomeModel((HomeViewModel) value);
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, since no change is ever queued; a setHomeModel call leaves nothing
        // pending.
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
