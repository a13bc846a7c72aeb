/*
 * Holds the home title bar's root layout, app icon and avatar, found by mapBindings, and stores a
 * home view model when one arrives through setVariable or setViewModel. The view model is only
 * kept so getViewModel can return it. executeBindings is empty and hasPendingBindings is always
 * false, so setting the view model changes no view.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.imageview.ShapeableImageView;
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/include_home_title_bar: the home page's title bar: the app icon and the avatar. */
public class IncludeHomeTitleBarBinding extends ViewDataBinding {
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.readifyIconIv, 1);
        sViewsWithIds.put(R.id.avatarSiv, 2);
    }

    public final LinearLayout updatePaddingView;
    public final AppCompatImageView readifyIconIv;
    public final ShapeableImageView avatarSiv;
    /**
     * Null until set through setViewModel, either directly or through setVariable with BR.homeVM.
     */
    protected HomeViewModel viewModel;

    public IncludeHomeTitleBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private IncludeHomeTitleBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // The root in slot 0 is kept as updatePaddingView; the cast requires the layout's root to
        // be a LinearLayout.
        this.updatePaddingView = (LinearLayout) bindings[0];
        this.readifyIconIv = (AppCompatImageView) bindings[1];
        this.avatarSiv = (ShapeableImageView) bindings[2];
        updatePaddingView.setTag(null);
        setRootTag(root);
    }

    public static IncludeHomeTitleBarBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, R.layout.include_home_title_bar, parent, attachToParent);
    }

    public void setViewModel(HomeViewModel viewModel) {
        // Only stores the value: no rebind is requested and no view changes.
        this.viewModel = viewModel;
    }

    public HomeViewModel getViewModel() {
        return viewModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Matches only the homeVM id from the data model's BR class; any other id returns false,
        // so the caller knows the value was not used. A value of the wrong type throws
        // ClassCastException at the cast.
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
