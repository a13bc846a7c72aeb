package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans

import kotlinx.coroutines.flow.Flow

/**
 * Multi-role repository contract.
 *
 * Scope: multi-role voice config, SSML generation, book state and book-level voice plans.
 */
interface MultiRoleRepository {

    /**
     * Get multi-role configuration.
     */
    suspend fun getConfig(): Result<MultiRoleConfig>

    /**
     * Generate SSML text for a reading window / read-aloud segment.
     */
    suspend fun generateSsml(
        bookId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String?,
        enableEmotion: Boolean,
    ): Result<MultiRoleSsmlResult>

    /**
     * Create a new book-level voice plan for the current book.
     */
    suspend fun createPlan(
        bookId: String,
        planName: String,
        bindings: List<MultiRoleBinding>,
    ): Result<MultiRolePlanMutationResult>

    /**
     * Update an existing book-level voice plan.
     */
    suspend fun updatePlan(
        bookId: String,
        planId: String,
        planName: String,
        bindings: List<MultiRoleBinding>?,
    ): Result<MultiRolePlanMutationResult>

    /**
     * Clear the book-scoped multi-role data owned by this repository.
     */
    suspend fun clearPlans(bookId: String)

    /**
     * Fetch the current multi-role book state.
     */
    suspend fun fetchBookState(bookId: String): Result<MultiRoleBookState?>

    /**
     * Refresh the multi-role book state.
     */
    suspend fun refreshBookState(bookId: String): Result<MultiRoleBookState>

    /**
     * Fetch available voice plans for a book.
     */
    suspend fun fetchVoicePlans(bookId: String): Result<MultiRoleVoicePlans>

    /**
     * Force-refresh the available voice plans for a book.
     */
    suspend fun refreshVoicePlans(bookId: String): Result<MultiRoleVoicePlans>

    /**
     * Observe the available voice plans for a book.
     */
    fun observeVoicePlans(bookId: String): Flow<Result<MultiRoleVoicePlans>>

    /**
     * Delete a book-level voice plan.
     */
    suspend fun deletePlan(
        bookId: String,
        planId: String,
    ): Result<MultiRoleDeletePlanResult>

    /**
     * Observe one book-level plan detail.
     */
    fun observeVoicePlanDetail(
        bookId: String,
        planId: String,
    ): Flow<Result<MultiRoleVoicePlanDetail?>>

    /**
     * The success value here is non-null, unlike fetchBookState, whose Success may carry null.
     */
    suspend fun syncBookState(bookId: String): Result<MultiRoleBookState>

    /**
     * Elements are nullable. ObserveStatusFlow can wrap such a stream to replace each null with
     * the repository's default state.
     */
    fun observeBookState(bookId: String): Flow<MultiRoleBookState?>

    /**
     * planId may be null here, while observeVoicePlanDetail requires one. A Success may still hold
     * a null detail.
     */
    suspend fun fetchVoicePlanDetail(
        bookId: String,
        planType: MultiRolePlanType,
        planId: String?,
    ): Result<MultiRoleVoicePlanDetail?>

    /**
     * Besides the book, this needs the language, reading position and chapter. On success the
     * state is non-null.
     */
    suspend fun prepareBookState(
        bookId: String,
        lang: String,
        position: String,
        chapterId: String,
    ): Result<MultiRoleBookState>

    /**
     * selectedId is non-null for every plan type, unlike the nullable planId taken by generateSsml
     * and fetchVoicePlanDetail.
     */
    suspend fun updateSelection(
        bookId: String,
        selectedType: MultiRolePlanType,
        selectedId: String,
    ): Result<MultiRoleSelectionUpdateResult>

    /** The name the reader calls clearPlans by when a book is removed. */
    suspend fun deleteByBookId(bookId: String) = clearPlans(bookId)
}
