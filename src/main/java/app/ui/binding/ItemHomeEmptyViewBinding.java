/*
 * Gives the empty-shelf layout its notice text and import button by id, and holds the home view
 * model that a layout sets through the homeVM variable. The model is only stored for getHomeModel
 * and no pass reads it, since invalidateAll and executeBindings do nothing. Wiring the button to
 * the model falls to the code holding this binding.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.button.MaterialButton;
import com.readify.app.cn.R;
import com.solviria.app.page.home.HomeViewModel;
import com.solviria.data.model.BR;

/** Binding of layout/item_home_empty_view: the empty shelf, with its import button. */
public class ItemHomeEmptyViewBinding extends ViewDataBinding {
    /**
     * Id-to-slot table for mapBindings: slot 0 is the root, followed by tvNotice and
     * btnImportBooks, giving the three slots requested below.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.tvNotice, 1);
        sViewsWithIds.put(R.id.btnImportBooks, 2);
    }

    public final LinearLayout rootView;
    public final AppCompatTextView tvNotice;
    public final MaterialButton btnImportBooks;
    protected HomeViewModel homeModel;

    public ItemHomeEmptyViewBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ItemHomeEmptyViewBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (LinearLayout) bindings[0];
        this.tvNotice = (AppCompatTextView) bindings[1];
        this.btnImportBooks = (MaterialButton) bindings[2];
        // Clears the root's layout tag before setRootTag puts this binding on it.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeEmptyViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates through the library's mapper, so the binding returned is the one registered for
        // this layout.
        return DataBindingUtil.inflate(inflater, R.layout.item_home_empty_view, parent, attachToParent);
    }

    public void setHomeModel(HomeViewModel homeModel) {
        // Stores the model without requesting a rebind, so nothing on screen changes.
        this.homeModel = homeModel;
    }

    public HomeViewModel getHomeModel() {
        return homeModel;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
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
