package com.solviria.app.reader.usecase

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.MultiRolePanelState
import com.solviria.app.reader.tts.multirole.MultiRolePanelParsingStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import logging.Logger

/**
 * 多角色语音面板用例
 *
 * The voice panel's multi-role section for one book: locked when the book or the account can't
 * use it, else the server's parse status and the book's voice plans. While the panel shows and the
 * book is being parsed, the state is polled.
 */
class MultiRoleVoicePanelUseCase(
    private val scope: CoroutineScope,
    private val multiRoleRepositoryProvider: () -> MultiRoleRepository?,
    /** The book's chapter data (the reading-state repository); the server takes the position alone. */
    private val chapterDataProvider: () -> Any?,
    /** The book upload that parsing relies on (the server reads the uploaded book). */
    private val uploadPreparationProvider: () -> Any?,
    private val isMultiRoleSupported: () -> Boolean,
    private val pollIntervalMillis: Long = 3_000L,
) {
    data class Request(val bookId: String, val language: String)

    /** [position] is where the reader is; [locale] the voice locale in use, if any. */
    data class EnableRequest(val bookId: String, val language: String, val position: String, val locale: String?)

    private val state = MutableStateFlow<MultiRolePanelState>(MultiRolePanelState.Locked())
    val panelState: StateFlow<MultiRolePanelState> = state.asStateFlow()

    private var bookId: String? = null
    private var panelVisible = false
    private var pollJob: Job? = null
    private var plansJob: Job? = null

    /** Loads the book's multi-role state into [panelState]. */
    suspend fun execute(request: Request) {
        bookId = request.bookId
        val repository = multiRoleRepositoryProvider()
        if (!isMultiRoleSupported() || repository == null) {
            state.value = MultiRolePanelState.Locked()
            return
        }
        val config = repository.getConfig()
        if (config !is Result.Success || !config.data.enable) {
            state.value = MultiRolePanelState.Locked()
            return
        }
        val bookState = (repository.fetchBookState(request.bookId) as? Result.Success)?.data
        showBookState(repository, request.bookId, bookState)
    }

    /** Polls the parse state while the panel shows; stops when it hides. */
    fun setPanelVisible(visible: Boolean) {
        panelVisible = visible
        if (visible) startPolling() else stopPolling()
    }

    /** The reader asked to enable multi-role voices: the panel shows parsing at once. */
    fun prepare() {
        state.value = MultiRolePanelState.Parsing(progress = null, stage = MultiRolePanelParsingStage.Parsing)
    }

    /** Enabling could not start: the panel goes back to its entry. */
    fun dismiss() {
        state.value = MultiRolePanelState.Idle()
    }

    /** Asks the server to parse the book from [request]'s position, then follows the parse. */
    suspend fun enable(request: EnableRequest) {
        bookId = request.bookId
        val repository = multiRoleRepositoryProvider() ?: return dismiss()
        when (val result = repository.prepareBookState(request.bookId, request.language, request.position, NO_CHAPTER_ID)) {
            is Result.Success -> {
                showBookState(repository, request.bookId, result.data)
                if (panelVisible) startPolling()
            }
            else -> {
                Logger.w(TAG, "enable: prepareBookState failed, bookId=${request.bookId}, result=$result")
                state.value = MultiRolePanelState.Error()
            }
        }
    }

    /**
     * True when the parse finished but its plans failed to load, so only the plans are fetched
     * again; false when the whole enable has to be retried.
     */
    fun retryRefreshPlans(bookId: String): Boolean {
        val current = state.value
        val repository = multiRoleRepositoryProvider() ?: return false
        if (current !is MultiRolePanelState.Error || !isParsed(current.parseStatus)) return false
        state.value = MultiRolePanelState.Parsing(progress = 100, stage = MultiRolePanelParsingStage.RefreshingPlans)
        scope.launch {
            val plans = repository.refreshVoicePlans(bookId)
            state.value = readyOrError(plans, current.parseStatus)
        }
        return true
    }

    /** Tells the server which plan the reader picked. */
    suspend fun syncSelection(bookId: String, planType: MultiRolePlanType, planId: String): Result<MultiRoleSelectionUpdateResult> {
        val repository = multiRoleRepositoryProvider()
            ?: return Result.Failed(-1, "multi-role repository unavailable")
        return repository.updateSelection(bookId, planType, planId)
    }

    fun stop() {
        stopPolling()
        plansJob?.cancel()
    }

    private suspend fun showBookState(repository: MultiRoleRepository, bookId: String, bookState: MultiRoleBookState?) {
        val status = bookState?.status ?: MultiRoleParseStatus.NOT_ENABLED
        state.value = when {
            status == MultiRoleParseStatus.NOT_ENABLED -> MultiRolePanelState.Idle()
            status == MultiRoleParseStatus.FAILED || status == MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED ->
                MultiRolePanelState.Error(parseStatus = status)
            isParsed(status) -> readyOrError(repository.fetchVoicePlans(bookId), status).also { followPlans(repository, bookId, status) }
            else -> MultiRolePanelState.Parsing(
                progress = bookState?.progressPercent,
                stage = MultiRolePanelParsingStage.Parsing,
                parseStatus = status,
            )
        }
    }

    /** Once ready, the panel follows the book's stored plans, so a plan saved on the config page shows. */
    private fun followPlans(repository: MultiRoleRepository, bookId: String, status: MultiRoleParseStatus?) {
        if (plansJob?.isActive == true) return
        plansJob = scope.launch {
            repository.observeVoicePlans(bookId).collect { if (state.value is MultiRolePanelState.Ready) state.value = readyOrError(it, status) }
        }
    }

    private fun readyOrError(plans: Result<MultiRoleVoicePlans>, status: MultiRoleParseStatus?): MultiRolePanelState =
        if (plans is Result.Success) {
            MultiRolePanelState.Ready(
                smartPlan = plans.data.smartPlan,
                customPlans = plans.data.customPlans,
                totalPlanCount = plans.data.customPlans.size + (if (plans.data.smartPlan != null) 1 else 0),
                parseStatus = status,
            )
        } else {
            MultiRolePanelState.Error(parseStatus = status)
        }

    private fun isParsed(status: MultiRoleParseStatus?) =
        status == MultiRoleParseStatus.SUCCESS || status == MultiRoleParseStatus.PARTIAL_SUCCESS

    private fun startPolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive && panelVisible && state.value is MultiRolePanelState.Parsing) {
                delay(pollIntervalMillis)
                val id = bookId ?: break
                val repository = multiRoleRepositoryProvider() ?: break
                val refreshed = repository.refreshBookState(id)
                if (refreshed is Result.Success) showBookState(repository, id, refreshed.data)
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private companion object {
        const val TAG = "MultiRoleVoicePanelUseCase"

        /** The reading-state repository keeps no chapter ids; the server places the parse by position. */
        const val NO_CHAPTER_ID = ""
    }
}
