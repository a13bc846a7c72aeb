package com.solviria.data.db.manager

import com.solviria.data.db.ReadinDatabase
import kotlinx.coroutines.flow.StateFlow

/** Holds the signed-in user's database; null while none is open. */
interface AppDBManager {
    val database: ReadinDatabase?

    fun databaseStateFlow(): StateFlow<ReadinDatabase?>

    suspend fun migrateGuestDataIfExists(guestUserId: String?, newUserId: String?)

    fun releaseDatabase(userId: String)
}
