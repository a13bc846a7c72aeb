package com.solviria.app.data.model.enums

/** Whether the member has an email on the account, and a password for it. */
enum class EmailBindState { UNKNOWN, NOT_BIND, BOUND_NEED_PASSWORD, BOUND }
