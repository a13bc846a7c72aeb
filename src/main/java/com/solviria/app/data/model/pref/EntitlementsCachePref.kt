package com.solviria.app.data.model.pref

/** The entitlements kept on the device, tied to the user they were fetched for. */
data class EntitlementsCachePref(
    val userId: String,
    val entitlements: List<EntitlementPref>,
) {
    data class EntitlementPref(
        val entitlementCode: String,
        val valid: Boolean,
        val expireAt: Long? = null,
    )
}
