package state

import android.content.Context
import dialog.TextValue
import lh.BookCover

/** The settings page: avatar, nickname and the email row with its actions. */
data class SettingsState(
    val avatar: BookCover,
    val nickname: TextValue,
    val nicknameEnabled: Boolean = false,
    val emailTitle: TextValue = TextValue.Text(""),
    val bindEmailEnabled: Boolean = false,
    val emailChangeEnabled: Boolean = false,
    val emailValue: TextValue = TextValue.Text(""),
    val bindEmailClick: ((Context) -> Unit)? = null,
    val changeEmailPasswordClick: ((Context) -> Unit)? = null,
)
