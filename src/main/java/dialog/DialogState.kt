package dialog

/** Dialogs described by title, message and up to two buttons, shown as a [DialogParams.Description]. */
object DialogState {

    /** The left button confirms; the right one, when given, cancels. */
    fun DialogParams(
        tag: String,
        title: DialogSection,
        message: DialogSection,
        leftButton: DialogButton,
        rightButton: DialogButton? = null,
    ): DialogParams = dialog.DialogParams.Description(
        section = message,
        header = title,
        positiveButton = leftButton,
        negativeButton = rightButton,
        tag = tag,
    )
}
