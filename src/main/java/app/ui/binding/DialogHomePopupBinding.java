/*
 * Gives the home popup's close icon, image, description and button to the caller as fields, plus
 * the root as rootView. The static inflate goes through DataBindingUtil, which builds this class
 * by way of the binding mapper. The public constructor gathers the views with mapBindings, and the
 * private one casts them. No variable is accepted and nothing is bound, so each override is empty
 * or returns false.
 */
package app.ui.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import com.google.android.material.button.MaterialButton;
import com.readify.app.cn.R;

/** Binding of layout/dialog_home_popup: the server's popup on the home page. */
public class DialogHomePopupBinding extends ViewDataBinding {
    /**
     * View id to slot index, 1 to 4; slot 0 is the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.ivClose, 1);
        sViewsWithIds.put(R.id.iv_icon, 2);
        sViewsWithIds.put(R.id.tvDescription, 3);
        sViewsWithIds.put(R.id.btn_get, 4);
    }

    public final LinearLayout rootView;
    public final AppCompatImageView ivClose;
    public final AppCompatImageView ivIcon;
    public final AppCompatTextView tvDescription;
    public final MaterialButton btnGet;

    public DialogHomePopupBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private DialogHomePopupBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Slot 0 is the root view itself, so the layout's root must be a LinearLayout or this cast
        // fails.
        this.rootView = (LinearLayout) bindings[0];
        this.ivClose = (AppCompatImageView) bindings[1];
        this.ivIcon = (AppCompatImageView) bindings[2];
        this.tvDescription = (AppCompatTextView) bindings[3];
        this.btnGet = (MaterialButton) bindings[4];
        // Removes the plain layout tag from the root once it has been mapped; setRootTag then
        // records this binding on it.
        rootView.setTag(null);
        setRootTag(root);
    }

    public static DialogHomePopupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The return type comes from generic inference; the object is whatever the mapper builds
        // for this layout.
        return DataBindingUtil.inflate(inflater, R.layout.dialog_home_popup, parent, attachToParent);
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
