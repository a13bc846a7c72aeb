/*
 * Keeps a book's multi-role state, voice plans, plan selection and plan details in the local data
 * source, filled from the server's replies. Each server request first looks up the kept content
 * resource id, and uses the book id when none is kept. The refresh methods map the server's DTOs
 * to models, store them, then return them. The fetch methods read what is stored, and
 * fetchVoicePlans goes to the server only when no summaries are kept. The server-backed changes
 * (create, update, delete, select) touch the local store only after the server call succeeds, and
 * the observe methods build their values from local flows alone.
 */
package com.solviria.app.reader.data.multirole.repository

import api.multirole.MultiRoleApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertFailure
import com.solviria.app.core.model.mapSuccess
import com.solviria.app.core.network.apiCall
import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSource
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleConfig
import com.solviria.app.reader.data.multirole.model.MultiRoleDeletePlanResult
import com.solviria.app.reader.data.multirole.model.MultiRoleGroupType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleGroup
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItem
import com.solviria.app.reader.data.multirole.model.MultiRoleSelected
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleSsmlResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.data.multirole.network.request.MultiRoleBindingRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleCreatePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleDeletePlanRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleEnableRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSelectionUpdateRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleSsmlRequest
import com.solviria.app.reader.data.multirole.network.request.MultiRoleUpdatePlanRequest
import com.solviria.app.reader.data.multirole.network.response.MultiRoleStatusDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlanDetailDTO
import com.solviria.app.reader.data.multirole.network.response.MultiRoleVoicePlansDTO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Multi-role data from the server, kept on the device: "fetch" reads what is kept, "refresh" and
 * "sync" ask the server and keep its answer.
 */
class MultiRoleRepositoryImpl(
    private val api: MultiRoleApi,
    private val local: MultiRoleLocalDataSource,
    private val configProvider: MultiRoleConfigProvider,
    private val clock: () -> Long = CurrentTimeMillisProvider,
) : MultiRoleRepository {

    /** The server's id of the book's content; the book id until the server named one. */
    private suspend fun contentResourceId(bookId: String): String =
        local.getBookState(bookId)?.contentResourceId?.takeIf { it.isNotBlank() } ?: bookId

    override suspend fun getConfig(): Result<MultiRoleConfig> = configProvider.loadConfig()

    override suspend fun generateSsml(
        bookId: String,
        lang: String,
        position: String,
        text: String,
        planType: MultiRolePlanType,
        planId: String?,
        enableEmotion: Boolean,
    ): Result<MultiRoleSsmlResult> {
        // planType goes out as the enum constant's name, such as "SMART", and planId may be null.
        // Nothing from this call is stored locally.
        val request = MultiRoleSsmlRequest(contentResourceId(bookId), lang, position, text, planType.name, planId, enableEmotion)
        return apiCall { api.generateSsml(request) }.mapSuccess {
            // When the reply has no planType, the result keeps null rather than NONE, because
            // fromValue is applied only to a value that is present.
            MultiRoleSsmlResult(it.ssml, it.planType?.let(MultiRolePlanType::fromValue), it.planId)
        }
    }

    override suspend fun createPlan(bookId: String, planName: String, bindings: List<MultiRoleBinding>): Result<MultiRolePlanMutationResult> {
        val request = MultiRoleCreatePlanRequest(contentResourceId(bookId), planName, bindings.map { it.toRequest() })
        val result = apiCall { api.createVoicePlan(request) }.mapSuccess {
            // A created plan is always typed CUSTOM. If the server leaves out its name or time,
            // the requested name and the current clock are used.
            MultiRolePlanMutationResult(MultiRolePlanType.CUSTOM, it.planId, it.planName ?: planName, it.updatedAt ?: clock())
        }
        // The refresh's own result is not checked, so the create's result is returned even when
        // re-listing fails.
        if (result is Result.Success) refreshVoicePlans(bookId)
        return result
    }

    override suspend fun updatePlan(
        bookId: String,
        planId: String,
        planName: String,
        bindings: List<MultiRoleBinding>?,
    ): Result<MultiRolePlanMutationResult> {
        // Null bindings are sent as null, which keeps the plan's bindings on the server. An empty
        // list is sent as an empty list.
        val request = MultiRoleUpdatePlanRequest(contentResourceId(bookId), planId, planName, bindings?.map { it.toRequest() })
        val result = apiCall { api.updateVoicePlan(request) }.mapSuccess {
            MultiRolePlanMutationResult(MultiRolePlanType.CUSTOM, it.planId, it.planName ?: planName, it.updatedAt ?: clock())
        }
        if (result is Result.Success) {
            // The kept detail holds the old voices: it is fetched anew.
            refreshVoicePlans(bookId)
            // The list is refreshed before the detail. The detail is asked for as CUSTOM with the
            // same planId.
            fetchVoicePlanDetail(bookId, MultiRolePlanType.CUSTOM, planId)
        }
        return result
    }

    /**
     * Only local data is dropped here, and the server is not called.
     */
    override suspend fun clearPlans(bookId: String) = local.deleteBookData(bookId)

    /**
     * This never goes to the server. It returns Success(null) when nothing is kept for the book.
     */
    override suspend fun fetchBookState(bookId: String): Result<MultiRoleBookState?> = Result.Success(local.getBookState(bookId))

    override suspend fun refreshBookState(bookId: String): Result<MultiRoleBookState> {
        val result = apiCall { api.getStatus(bookId = bookId) }
        // The status is stored first. The selection carried in the same reply is stored only when
        // that mapping succeeded, and keepSelection takes the raw result.
        return result.mapSuccess { keepStatus(bookId, it) }.also { if (it is Result.Success) keepSelection(bookId, result) }
    }

    override suspend fun syncBookState(bookId: String): Result<MultiRoleBookState> = refreshBookState(bookId)

    override fun observeBookState(bookId: String): Flow<MultiRoleBookState?> = local.observeBookState(bookId)

    override suspend fun prepareBookState(bookId: String, lang: String, position: String, chapterId: String): Result<MultiRoleBookState> {
        // Until a status reply has stored a server id, the content resource id sent here is just
        // the book id.
        val request = MultiRoleEnableRequest(bookId, contentResourceId(bookId), lang, position, chapterId)
        // Only the status is stored from this reply. Unlike refreshBookState, any selection in it
        // is not kept.
        return apiCall { api.enable(request) }.mapSuccess { keepStatus(bookId, it) }
    }

    override suspend fun fetchVoicePlans(bookId: String): Result<MultiRoleVoicePlans> {
        val summaries = local.getPlanSummaries(bookId)
        // An empty kept list counts as not cached. A book whose server lists no plans therefore
        // goes to the server on every fetch.
        if (summaries.isEmpty()) return refreshVoicePlans(bookId)
        return Result.Success(plansOf(summaries, local.getSelection(bookId)))
    }

    override suspend fun refreshVoicePlans(bookId: String): Result<MultiRoleVoicePlans> {
        val contentResourceId = contentResourceId(bookId)
        return apiCall { api.getVoicePlans(contentResourceId) }.mapSuccess { dto ->
            val summaries = dto.plans.orEmpty().map {
                // A missing plan name becomes "" and a missing updatedAt becomes 0. Unknown plan
                // types map to NONE, and plansOf later drops them.
                MultiRoleVoicePlanSummary(MultiRolePlanType.fromValue(it.planType), it.planId, it.planName.orEmpty(), it.updatedAt ?: 0L)
            }
            // The whole kept list for the book is replaced, so plans the server no longer lists
            // disappear locally.
            local.replacePlanSummaries(bookId, contentResourceId, summaries)
            val selected = dto.selectedOrNull()
            // When the reply names no selection, the kept selection stays as it was, but the value
            // returned here carries no selection.
            if (selected != null) local.upsertSelection(bookId, selected)
            plansOf(summaries, selected)
        }
    }

    /**
     * combine emits only after both local flows have emitted, then again on each change of either.
     * Every value is a Success.
     */
    override fun observeVoicePlans(bookId: String): Flow<Result<MultiRoleVoicePlans>> =
        combine(local.observePlanSummaries(bookId), local.observeSelection(bookId)) { summaries, selected ->
            Result.Success(plansOf(summaries, selected))
        }

    override suspend fun deletePlan(bookId: String, planId: String): Result<MultiRoleDeletePlanResult> {
        val request = MultiRoleDeletePlanRequest(contentResourceId(bookId), planId)
        val result = apiCall { api.deleteVoicePlan(request) }.mapSuccess { MultiRoleDeletePlanResult(it.planId, it.deleted) }
        // A failed call, or a reply with deleted false, leaves the local store untouched.
        if (result is Result.Success && result.data.deleted) {
            local.deletePlanSummary(bookId, planId)
            local.deletePlanDetail(bookId, planId)
            // A deleted plan can't stay chosen: reading falls back to one voice.
            if (local.getSelection(bookId)?.planId == planId) local.clearSelection(bookId, clock())
        }
        return result
    }

    override fun observeVoicePlanDetail(bookId: String, planId: String): Flow<Result<MultiRoleVoicePlanDetail?>> =
        ObserveVoicePlanDetailFlow(local.observePlanDetail(bookId, planId))

    override suspend fun fetchVoicePlanDetail(bookId: String, planType: MultiRolePlanType, planId: String?): Result<MultiRoleVoicePlanDetail?> {
        val contentResourceId = contentResourceId(bookId)
        // A null planId is sent as an empty string. The detail is stored only when the reply's
        // planId is not blank, but it is returned either way.
        return apiCall { api.getVoicePlanDetail(contentResourceId, planType.name, planId.orEmpty()) }.mapSuccess { dto ->
            dto.toDetail().also { if (it.planId.isNotBlank()) local.upsertPlanDetail(bookId, it) }
        }
    }

    override suspend fun updateSelection(bookId: String, selectedType: MultiRolePlanType, selectedId: String): Result<MultiRoleSelectionUpdateResult> {
        val request = MultiRoleSelectionUpdateRequest(contentResourceId(bookId), selectedType.name, selectedId)
        val result = apiCall { api.updateVoiceSelection(request) }
        // A failure is converted and returned without touching the local store.
        if (result !is Result.Success) return result.convertFailure()
        // The type stored is the one in the server's reply, not the requested one.
        val type = MultiRolePlanType.fromValue(result.data.selectedType)
        local.upsertSelection(bookId, MultiRoleSelected(type, result.data.selectedId, clock()))
        val detail = if (type == MultiRolePlanType.NONE) null
        else (fetchVoicePlanDetail(bookId, selectedType, selectedId) as? Result.Success)?.data
        return Result.Success(MultiRoleSelectionUpdateResult(type, result.data.selectedId, detail))
    }

    /**
     * The state is rebuilt from the reply and the clock. Only the content resource id carries over
     * from the kept state, and estimatedRemainingSeconds is left null.
     */
    private suspend fun keepStatus(bookId: String, dto: MultiRoleStatusDTO): MultiRoleBookState {
        val previous = local.getBookState(bookId)
        // Content resource id order: the server's, then the kept one, then the book id. For
        // example, a reply with none for book "b1" after an earlier "r9" keeps "r9".
        val state = MultiRoleBookState(
            bookId = bookId,
            contentResourceId = dto.contentResourceId ?: previous?.contentResourceId ?: bookId,
            sharedParseStatus = MultiRoleParseStatus.fromValue(dto.status),
            progressPercent = dto.progress,
            updatedAt = clock(),
        )
        local.upsertBookState(state)
        return state
    }

    /**
     * This does nothing when the call failed or the reply has no selectedType. A present type with
     * no selectedId is stored with an empty id.
     */
    private suspend fun keepSelection(bookId: String, result: Result<MultiRoleStatusDTO>) {
        val dto = (result as? Result.Success)?.data ?: return
        val type = dto.selectedType ?: return
        local.upsertSelection(bookId, MultiRoleSelected(MultiRolePlanType.fromValue(type), dto.selectedId.orEmpty(), clock()))
    }

    /**
     * The same rule applies as for status replies: no selectedType means no selection, and a
     * missing id becomes "".
     */
    private fun MultiRoleVoicePlansDTO.selectedOrNull(): MultiRoleSelected? =
        selectedType?.let { MultiRoleSelected(MultiRolePlanType.fromValue(it), selectedId.orEmpty(), clock()) }

    companion object {
        /** The state of a book the server has said nothing about yet. */
        fun createDefaultState(repository: MultiRoleRepositoryImpl, bookId: String) = MultiRoleBookState(
            bookId = bookId,
            contentResourceId = bookId,
            sharedParseStatus = MultiRoleParseStatus.NOT_ENABLED,
            updatedAt = repository.clock(),
        )

        /**
         * Only the first SMART summary is used. CUSTOM summaries keep their order, while ROLES and
         * NONE summaries are dropped. A NONE selection becomes null, so reading with one voice
         * shows no chosen plan.
         */
        internal fun plansOf(summaries: List<MultiRoleVoicePlanSummary>, selected: MultiRoleSelected?) = MultiRoleVoicePlans(
            smartPlan = summaries.firstOrNull { it.planType == MultiRolePlanType.SMART },
            customPlans = summaries.filter { it.planType == MultiRolePlanType.CUSTOM },
            selected = selected?.takeIf { it.planType != MultiRolePlanType.NONE }
                ?.let { MultiRoleVoicePlans.Selection(it.planType, it.planId) },
        )

        /**
         * voiceType is sent as its lowercase value, "public" or "clone". A null type stays null.
         */
        private fun MultiRoleBinding.toRequest() = MultiRoleBindingRequest(characterId, voiceType?.value, voiceId)

        /** The server lists a plan's roles without groups: they all show as main roles. */
        private fun MultiRoleVoicePlanDetailDTO.toDetail() = MultiRoleVoicePlanDetail(
            planType = MultiRolePlanType.fromValue(planType),
            planId = planId,
            planName = planName,
            roleGroups = listOf(
                MultiRoleRoleGroup(
                    MultiRoleGroupType.MAIN,
                    roles.orEmpty().map {
                        // The other item fields (desc, voice name, avatar, engine, lines) keep
                        // their defaults, and itemType stays ROLE.
                        MultiRoleRoleItem(
                            characterId = it.characterId,
                            name = it.name.orEmpty(),
                            gender = it.gender.orEmpty(),
                            voiceType = MultiRoleVoiceType.fromValue(it.voiceType),
                            voiceId = it.voiceId.orEmpty(),
                        )
                    },
                ),
            ),
        )
    }
}
