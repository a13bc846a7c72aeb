package com.solviria.app.data.model.domain.user

/** Whether an email has an account, and whether it has a password. */
data class CheckEmailResult(val registered: Boolean, val hasPassword: Boolean)
