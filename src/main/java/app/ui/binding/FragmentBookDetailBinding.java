/*
 * Gives a book detail screen its title, author, description and cover views, plus an add-to-shelf
 * TextView, as fields. The id table takes ids from two R classes, and mapBindings puts each view
 * it finds in its slot, which the constructor then casts. No variable is taken and nothing is
 * bound.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.solviria.app.R;

/** Binding of layout/fragment_book_detail: the book's cover, title, author and description, and its add-to-shelf button. */
public class FragmentBookDetailBinding extends ViewDataBinding {
    /**
     * Ids map to slots 1 to 5, with slot 0 for the root. The ids come from both com.solviria.app.R
     * and com.readify.app.cn.R; an id the inflated layout lacks leaves its slot, and so its field,
     * null.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.titleTv, 1);
        sViewsWithIds.put(com.readify.app.cn.R.id.addToShelfBtn, 2);
        sViewsWithIds.put(R.id.coverIv, 3);
        sViewsWithIds.put(R.id.bookAuthorTv, 4);
        sViewsWithIds.put(R.id.tvDescription, 5);
    }

    public final TextView titleTv;
    public final TextView addToShelfBtn;
    public final ImageView coverIv;
    public final TextView bookAuthorTv;
    public final TextView tvDescription;

    public FragmentBookDetailBinding(DataBindingComponent bindingComponent, View root) {
        // 6 slots: the root plus five views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }

    private FragmentBookDetailBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        titleTv = (TextView) bindings[1];
        // addToShelfBtn is cast to TextView, so a Button or any other TextView subclass fits.
        addToShelfBtn = (TextView) bindings[2];
        coverIv = (ImageView) bindings[3];
        bookAuthorTv = (TextView) bindings[4];
        tvDescription = (TextView) bindings[5];
        setRootTag(root);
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
