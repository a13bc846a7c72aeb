package com.solviria.app.data.repository.entitlements

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.Entitlement
import kotlinx.coroutines.flow.StateFlow

/** What the signed-in user has paid for, kept in memory and cached per user. */
interface IEntitlementsRepository {
    val entitlementsFlow: StateFlow<List<Entitlement>>
    val entitlements: List<Entitlement>

    suspend fun loadEntitlementsFromLocal()

    /** Refreshes in the background; [codes] null or blank refreshes all. */
    fun refreshEntitlements(codes: String? = null, onComplete: (() -> Unit)? = null)

    suspend fun refreshEntitlementsNow(codes: String? = null): Result<List<Entitlement>>

    suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean>

    suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean>

    suspend fun clearEntitlements()
}
