package com.solviria.app.data.model.domain

/** One entitlement of the user: [valid] is whether it is paid for now. */
data class Entitlement(
    val entitlementCode: String,
    val valid: Boolean,
    val expireAt: Long? = null,
)
