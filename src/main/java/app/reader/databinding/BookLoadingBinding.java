/*
 * Connects the reader layout's views to the fields declared by ReaderFragmentBinding. The public
 * constructor has mapBindings collect the tagged views into an array, and the private one casts
 * each slot to its view type and passes them up in order. Only the readerViewModel variable is
 * accepted, and it is stored without scheduling any rebind. No view takes a value from an
 * expression here, so invalidateAll and executeBindings do nothing.
 */
package app.reader.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.readify.app.cn.R;
import com.solviria.data.model.BR;

/** Binding of layout/activity_reader: its views found by id for ReaderFragmentBinding (the reader page goes in activity_container). */
public class BookLoadingBinding extends ReaderFragmentBinding {
    /**
     * Maps each view id to its slot in the array that mapBindings returns; slot 0 is kept for the
     * root, so these nine ids fill slots 1 to 9.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.flContainer, 1);
        sViewsWithIds.put(R.id.animationView, 2);
        sViewsWithIds.put(R.id.viewBackground, 3);
        sViewsWithIds.put(R.id.iv_icon, 4);
        sViewsWithIds.put(R.id.btnRetry, 5);
        sViewsWithIds.put(R.id.ll_content, 6);
        sViewsWithIds.put(R.id.book_cover_iv, 7);
        sViewsWithIds.put(R.id.book_cover_2, 8);
        sViewsWithIds.put(R.id.btn_cancel, 9);
    }

    /**
     * The array size 10 is the highest slot, 9, plus one; a view added at slot 10 would need this
     * raised to 11.
     */
    public BookLoadingBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, null, sViewsWithIds));
    }

    private BookLoadingBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each slot is cast to the type that ReaderFragmentBinding's constructor expects, in its
        // parameter order; a view of another class in the layout makes construction throw
        // ClassCastException.
        super(bindingComponent, root, 0,
                (android.widget.FrameLayout) bindings[1], (com.airbnb.lottie.LottieAnimationView) bindings[2], (android.view.View) bindings[3], (androidx.appcompat.widget.AppCompatImageView) bindings[4], (com.google.android.material.button.MaterialButton) bindings[5], (android.widget.LinearLayout) bindings[6],
                (androidx.appcompat.widget.AppCompatImageView) bindings[7], (View) bindings[8], (View) bindings[9]);
        ((View) bindings[0]).setTag(null);
        // Stores this binding as the root's tag, so DataBindingUtil.getBinding(root) can find it
        // later.
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Any other id returns false to tell the caller it was not handled; a value of the wrong
        // type throws ClassCastException at the cast below.
        if (variableId != BR.readerViewModel) return false;
        mViewModel = (com.solviria.app.reader.page.ReaderViewModel) value;
        return true;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, because this binding keeps no dirty state to report.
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
