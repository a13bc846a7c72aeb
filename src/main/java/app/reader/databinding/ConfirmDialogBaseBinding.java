/*
 * Base binding for the confirm dialog. A concrete subclass finds its six views and passes them to
 * the protected constructor. That constructor lets ViewDataBinding set up the root, then keeps
 * each view in a public final field for dialog code to use directly.
 */
package app.reader.databinding;

import android.view.View;

import android.widget.LinearLayout;
import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.material.button.MaterialButton;

import androidx.databinding.ViewDataBinding;

/** Base of the confirm dialog's binding: title, description and the cancel and delete buttons. */
public abstract class ConfirmDialogBaseBinding extends ViewDataBinding {

    public final MaterialButton btnCancel;
    public final MaterialButton btnDelete;
    public final LinearLayout buttonLayout;
    public final LinearLayout rootLayout;
    public final AppCompatTextView tvDesc;
    public final AppCompatTextView tvTitle;

    /**
     * The two buttons share a type, as do the two layouts and the two text views, so any pair
     * passed in swapped order would compile yet wire the wrong view.
     */
    protected ConfirmDialogBaseBinding(Object bindingComponent, View root, int localFieldCount
            , MaterialButton btnCancel
            , MaterialButton btnDelete
            , LinearLayout buttonLayout
            , LinearLayout rootLayout
            , AppCompatTextView tvDesc
            , AppCompatTextView tvTitle) {
        super(bindingComponent, root, localFieldCount);
        this.btnCancel = btnCancel;
        this.btnDelete = btnDelete;
        this.buttonLayout = buttonLayout;
        this.rootLayout = rootLayout;
        this.tvDesc = tvDesc;
        this.tvTitle = tvTitle;
    }
}
