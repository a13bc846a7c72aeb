package com.solviria.app.cbas.login

/** How a user signed in, as the login events report it. */
enum class LoginType(val value: String) {
    GOOGLE("google"),
}
