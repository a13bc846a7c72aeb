/*
 * Finds the backdrop and cover images, the bottom bar and its two LoadingButtonView buttons by id
 * and hands them out as public fields. Whatever they show is set outside this binding, since no
 * variable, observable or binding pass is used.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/activity_recommend_book_detail: blurred backdrop, cover and the add-to-shelf and read buttons. */
public class ActivityRecommendBookDetailBinding extends ViewDataBinding {
    /**
     * Slots 1 to 5 for mapBindings; slot 0 holds the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.ivCoverBg, 1);
        sViewsWithIds.put(R.id.coverIv, 2);
        sViewsWithIds.put(R.id.bottomContainer, 3);
        sViewsWithIds.put(R.id.addToBookshelfView, 4);
        sViewsWithIds.put(R.id.startReading, 5);
    }

    public final android.widget.ImageView ivCoverBg;
    public final android.widget.ImageView coverIv;
    public final android.widget.LinearLayout bottomContainer;
    /**
     * The custom view type is named in full rather than imported; the casts in the constructor
     * must use the same type.
     */
    public final com.solviria.app.page.category.recommend.widget.LoadingButtonView addToBookshelfView;
    public final com.solviria.app.page.category.recommend.widget.LoadingButtonView startReading;

    public ActivityRecommendBookDetailBinding(DataBindingComponent bindingComponent, View root) {
        // Six slots: the root and the five views. A slot number in the map and the index cast
        // below must agree, or a view lands in the wrong field or its cast fails.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private ActivityRecommendBookDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No local fields, so onFieldChange never runs.
        super(bindingComponent, root, 0);
        ivCoverBg = (android.widget.ImageView) bindings[1];
        coverIv = (android.widget.ImageView) bindings[2];
        bottomContainer = (android.widget.LinearLayout) bindings[3];
        addToBookshelfView = (com.solviria.app.page.category.recommend.widget.LoadingButtonView) bindings[4];
        startReading = (com.solviria.app.page.category.recommend.widget.LoadingButtonView) bindings[5];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
    }

    /** The page drives its views itself; variables are taken and not read. */
    @Override
    public boolean setVariable(int variableId, Object value) {
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // False at all times, since no pass has any work.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
