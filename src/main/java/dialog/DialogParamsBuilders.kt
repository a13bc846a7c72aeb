package dialog

import com.solviria.app.core.R
import uistate.DEFAULT_DIALOG_TAG

/** The body line of a dialog (as the settings pages name it). */
fun DialogSection.Companion.body() = message()

fun DialogSection.Companion.content() = message()

/** A button for an action that can't be undone: white on red. */
fun DialogButton.Companion.destructive() = DialogButton(
    TextValue.Res(R.string.str_confirm),
    ColorValue(R.color.core_dialog_confirm_text),
    ColorValue(R.color.core_dialog_destructive_bg),
)

/** A button that leaves things as they are. */
fun DialogButton.Companion.neutral() = cancel()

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
