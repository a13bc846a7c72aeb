package dialog

import uistate.DEFAULT_DIALOG_TAG

/** A title, a text body and two buttons (primary, secondary). */
fun DialogParams(
    title: DialogSection,
    body: DialogSection,
    primaryButton: DialogButton,
    secondaryButton: DialogButton? = DialogButton.cancel(),
): DialogParams = DialogParams.Description(section = body, header = title, positiveButton = primaryButton, negativeButton = secondaryButton)

/** [DialogParams] under the names the sign-in pages use; [tag] tells the dialog apart. */
fun DialogParams(
    titleSection: DialogSection,
    descriptionSection: DialogSection,
    confirmButton: DialogButton,
    cancelButton: DialogButton? = DialogButton.cancel(),
    tag: String = DEFAULT_DIALOG_TAG,
): DialogParams = DialogParams.Description(
    section = descriptionSection, header = titleSection, positiveButton = confirmButton, negativeButton = cancelButton, tag = tag,
)
