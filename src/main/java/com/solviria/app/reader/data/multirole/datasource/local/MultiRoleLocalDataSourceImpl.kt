/*
 * Keeps per-book multi-role voice data (book state, selected plan, plan summaries and plan
 * details) in a Room database, exposed as suspend calls and flows. The four DAOs come from
 * supplier lambdas and are cached together in one state flow. A collector launched in the
 * application scope clears and rebuilds that cache each time the database state flow emits.
 * Observers switch to the current DAO set through flatMapLatest, and one-shot calls read whatever
 * set is current when they run. Failures are logged and turned into null, an empty list or a no-op
 * instead of being thrown.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import androidx.room.RoomDatabase
import com.solviria.app.reader.data.multirole.db.dao.BookStateDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDao
import com.solviria.app.reader.data.multirole.db.dao.PlanDetailDao
import com.solviria.app.reader.data.multirole.db.dao.SelectionDao
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import mapper.toBookState
import mapper.toBookStateEntity
import mapper.toEntity
import mapper.toPlanDetail
import mapper.toPlanSummary
import mapper.toPlanSummaryEntity
import mapper.toSelected
import mapper.toSelectionEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Any supplier may return null; every method then treats that DAO as absent rather than failing.
 */
class MultiRoleLocalDataSourceImpl(
    databaseState: StateFlow<RoomDatabase?>,
    applicationScope: CoroutineScope,
    private val getBookStateDao: () -> BookStateDao?,
    private val getSelectionDao: () -> SelectionDao?,
    private val getPlanSummaryDao: () -> MultiRolePlanSummaryDao?,
    private val getPlanDetailDao: () -> PlanDetailDao?
) : MultiRoleLocalDataSource {

    /**
     * Built once at construction from the suppliers, so it can hold nulls until the collector
     * below refreshes it.
     */
    private val daoBundleState = MutableStateFlow(createDaoBundle())

    init {
        // Rebuild the cached DAOs whenever the database instance changes
        applicationScope.launch {
            // The emitted database value is ignored; the DAOs are re-read from the suppliers. A
            // StateFlow replays its current value to a new collector, so this block also runs once
            // right after launch. Publishing the all-null bundle first makes observers drop
            // streams tied to the old DAOs. Because StateFlow conflates, a slow observer may skip
            // that step and see only the refreshed bundle.
            databaseState.collectLatest {
                resetDaoBundle()
                refreshDaoBundle()
            }
        }
    }

    private fun createDaoBundle(): DaoBundle = DaoBundle(
        bookStateDao = getBookStateDao(),
        selectionDao = getSelectionDao(),
        planSummaryDao = getPlanSummaryDao(),
        planDetailDao = getPlanDetailDao()
    )

    /**
     * As a data class it compares by its four DAO references, so StateFlow emits nothing when a
     * refresh yields the same instances.
     */
    private data class DaoBundle(
        val bookStateDao: BookStateDao?,
        val selectionDao: SelectionDao?,
        val planSummaryDao: MultiRolePlanSummaryDao?,
        val planDetailDao: PlanDetailDao?
    )

    /**
     * The inner catch ends only the current DAO stream, so it goes silent until the next bundle
     * arrives. The outer catch ends the whole flow. A bundle without this DAO emits a single null.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun observeBookState(bookId: String): Flow<MultiRoleBookState?> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.bookStateDao?.observeBookState(bookId)?.map { it.toBookState() }
                ?.catch { e ->
                    handleDaoError(e) {
                        Logger.d("MultiRoleLocalDS", "Failed to observe book state", e)
                    }
                }
                ?: flowOf(null)
        }
            .catch { e ->
                handleDaoError(e) {
                    Logger.d("MultiRoleLocalDS", "Failed to observe book state", e)
                }
            }

    /**
     * Returns null when the DAO is missing, when no row is found, or when the call throws.
     */
    override suspend fun getBookState(bookId: String): MultiRoleBookState? =
        try {
            daoBundleState.value.bookStateDao?.getBookState(bookId)?.toBookState()
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
            null
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
            null
        }

    /**
     * The DAO stream may emit null rows, which pass through as null. Error handling follows
     * observeBookState: the inner catch mutes one DAO stream, the outer one ends the flow.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun observePlanDetail(
        bookId: String,
        planId: String
    ): Flow<MultiRoleVoicePlanDetail?> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.planDetailDao?.observePlanDetail(bookId, planId)?.map { it?.toPlanDetail() }
                ?.catch { e ->
                    handleDaoError(e) {
                        Logger.d("MultiRoleLocalDS", "Failed to observe plan detail", e)
                    }
                }
                ?: flowOf(null)
        }
            .catch { e ->
                handleDaoError(e) {
                    Logger.d("MultiRoleLocalDS", "Failed to observe plan detail", e)
                }
        }

    /**
     * Both a missing DAO and a caught exception produce null here, and either one becomes an empty
     * list below.
     */
    override suspend fun getPlanSummaries(bookId: String): List<MultiRoleVoicePlanSummary> {
        val summaries = try {
            daoBundleState.value.planSummaryDao?.getPlanSummaries(bookId)
                ?.map { it.toPlanSummary() }
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
            null
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
            null
        }
        return summaries ?: emptyList()
    }

    /**
     * Emits null for a missing row or a missing DAO. A failing DAO stream stays quiet until the
     * next DAO bundle is published.
     */
    override fun observeSelection(bookId: String): Flow<MultiRoleSelected?> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.selectionDao?.observeSelection(bookId)?.map { it?.toSelected() }
                ?.catch { e ->
                    handleDaoError(e) {
                        Logger.d("MultiRoleLocalDS", "Failed to observe selection", e)
                    }
                }
                ?: flowOf(null)
        }
            .catch { e ->
                handleDaoError(e) {
                    Logger.d("MultiRoleLocalDS", "Failed to observe selection", e)
                }
        }

    /**
     * The DAO replaces rows by bookId. Each entity is tagged with the same bookId and
     * contentResourceId, so summaries of one book cannot be written under another. The call does
     * nothing if the DAO is absent.
     */
    override suspend fun replacePlanSummaries(
        bookId: String,
        contentResourceId: String,
        summaries: List<MultiRoleVoicePlanSummary>
    ) {
        try {
            daoBundleState.value.planSummaryDao?.replaceAll(
                bookId = bookId,
                items = summaries.map {
                    it.toPlanSummaryEntity(bookId, contentResourceId)
                }
            )
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    /**
     * The row is keyed by the given bookId; with no DAO the write is skipped without notice.
     */
    override suspend fun upsertSelection(bookId: String, selection: MultiRoleSelected) {
        try {
            daoBundleState.value.selectionDao?.upsert(selection.toSelectionEntity(bookId))
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    /**
     * Unlike the other writes, the key comes from the state object itself rather than a separate
     * bookId.
     */
    override suspend fun upsertBookState(state: MultiRoleBookState) {
        try {
            daoBundleState.value.bookStateDao?.upsert(state.toBookStateEntity())
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    /**
     * Same null results as getBookState: missing DAO, missing row, or caught error.
     */
    override suspend fun getSelection(bookId: String): MultiRoleSelected? =
        try {
            daoBundleState.value.selectionDao?.getSelection(bookId)?.toSelected()
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
            null
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
            null
        }

    /**
     * Removes one plan's detail. It does not touch its summary; deletePlanSummary does that.
     */
    override suspend fun deletePlanDetail(bookId: String, planId: String) {
        try {
            daoBundleState.value.planDetailDao?.deletePlanDetail(bookId, planId)
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    /**
     * The fallback is an empty list rather than null, so collectors always get a list.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun observePlanSummaries(bookId: String): Flow<List<MultiRoleVoicePlanSummary>> =
        daoBundleState.flatMapLatest { bundle ->
            bundle.planSummaryDao?.observePlanSummaries(bookId)
                ?.map { list -> list.map { it.toPlanSummary() } }
                ?.catch { e ->
                    handleDaoError(e) {
                        Logger.d("MultiRoleLocalDS", "Failed to observe plan summaries", e)
                    }
                }
                ?: flowOf(emptyList())
        }
            .catch { e ->
                handleDaoError(e) {
                    Logger.d("MultiRoleLocalDS", "Failed to observe plan summaries", e)
                }
        }

    /**
     * The entity is tagged with bookId here; detail itself is not read for it.
     */
    override suspend fun upsertPlanDetail(bookId: String, detail: MultiRoleVoicePlanDetail) {
        try {
            daoBundleState.value.planDetailDao?.upsert(detail.toEntity(bookId))
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    override suspend fun deleteBookData(bookId: String) {
        // The bundle is read once so all four deletions use the same DAO set, even if a refresh
        // happens in between.
        val bundle = daoBundleState.value
        try {
            // The deletions run one after another. If one throws, the later ones are skipped, and
            // nothing in this method undoes the earlier ones.
            bundle.bookStateDao?.deleteByBookId(bookId)
            bundle.selectionDao?.deleteByBookId(bookId)
            bundle.planSummaryDao?.deleteByBookId(bookId)
            bundle.planDetailDao?.deleteByBookId(bookId)
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    override suspend fun clearSelection(bookId: String, updatedAt: Long) {
        // Stores a selection of type NONE rather than deleting the row, so observeSelection emits
        // that value instead of null. Failures are absorbed inside upsertSelection.
        upsertSelection(
            bookId = bookId,
            selection = MultiRoleSelected(
                planType = MultiRolePlanType.NONE,
                planId = "",
                updatedAt = updatedAt
            )
        )
    }

    /**
     * Removes one summary row. Any cached plan detail stays until deletePlanDetail is called.
     */
    override suspend fun deletePlanSummary(bookId: String, planId: String) {
        try {
            daoBundleState.value.planSummaryDao?.deletePlanSummary(bookId, planId)
        } catch (e: IllegalStateException) {
            Logger.w("MultiRoleLocalDS", "DB operation failed: ${e.message}")
        } catch (e: Exception) {
            Logger.d("MultiRoleLocalDS", "DB operation error", e)
        }
    }

    /**
     * Only an IllegalStateException gets the fixed warning message. Every other error runs the
     * caller's own log block, which the inline call evaluates only on that branch.
     */
    private inline fun handleDaoError(error: Throwable, logIt: () -> Unit) {
        when (error) {
            is IllegalStateException -> {
                Logger.w("MultiRoleLocalDS", "DB operation failed: ${error.message}")
            }

            else -> logIt()
        }
    }

    private fun resetDaoBundle() {
        // All DAOs are nulled so that observers fall back to null or an empty list while the
        // database is being swapped.
        daoBundleState.value = DaoBundle(
            bookStateDao = null,
            selectionDao = null,
            planSummaryDao = null,
            planDetailDao = null
        )
    }

    private fun refreshDaoBundle() {
        // Calls the suppliers again; the result may still contain nulls if the database is not yet
        // available.
        daoBundleState.value = createDaoBundle()
    }
}
