package dialog

/** Builds the common dialog's params from the reader's requests. */
object DialogRequest {

    /**
     * An input dialog: [content] fills the field, [inputState] reads it back. The common dialog is
     * always single-line and closes only through its buttons, so [cancelable] and [multiline] are
     * taken as given.
     */
    @Suppress("UNUSED_PARAMETER")
    fun Input(
        title: DialogSection,
        content: TextValue,
        hint: TextValue,
        inputState: DialogInputState,
        confirmButton: DialogButton,
        cancelButton: DialogButton,
        cancelable: Boolean = false,
        maxLength: Int? = null,
        multiline: Boolean = false,
        showCounter: Boolean = false,
        errorText: androidx.lifecycle.MutableLiveData<TextValue>? = null,
    ): DialogParams = DialogParams.EditText(
        hint = hint,
        text = content,
        textSource = inputState.handle,
        maxLength = maxLength,
        header = title,
        positiveButton = confirmButton,
        negativeButton = cancelButton,
    )
}

/** A dialog's title line. */
object DialogTitle {
    fun default(): DialogSection = DialogSection.title()
    fun standard(): DialogSection = DialogSection.title()
}

/** The field of an input dialog: its text once the dialog has shown. */
class DialogInputState : InputModel {
    val handle = DialogHandle()

    override fun text(): String = handle.getText()

    /** The field's current text. */
    val text: String get() = handle.getText()
}
