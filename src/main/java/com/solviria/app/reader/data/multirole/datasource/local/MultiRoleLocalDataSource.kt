/*
 * Declares the device-side store for multi-role reading, keyed by book id: the book's state, the
 * chosen plan, an ordered list of plan summaries and each plan's detail. Each kind pairs a Flow
 * for watching with suspend calls to read or write.
 */
package com.solviria.app.reader.data.multirole.datasource.local

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import kotlinx.coroutines.flow.Flow

/** The multi-role data kept on the device, per book. */
interface MultiRoleLocalDataSource {
    fun observeBookState(bookId: String): Flow<MultiRoleBookState?>
    suspend fun getBookState(bookId: String): MultiRoleBookState?
    suspend fun upsertBookState(state: MultiRoleBookState)

    fun observeSelection(bookId: String): Flow<MultiRoleSelected?>
    suspend fun getSelection(bookId: String): MultiRoleSelected?
    suspend fun upsertSelection(bookId: String, selection: MultiRoleSelected)
    suspend fun clearSelection(bookId: String, updatedAt: Long)

    fun observePlanSummaries(bookId: String): Flow<List<MultiRoleVoicePlanSummary>>
    suspend fun getPlanSummaries(bookId: String): List<MultiRoleVoicePlanSummary>
    /**
     * Replaces a book's whole summary list at once; the contentResourceId travels beside the
     * summaries rather than inside them.
     */
    suspend fun replacePlanSummaries(bookId: String, contentResourceId: String, summaries: List<MultiRoleVoicePlanSummary>)
    suspend fun deletePlanSummary(bookId: String, planId: String)

    /**
     * A plan detail has no one-shot getter here, so it is read only through this Flow.
     */
    fun observePlanDetail(bookId: String, planId: String): Flow<MultiRoleVoicePlanDetail?>
    suspend fun upsertPlanDetail(bookId: String, detail: MultiRoleVoicePlanDetail)
    suspend fun deletePlanDetail(bookId: String, planId: String)

    suspend fun deleteBookData(bookId: String)
}
