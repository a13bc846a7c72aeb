package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRolePlanMutationResult
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/** What the config page shows: nothing yet, loading, the roles being found, a failure, or the roles. */
sealed class MultiRoleUiState {
    object Idle : MultiRoleUiState()

    object Loading : MultiRoleUiState()

    data class Parsing(val progress: Int, val text: String, val bookName: String = "") : MultiRoleUiState()

    open class Error(val message: String? = null) : MultiRoleUiState()

    /** Only part of the roles were found; enabling again may find the rest. */
    object RetryRequired : Error()

    data class ParseError(val message: String) : MultiRoleUiState()

    data class Content(
        val type: MultiRolePlanType,
        val planId: String,
        val mode: MultiRolePanelEvent.ConfigMode,
    ) : MultiRoleUiState()
}

/** The plan the page edits: its type, id (blank while new) and name. */
data class MultiRolePlanSource(
    val type: MultiRolePlanType,
    val planId: String,
    val planName: String?,
)

/** The voice chosen for one role, by the id the server keeps and the id the engine speaks with. */
data class MultiRoleConfigEntry(
    val type: MultiRoleVoiceType?,
    val businessVoiceId: String,
    val playbackVoiceId: String?,
    val voiceName: String?,
    val voiceAvatarUrl: String?,
    val voiceItem: VoiceItem.BaseVoiceItem?,
)

/** The id the server knows the voice by. */
internal val VoiceItem.BaseVoiceItem.businessVoiceId: String
    get() = when (this) {
        is VoiceItem.RemoteVoiceItem -> remoteVoice.voiceId.ifBlank { remoteVoice.voiceEngine }
        is VoiceItem.CloneVoiceItem -> cloneVoice.voiceId
        is VoiceItem.LocalVoiceItem -> voiceId
    }

/** The id the speech engine speaks with. */
internal val VoiceItem.BaseVoiceItem.playbackVoiceId: String
    get() = when (this) {
        is VoiceItem.RemoteVoiceItem -> remoteVoice.voiceEngine
        is VoiceItem.CloneVoiceItem -> cloneVoice.ttsId
        is VoiceItem.LocalVoiceItem -> voiceId
    }

/** The stored state, or null when there is none or it can't be read. */
internal suspend fun MultiRoleRepository.getBookState(bookId: String): MultiRoleBookState? =
    (fetchBookState(bookId) as? Result.Success)?.data

/** Asks the server for the book's state every five seconds, for as long as it is collected. */
internal fun MultiRoleRepository.pollBookState(bookId: String): Flow<MultiRoleBookState> = flow {
    while (true) {
        val result = syncBookState(bookId)
        if (result is Result.Success) emit(result.data)
        delay(POLL_INTERVAL_MS)
    }
}

internal suspend fun MultiRoleRepository.enableMultiRole(
    bookId: String,
    language: String,
    position: String,
): Result<MultiRoleBookState> = prepareBookState(bookId, language, position, chapterId = "")

/** CREATE makes a new plan; EDIT saves over [planId]. */
internal suspend fun MultiRoleRepository.savePlan(
    bookId: String,
    mode: MultiRolePanelEvent.ConfigMode,
    planId: String?,
    planName: String,
    bindings: List<MultiRoleBinding>,
): Result<MultiRolePlanMutationResult> = when (mode) {
    MultiRolePanelEvent.ConfigMode.CREATE -> createPlan(bookId, planName, bindings)
    MultiRolePanelEvent.ConfigMode.EDIT -> updatePlan(bookId, planId.orEmpty(), planName, bindings)
}

/** A failed fetch counts as no plans. */
internal suspend fun MultiRoleRepository.getCustomPlanCount(bookId: String): Int =
    (fetchVoicePlans(bookId) as? Result.Success)?.data?.customPlans?.size ?: 0

private const val POLL_INTERVAL_MS = 5000L

/** What the config page was opened with: the book, where reading stands, and the plan to edit. */
data class MultiRolePlanEditSessionState(
    val bookId: String,
    val language: String,
    val position: String,
    val planType: MultiRolePlanType?,
    val currentPlanId: String?,
    val currentPlanName: String?,
    val mode: MultiRolePanelEvent.ConfigMode,
)
