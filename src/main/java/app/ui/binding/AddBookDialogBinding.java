/*
 * Holds typed references to the views of the add-book dialog, so callers reach its cards, labels,
 * two text inputs and two buttons through fields instead of looking each one up by id. A concrete
 * subclass resolves the views and passes them to the constructor. The constructor forwards the
 * binding component, root and field count to ViewDataBinding, then stores each view once in a
 * final field. The layout declares no variables, so nothing here is observed or rebound. The three
 * getters expose existing fields under the names the edit dialog uses.
 */
package app.ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.solviria.app.core.uicommon.edittext.ActionEditText;

public abstract class AddBookDialogBinding extends ViewDataBinding {
    public final MaterialCardView authorCard;
    public final MaterialButton cancelButton;
    public final MaterialButton saveButton;
    public final MaterialCardView dialogCard;
    public final ActionEditText authorInput;
    public final ActionEditText titleInput;
    public final MaterialCardView titleInputCard;
    public final AppCompatTextView addedDateValue;
    public final AppCompatTextView addedDateLabel;
    public final AppCompatTextView authorLabel;
    public final AppCompatTextView dialogTitle;
    public final AppCompatTextView titleLabel;

    /**
     * Views arrive by position, and several share a type: two buttons, three cards, two inputs and
     * five text views. Swapping two same-typed arguments still compiles, but it wires, for
     * example, the Save button into cancelButton.
     */
    protected AddBookDialogBinding(Object bindingComponent, View root, int localFieldCount,
                                   MaterialCardView authorCard,
                                   MaterialButton cancelButton,
                                   MaterialButton saveButton,
                                   MaterialCardView dialogCard,
                                   ActionEditText authorInput,
                                   ActionEditText titleInput,
                                   MaterialCardView titleInputCard,
                                   AppCompatTextView addedDateValue,
                                   AppCompatTextView addedDateLabel,
                                   AppCompatTextView authorLabel,
                                   AppCompatTextView dialogTitle,
                                   AppCompatTextView titleLabel) {
        super(bindingComponent, root, localFieldCount);
        this.authorCard = authorCard;
        this.cancelButton = cancelButton;
        this.saveButton = saveButton;
        this.dialogCard = dialogCard;
        this.authorInput = authorInput;
        this.titleInput = titleInput;
        this.titleInputCard = titleInputCard;
        this.addedDateValue = addedDateValue;
        this.addedDateLabel = addedDateLabel;
        this.authorLabel = authorLabel;
        this.dialogTitle = dialogTitle;
        this.titleLabel = titleLabel;
    }

    /** The title box and the buttons, as the shelf's edit dialog calls them. */
    public ActionEditText getEtTitle() {
        return titleInput;
    }

    /**
     * Returns the same object as saveButton; no separate view stands behind this name.
     */
    public MaterialButton getBtnSave() {
        return saveButton;
    }

    public MaterialButton getBtnCancel() {
        return cancelButton;
    }
}
