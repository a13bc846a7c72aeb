/*
 * Exposes the six views of core_view_alert_dialog: a card, message and error texts, a content
 * group, and positive and negative buttons. mapBindings fills a seven-slot array with the root in
 * slot 0 and the views in slots 1 to 6, as sViewsWithIds numbers them. The private constructor
 * casts each slot into its field, then tags the root with this binding.
 */
package jg;

import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.R;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

/** Binding of layout/core_view_alert_dialog, which binds no variables: its views by id. */
public class CoreViewAlertDialogBinding extends ViewDataBinding {
    /**
     * The slot numbers here must match the casts in the private constructor; a mismatch throws
     * ClassCastException or binds the wrong view of the same type.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.mcv, 1);
        sViewsWithIds.put(R.id.tvMessege, 2);
        sViewsWithIds.put(R.id.vgContent, 3);
        sViewsWithIds.put(R.id.tvError, 4);
        sViewsWithIds.put(R.id.mbPositive, 5);
        sViewsWithIds.put(R.id.mbNegative, 6);
    }

    public final MaterialCardView mcv;
    public final TextView tvMessege;
    public final ViewGroup vgContent;
    public final TextView tvError;
    public final MaterialButton mbPositive;
    public final MaterialButton mbNegative;
    public CoreViewAlertDialogBinding(DataBindingComponent bindingComponent, View root) {
        // 7 is the slot count: the root plus the six mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private CoreViewAlertDialogBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.mcv = (MaterialCardView) bindings[1];
        this.tvMessege = (TextView) bindings[2];
        this.vgContent = (ViewGroup) bindings[3];
        this.tvError = (TextView) bindings[4];
        this.mbPositive = (MaterialButton) bindings[5];
        this.mbNegative = (MaterialButton) bindings[6];
        ((View) bindings[0]).setTag(null);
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
        // No bindings are ever pending, so executePendingBindings does nothing.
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
