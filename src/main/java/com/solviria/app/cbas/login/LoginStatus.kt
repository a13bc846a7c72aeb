package com.solviria.app.cbas.login

/** Whether a sign-in worked, as the login events report it. */
enum class LoginStatus(val value: String) {
    SUCCESS("success"),
    FAILED("failed"),
}
