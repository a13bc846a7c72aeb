/*
 * Holds the seven views of the username dialog as public final fields, so callers reach them
 * directly instead of searching the view tree. A concrete subclass finds the views and passes them
 * to the protected constructor. The constructor first hands the binding component, root and
 * observable-field count to ViewDataBinding, then stores each view once.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

/** Views of the username dialog (layout/dialog_edit_username): title, field, tips and buttons. */
public abstract class BaseUsernameBinding extends ViewDataBinding {
    public final MaterialButton btnCancel;
    public final MaterialButton btnSave;
    public final LinearLayout contentRoot;
    public final AppCompatEditText usernameInput;
    public final LinearLayout llButtons;
    public final AppCompatTextView tvTips;
    public final AppCompatTextView tvTitle;

    /**
     * The view arguments must arrive in this declaration order, and each is stored as given, so a
     * null passed here stays null in its field.
     */
    protected BaseUsernameBinding(Object bindingComponent, View root, int localFieldCount,
            MaterialButton btnCancel, MaterialButton btnSave, LinearLayout contentRoot,
            AppCompatEditText usernameInput, LinearLayout llButtons, AppCompatTextView tvTips,
            AppCompatTextView tvTitle) {
        super(bindingComponent, root, localFieldCount);
        this.btnCancel = btnCancel;
        this.btnSave = btnSave;
        this.contentRoot = contentRoot;
        this.usernameInput = usernameInput;
        this.llButtons = llButtons;
        this.tvTips = tvTips;
        this.tvTitle = tvTitle;
    }
}
