package com.solviria.app.data.model.domain

import com.solviria.app.data.model.enums.EmailBindState

/** A member's profile. */
data class UserInfo(
    val nickname: String,
    val avatar: String,
    val email: String,
    val readerId: String,
    val maxCloneVoice: Int? = null,
    /** Whether the account has a password; null when the server did not say. */
    val hasPassword: Boolean? = null,
) {
    val emailBindState: EmailBindState
        get() = when {
            email.isBlank() -> EmailBindState.NOT_BIND
            hasPassword == false -> EmailBindState.BOUND_NEED_PASSWORD
            hasPassword == true -> EmailBindState.BOUND
            else -> EmailBindState.UNKNOWN
        }

    /** The clone-voice quota; null when the server gave none. */
    val realMaxCloneVoice: Int? get() = maxCloneVoice

    /** The nickname, or the app's default name for a member who set none. */
    fun getNicknameOrDefault(context: android.content.Context): String =
        nickname.ifBlank { context.getString(com.solviria.app.resource.R.string.str_default_nickname) }
}
