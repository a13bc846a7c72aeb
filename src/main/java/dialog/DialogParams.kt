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

        /** The body line (as the settings and sign-in pages name it). */
        fun body() = message()

        fun content() = message()
    }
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

        /** A button for an action that can't be undone: white on red. */
        fun destructive() = DialogButton(
            TextValue.Res(R.string.str_confirm),
            ColorValue(R.color.core_dialog_confirm_text),
            ColorValue(R.color.core_dialog_destructive_bg),
        )

        /** A button that leaves things as they are. */
        fun neutral() = cancel()
    }
}

/** Hands the text of an input dialog's field to whoever asks after the dialog showed. */
class DialogHandle {
    private var provider: (() -> String)? = null

    fun provide(provider: () -> String) {
        this.provider = provider
    }

    /** The field's current text; empty before the dialog bound its field. */
    fun getText(): String = provider?.invoke() ?: ""
}

/** The common dialog (dialog.showCommonDialog): a header, a body and up to two buttons. */
sealed class DialogParams : DialogUiState {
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
