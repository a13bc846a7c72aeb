package com.solviria.data.db.manager

import com.solviria.data.db.ReadinDatabase

/** Holds the signed-in user's database; null while none is open. */
interface AppDBManager {
    val database: ReadinDatabase?

    suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?)

    fun releaseDatabase(userId: String)
}
