package com.solviria.app.core.utils

/** Checks the shape of an e-mail address: local part, "@", a domain with a dot. */
object EmailValidator {
    private val pattern = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$")

    fun isValid(email: CharSequence?): Boolean = email != null && pattern.matches(email.trim())
}
