package com.solviria.app.data.model.domain.user

import com.solviria.app.data.model.enums.EmailState

/** Whether an email has an account, and whether it has a password. */
data class CheckEmailResult(
    val registered: Boolean,
    val hasPassword: Boolean,
    /** The sign-in platform of a password-less account, as the server names it. */
    val platformTypeDesc: String? = null,
) {
    val emailState: EmailState
        get() = when {
            !registered -> EmailState.NEW_USER
            hasPassword -> EmailState.REGISTERED_USER
            else -> EmailState.OAUTH_USER
        }
}
