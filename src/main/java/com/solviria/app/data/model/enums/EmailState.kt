package com.solviria.app.data.model.enums

/** What an email address is to the account service, as the login page routes it. */
enum class EmailState {
    /** No account: register. */
    NEW_USER,

    /** An account made through a sign-in platform, without a password. */
    OAUTH_USER,

    /** An account with a password. */
    REGISTERED_USER,
}
