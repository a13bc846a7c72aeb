/*
 * Holds the logged-in user's entitlements in memory and publishes them as a StateFlow, backed by a
 * local cache tied to a user ID and refreshed from the remote API. loadEntitlementsFromLocal fills
 * memory from the cache only when the cached user matches the current login.
 * refreshEntitlementsNow fetches from the API, merges the result into the current list when
 * particular codes were asked for, and writes memory and cache together through
 * persistEntitlements. refreshEntitlements runs that refresh on the application scope behind a
 * busy flag. The TTS checks either read the in-memory list or force a refresh of a single code.
 */
package com.solviria.app.data.repository.entitlements

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.entitlements.EntitlementsDataSource
import com.solviria.app.data.datasource.remote.entitlements.api.EntitlementsApiDataSource
import com.solviria.app.data.model.domain.Entitlement
import com.solviria.app.data.model.mapper.toEntitlement
import com.solviria.app.data.model.mapper.toEntitlementPref
import com.solviria.app.data.model.pref.EntitlementsCachePref
import com.solviria.app.data.repository.user.IUserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger

class EntitlementsRepository(
    private val applicationScope: CoroutineScope,
    private val entitlementsApiDataSource: EntitlementsApiDataSource,
    private val entitlementsLocalDataSource: EntitlementsDataSource,
    private val userRepository: IUserRepository,
) : IEntitlementsRepository {

    companion object {
        private const val TAG = "EntitlementsRepository"

        private const val MULTI_EMOTION_TTS_CODE = "MULTI_EMOTION_TTS"
        private const val MULTI_ROLE_TTS_CODE = "MULTI_ROLE_TTS"
    }

    /**
     * Set and cleared only inside the coroutine launched by refreshEntitlements, so a call that
     * starts while another refresh is running skips the fetch but still runs its onComplete.
     */
    private var refreshingEntitlements = false

    // 内存缓存
    private val _entitlementsFlow = MutableStateFlow<List<Entitlement>>(emptyList())
    override val entitlementsFlow: StateFlow<List<Entitlement>> = _entitlementsFlow.asStateFlow()

    /**
     * Returns whatever is in memory at the moment and loads nothing, so it stays empty until
     * loadEntitlementsFromLocal or a refresh has filled it.
     */
    override val entitlements: List<Entitlement>
        get() {
            Logger.debug(TAG, "getEntitlements: size=${_entitlementsFlow.value.size}")
            return _entitlementsFlow.value
        }

    /**
     * If the list holds duplicate codes, the first entry in list order wins.
     */
    private fun findEntitlement(code: String): Entitlement? {
        return _entitlementsFlow.value.firstOrNull { it.entitlementCode == code }
    }

    /**
     * Ends with memory either holding the cached list or empty, and the cache is read only for a
     * logged-in user.
     */
    override suspend fun loadEntitlementsFromLocal() {
        val loginInfo = userRepository.getLoginInfo()
        Logger.info(TAG, "loadEntitlementsFromLocal: loginType=${loginInfo.loginType}, userId=${loginInfo.userId}")
        if (!loginInfo.isLoggedIn) {
            Logger.warn(TAG, "loadEntitlementsFromLocal: not logged in, clear in-memory entitlements")
            _entitlementsFlow.value = emptyList()
            return
        }

        val cachePref = entitlementsLocalDataSource.getEntitlementsCache()
        if (cachePref == null) {
            Logger.info(TAG, "loadEntitlementsFromLocal: no local cache")
            _entitlementsFlow.value = emptyList()
            return
        }
        // A cache written by another user is never shown. For example, cache userId "u1" with
        // login "u2" falls through, so the stored cache is deleted as well as the memory.
        if (cachePref.userId == loginInfo.userId) {
            _entitlementsFlow.value = cachePref.entitlements.map { it.toEntitlement() }
            Logger.info(TAG, "loadEntitlementsFromLocal: hit cache, size=${_entitlementsFlow.value.size}")
            return
        }

        Logger.warn(TAG, "loadEntitlementsFromLocal: cache user mismatch, clear cache")
        entitlementsLocalDataSource.clearEntitlementsCache()
        _entitlementsFlow.value = emptyList()
    }

    /**
     * The result is only logged and onComplete gets no arguments. It is called on both the skipped
     * path and the finished path, so callers learn only that the work is over.
     */
    override fun refreshEntitlements(codes: String?, onComplete: (() -> Unit)?) {
        Logger.info(TAG, "refreshEntitlements: start, codes=$codes")
        applicationScope.launch {
            if (refreshingEntitlements) {
                Logger.debug(TAG, "refreshEntitlements: skip because refreshingEntitlements=true")
                onComplete?.invoke()
                return@launch
            }
            refreshingEntitlements = true
            val result = refreshEntitlementsNow(codes)
            Logger.info(TAG, "refreshEntitlements: end, result=$result")
            refreshingEntitlements = false
            onComplete?.invoke()
        }
    }

    /**
     * A logged-out user gets Failed(-1) without any network call. Failed, Error and Idle from the
     * API are passed back as they are, and memory and cache stay untouched.
     */
    override suspend fun refreshEntitlementsNow(codes: String?): Result<List<Entitlement>> {
        val loginInfo = userRepository.getLoginInfo()
        Logger.info(TAG, "refreshEntitlementsNow: loginType=${loginInfo.loginType}, userId=${loginInfo.userId}, codes=$codes")
        if (!loginInfo.isLoggedIn) {
            Logger.warn(TAG, "refreshEntitlementsNow: not logged in, skip")
            return Result.Failed(-1, "not logged in")
        }

        val fetchResult = entitlementsApiDataSource.fetchEntitlements(codes)
        return when (fetchResult) {
            is Result.Success -> {
                val entitlements = fetchResult.data.map { it.toEntitlement() }
                Logger.info(TAG, "refreshEntitlementsNow: remote success, size=${entitlements.size}")
                val mergedEntitlements = mergeEntitlements(
                    currentEntitlements = _entitlementsFlow.value,
                    refreshedEntitlements = entitlements,
                    codes = codes
                )

                // The two lists are compared with the list's equals, so an identical result causes
                // no memory or cache write.
                if (mergedEntitlements == _entitlementsFlow.value) {
                    Logger.debug(TAG, "refreshEntitlementsNow: data unchanged, skip cache update")
                } else {
                    persistEntitlements(loginInfo.userId, mergedEntitlements)
                    Logger.info(TAG, "refreshEntitlementsNow: data changed, cache updated")
                }
                Result.Success(mergedEntitlements)
            }

            is Result.EmptyData -> {
                // An empty reply to a full refresh (null or blank codes) means the user has no
                // entitlements, so everything is cleared. For a targeted refresh, the merge only
                // removes the requested codes. For example, current [A, B] with codes "A" keeps
                // [B] and persists it.
                Logger.warn(TAG, "refreshEntitlementsNow: remote empty data, codes=$codes")
                val mergedEntitlements = mergeEntitlements(
                    currentEntitlements = _entitlementsFlow.value,
                    refreshedEntitlements = emptyList(),
                    codes = codes
                )
                if (codes.isNullOrBlank()) {
                    clearEntitlements()
                    Result.Success(emptyList())
                } else {
                    persistEntitlements(loginInfo.userId, mergedEntitlements)
                    Result.Success(mergedEntitlements)
                }
            }

            is Result.Failed -> {
                Logger.warn(TAG, "refreshEntitlementsNow: request failed, code=${fetchResult.errorCode}, msg=${fetchResult.errorMsg}")
                fetchResult
            }

            is Result.Error -> {
                Logger.error(TAG, "refreshEntitlementsNow: request error", fetchResult.exception)
                fetchResult
            }

            is Result.Idle -> {
                Logger.debug(TAG, "refreshEntitlementsNow: request returned idle")
                fetchResult
            }
        }
    }

    override suspend fun isMultiEmotionTtsValid(forceRefresh: Boolean): Result<Boolean> {
        return isEntitlementValid(MULTI_EMOTION_TTS_CODE, forceRefresh)
    }

    override suspend fun isMultiRoleTtsValid(forceRefresh: Boolean): Result<Boolean> {
        return isEntitlementValid(MULTI_ROLE_TTS_CODE, forceRefresh)
    }

    /**
     * Without forceRefresh, the answer comes from memory only, and a missing code counts as false.
     * With forceRefresh, only this code is fetched. An empty reply gives false, and Failed, Error
     * or Idle are handed back as they are, with no fallback to memory.
     */
    private suspend fun isEntitlementValid(
        entitlementCode: String,
        forceRefresh: Boolean
    ): Result<Boolean> {
        if (!forceRefresh) {
            return Result.Success(findEntitlement(entitlementCode)?.valid == true)
        }

        return when (val result = refreshEntitlementsNow(entitlementCode)) {
            is Result.Success -> Result.Success(
                result.data.firstOrNull { it.entitlementCode == entitlementCode }?.valid == true
            )

            is Result.EmptyData -> Result.Success(false)

            is Result.Failed,
            is Result.Error,
            is Result.Idle -> result
        }
    }

    /**
     * Clears memory before the persisted cache, so collectors see the empty list before the cache
     * call runs.
     */
    override suspend fun clearEntitlements() {
        Logger.info(TAG, "clearEntitlements: clear memory and local cache")
        _entitlementsFlow.value = emptyList()
        entitlementsLocalDataSource.clearEntitlementsCache()
    }

    /**
     * Null, blank or comma-only codes mean a full refresh, and the refreshed list replaces
     * everything. Otherwise the entries for the requested codes are swapped out, with the kept
     * entries first. For example, current [A, B, C], codes " A, ,D" and refreshed [A'] give the
     * set {A, D} and the result [B, C, A']. D is absent from the reply, so it is not carried over
     * from the current list.
     */
    private fun mergeEntitlements(
        currentEntitlements: List<Entitlement>,
        refreshedEntitlements: List<Entitlement>,
        codes: String?,
    ): List<Entitlement> {
        val refreshedCodes = codes
            ?.split(",")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
        if (refreshedCodes.isEmpty()) {
            return refreshedEntitlements
        }

        return currentEntitlements.filterNot { it.entitlementCode in refreshedCodes } +
            refreshedEntitlements
    }

    /**
     * Memory is set before the suspending cache save, so flow collectors see the new list even
     * while the write is still running.
     */
    private suspend fun persistEntitlements(
        userId: String,
        entitlements: List<Entitlement>,
    ) {
        _entitlementsFlow.value = entitlements
        entitlementsLocalDataSource.saveEntitlementsCache(
            EntitlementsCachePref(
                userId = userId,
                entitlements = entitlements.map { it.toEntitlementPref() }
            )
        )
    }
}
