package dialog

/** The default title and message lines of the common dialog. */
fun DialogSection.Companion.defaultTitle(): DialogSection = title()

fun DialogSection.Companion.defaultMessage(): DialogSection = message()

/** A confirm dialog with a title, a message and two buttons. */
fun DialogRequest.DialogParams(
    tag: String,
    title: DialogSection,
    message: DialogSection,
    positive: DialogButton,
    negative: DialogButton,
): DialogParams = DialogParams.Description(
    section = message,
    header = title,
    positiveButton = positive,
    negativeButton = negative,
    tag = tag,
)
