package dialog

import androidx.annotation.StringRes

/** A short message for the user. */
sealed class UiMessage {
    data class Resource(@StringRes val resId: Int) : UiMessage()
}
