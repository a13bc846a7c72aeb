/*
 * Looks up a recommended book's cover views by id: an inner frame, the cover image and a loading
 * view. The binding takes no variable and writes nothing in executeBindings. Loading the cover and
 * showing or hiding the loading view are left to the code holding these fields.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.readify.app.cn.R;
import com.solviria.app.core.uicommon.widget.CoverLoadingView;

/** Binding of layout/item_home_recommend_book: a recommended book's cover. */
public class ItemHomeRecommendBookBinding extends ViewDataBinding {
    /**
     * Slots 1 to 3 hold the inner frame, the cover image and the loading view. Slot 0 is the outer
     * root, which is why four slots are requested.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.recommendBookRoot, 1);
        sViewsWithIds.put(R.id.coverIv, 2);
        sViewsWithIds.put(R.id.coverLoadingView, 3);
    }

    public final FrameLayout rootView;
    public final FrameLayout recommendBookRoot;
    public final AppCompatImageView coverIv;
    public final CoverLoadingView coverLoadingView;

    public ItemHomeRecommendBookBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ItemHomeRecommendBookBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.rootView = (FrameLayout) bindings[0];
        this.recommendBookRoot = (FrameLayout) bindings[1];
        this.coverIv = (AppCompatImageView) bindings[2];
        this.coverLoadingView = (CoverLoadingView) bindings[3];
        rootView.setTag(null);
        setRootTag(root);
    }

    public static ItemHomeRecommendBookBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, the root is added to parent during inflation; with false,
        // parent only supplies layout parameters.
        return DataBindingUtil.inflate(inflater, R.layout.item_home_recommend_book, parent, attachToParent);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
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
