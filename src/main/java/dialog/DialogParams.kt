package dialog

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.solviria.app.core.R
import uistate.DEFAULT_DIALOG_TAG
import uistate.DialogUiState

/** A colour resource, read with the view's context. */
data class ColorValue(@ColorRes val resId: Int) {
    fun resolve(context: Context): Int = ContextCompat.getColor(context, resId)
}

/** A line of a dialog: its text (null hides it), colour and optional gravity. */
data class DialogSection(
    val text: TextValue? = null,
    val color: ColorValue = ColorValue(R.color.core_dialog_message),
    val gravity: Int? = null,
) {
    companion object {
        fun title() = DialogSection(color = ColorValue(R.color.core_dialog_title))
        fun message() = DialogSection()
        fun default() = title()
        fun create() = title()

        /** The body line (as the settings and sign-in pages name it). */
        fun body() = message()

        fun content() = message()
    }

    /** This section with [title] as its text. */
    fun copy(title: TextValue): DialogSection = copy(text = title, color = color, gravity = gravity)
}

data class DialogButton(
    val text: TextValue,
    val textColor: ColorValue,
    val tint: ColorValue,
    val ripple: ColorValue? = null,
    val onClick: (() -> Unit)? = null,
) {
    companion object {
        fun confirm() = DialogButton(
            TextValue.Res(R.string.str_confirm),
            ColorValue(R.color.core_dialog_confirm_text),
            ColorValue(R.color.core_dialog_confirm_bg),
        )

        fun cancel() = DialogButton(
            TextValue.Res(R.string.str_cancel),
            ColorValue(R.color.core_dialog_title),
            ColorValue(R.color.core_dialog_cancel_bg),
        )

        fun positive() = confirm()
        fun primary() = confirm()
        fun negative() = cancel()
        fun secondary() = cancel()
        /** A button for an action that can't be undone: white on red. */
        fun destructive() = DialogButton(
            TextValue.Res(R.string.str_confirm),
            ColorValue(R.color.core_dialog_confirm_text),
            ColorValue(R.color.core_dialog_destructive_bg),
        )

        /** A button that leaves things as they are. */
        fun neutral() = cancel()
    }

    /** This button with [text], running [actionOnClick] when tapped. */
    fun copy(text: TextValue, actionOnClick: () -> Unit): DialogButton = copy(text = text, onClick = actionOnClick)

    /** This button with [text], running [handler] when tapped. */
    fun copy(text: TextValue, handler: () -> Unit, tag: String? = null): DialogButton = copy(text = text, onClick = handler)
}

/** Hands the text of an input dialog's field to whoever asks after the dialog showed. */
class DialogHandle : InputModel {
    private var provider: (() -> String)? = null

    fun provide(provider: () -> String) {
        this.provider = provider
    }

    /** The field's current text; empty before the dialog bound its field. */
    fun getText(): String = provider?.invoke() ?: ""

    override fun text(): String = getText()
}

/** The common dialog (dialog.showCommonDialog): a header, a body and up to two buttons. */
sealed class DialogParams : DialogUiState {
    companion object {
        /** An input dialog: [initialContent] fills the field, [inputParams] reads it back, [scanSuggestion] shows an error under it. */
        @Suppress("UNUSED_PARAMETER")
        fun InputDialog(
            section: DialogSection,
            initialContent: TextValue,
            contentHint: TextValue,
            inputParams: InputFieldState,
            positiveButton: DialogButton,
            negativeButton: DialogButton,
            cancelable: Boolean = false,
            limitInputLength: Int? = null,
            showCounter: Boolean = false,
            scanSuggestion: MutableLiveData<String>? = null,
        ): DialogParams = EditText(
            hint = contentHint,
            text = initialContent,
            textSource = inputParams.handle,
            liveText = scanSuggestion,
            maxLength = limitInputLength,
            header = section,
            positiveButton = positiveButton,
            negativeButton = negativeButton,
        )
    }

    abstract val tag: String
    abstract val title: String?
    abstract val header: DialogSection?
    abstract val positiveButton: DialogButton
    abstract val negativeButton: DialogButton?
    abstract val background: ColorValue?
    abstract val onDismiss: (() -> Unit)?

    /** A text body ([section]). */
    data class Description(
        val section: DialogSection? = null,
        override val header: DialogSection? = null,
        override val positiveButton: DialogButton = DialogButton.confirm(),
        override val negativeButton: DialogButton? = DialogButton.cancel(),
        override val tag: String = DEFAULT_DIALOG_TAG,
        override val title: String? = null,
        override val background: ColorValue? = null,
        override val onDismiss: (() -> Unit)? = null,
    ) : DialogParams()

    /**
     * An input body: [text] fills the field, [textSource] reads it, [liveText] shows an error under
     * it; [maxLength] counts CJK characters twice.
     */
    data class EditText(
        val hint: TextValue? = null,
        val text: TextValue? = null,
        val textSource: DialogHandle = DialogHandle(),
        val liveText: MutableLiveData<String>? = null,
        val maxLength: Int? = null,
        val dismissOnConfirm: Boolean = true,
        override val header: DialogSection? = null,
        override val positiveButton: DialogButton = DialogButton.confirm(),
        override val negativeButton: DialogButton? = DialogButton.cancel(),
        override val tag: String = DEFAULT_DIALOG_TAG,
        override val title: String? = null,
        override val background: ColorValue? = null,
        override val onDismiss: (() -> Unit)? = null,
    ) : DialogParams()
}

/** An input dialog of [dialogId]: [message] fills the field, [inputHandle] reads it back. */
@Suppress("UNUSED_PARAMETER")
fun DialogParams(
    dialogId: String,
    title: DialogSection,
    message: TextValue,
    inputHint: TextValue,
    inputHandle: DialogHandle,
    positiveButton: DialogButton,
    negativeButton: DialogButton,
    cancelable: Boolean = false,
    maxInputLength: Int? = null,
): DialogParams = DialogParams.EditText(
    hint = inputHint,
    text = message,
    textSource = inputHandle,
    maxLength = maxInputLength,
    header = title,
    positiveButton = positiveButton,
    negativeButton = negativeButton,
    tag = dialogId,
)

/** The text a dialog's field is read through. */
interface InputModel : qg.RenameInput {
    override fun text(): String
}

/** The field of an input dialog, read as [DialogInputState.text]. */
typealias InputFieldState = DialogInputState
