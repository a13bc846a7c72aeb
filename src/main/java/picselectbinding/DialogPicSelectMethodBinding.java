/*
 * Binds the picture-source dialog layout to typed view fields. The constructor maps the layout's
 * views into slots, casts them to the fields and tags the root. The other overrides do nothing,
 * because the binding has no variables or observed fields.
 */
package picselectbinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.readify.app.cn.R;

/** Binding of layout/dialog_pic_select_method: choose a picture from the album or the camera. */
public class DialogPicSelectMethodBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the bindings array; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.blankView, 1);
        sViewsWithIds.put(R.id.draggableDownArrowLayout, 2);
        sViewsWithIds.put(R.id.albumTv, 3);
        sViewsWithIds.put(R.id.cameraTv, 4);
    }

    public final android.view.View blankView;
    public final android.widget.FrameLayout draggableDownArrowLayout;
    public final android.widget.TextView albumTv;
    public final android.widget.TextView cameraTv;

    public DialogPicSelectMethodBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots are needed: the root plus the four ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private DialogPicSelectMethodBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observable fields, which is why onFieldChange always returns false.
        super(bindingComponent, root, 0);
        blankView = (android.view.View) bindings[1];
        draggableDownArrowLayout = (android.widget.FrameLayout) bindings[2];
        albumTv = (android.widget.TextView) bindings[3];
        cameraTv = (android.widget.TextView) bindings[4];
        ((View) bindings[0]).setTag(null);
        // Tags the root so the binding can be found again from the root view.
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
