package com.solviria.app.data.preference.user

/** Settings kept per user. */
interface IUserPreference {
    /** The entitlements cache as JSON; "" when there is none. */
    suspend fun getEntitlementsJson(): String

    suspend fun saveEntitlementsJson(json: String)
}
