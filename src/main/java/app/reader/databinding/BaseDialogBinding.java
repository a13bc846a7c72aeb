/*
 * Holds direct references to a dialog's card, title and content texts, don't-remind check box and
 * a row of cancel and confirm buttons, so a concrete binding fills them once and callers reach
 * each view without lookups.
 */
package app.reader.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public abstract class BaseDialogBinding extends ViewDataBinding {

    public final MaterialButton btnCancel;

    public final MaterialButton btnConfirm;

    public final AppCompatCheckBox cbDontRemind;

    public final MaterialCardView dialogCardView;

    public final LinearLayout llButtons;

    public final TextView tvContent;

    public final TextView tvTitle;

    /**
     * Arguments come in a different order from the field declarations (cancel, confirm, check box,
     * card, button row, content, title), so a subclass must follow this parameter order, as
     * DontRemindDialogBinding does with its mapped slots.
     */
    protected BaseDialogBinding(Object obj, View view, int i, MaterialButton materialButton, MaterialButton materialButton2, AppCompatCheckBox appCompatCheckBox, MaterialCardView materialCardView, LinearLayout linearLayout, TextView textView, TextView textView2) {
        super(obj, view, i);
        this.btnCancel = materialButton;
        this.btnConfirm = materialButton2;
        this.cbDontRemind = appCompatCheckBox;
        this.dialogCardView = materialCardView;
        this.llButtons = linearLayout;
        this.tvContent = textView;
        this.tvTitle = textView2;
    }
}
