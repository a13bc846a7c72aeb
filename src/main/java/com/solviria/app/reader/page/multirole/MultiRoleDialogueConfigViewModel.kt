/*
 * Drives a page where the user picks a voice for each role of a book's multi-role dialogue plan,
 * then saves the choices as a named plan. startConfigPage resets the state and reads the book's
 * cached parse status, and routeByStatus decides the next step: while parsing, it shows progress
 * and polls; on success, it loads the plan detail; otherwise it offers a retry or closes the page.
 * Applying a plan detail fills roleSelections, keeps a copy in appliedSelections, and rebuilds the
 * list published through configItems. selectVoice, setPlanName and toggleRoleGroup edit that
 * state, and save compares it with the copy before sending bindings. Voice lookups search clone,
 * locale-filtered public and all remote voices, and any change to those lists re-resolves the
 * stored selections.
 */
package com.solviria.app.reader.page.multirole

import dialog.DialogAction
import android.content.Context
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRoleGender
import com.solviria.app.reader.data.multirole.model.MultiRoleGroupType
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleGroup
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItem
import com.solviria.app.reader.data.multirole.model.MultiRoleRoleItemType
import com.solviria.app.reader.data.multirole.model.MultiRoleSelectionUpdateResult
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail
import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.resource.R
import valnetro.ValneTroService
import app.service.ServiceLocator
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import util.holder.ConsumableHolder
import logging.Logger
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Keeps all page state in memory and exposes it through LiveData for the list and page state, and
 * through StateFlow for the voice pickers.
 */
class MultiRoleDialogueConfigViewModel(
    appContext: Context,
) : BaseViewModel() {

    /**
     * Used only to read string resources.
     */
    private val context: Context = appContext
    /**
     * Resolved on first use from the provider on Reader and may be null; each routing, retry and
     * save path then reports a failure instead of calling it.
     */
    private val repository: MultiRoleRepository? by lazy {
        Reader.multiRoleRepositoryProvider?.invoke()
    }
    /**
     * Although lazy, it is first read when cloneVoicesState is initialised below, so it is
     * resolved while the view model is being constructed.
     */
    private val cloneVoiceRepository: ValneTroService by lazy {
        ServiceLocator.get(ValneTroService::class.java)
    }

    private val mutableUiState = MutableLiveData<MultiRoleUiState>()
    private val mutableConfigItems = MutableLiveData<List<MultiRoleConfigItem>>()
    /**
     * Each successful save posts one SavePlanResult wrapped in a ConsumableHolder.
     */
    private val mutableEvents =
        MutableLiveData<ConsumableHolder<SavePlanResult>>()

    val uiState: LiveData<MultiRoleUiState> = mutableUiState
    val configItems: LiveData<List<MultiRoleConfigItem>> = mutableConfigItems
    val events: LiveData<ConsumableHolder<SavePlanResult>> = mutableEvents

    /**
     * Holds every remote voice, unfiltered. publicVoicesState derives the locale-filtered subset,
     * and getVoicesForType searches both.
     */
    private val _remoteVoicesFlow = MutableStateFlow<List<VoiceItem.RemoteVoiceItem>>(emptyList())

    /**
     * Holds one language-only Locale per distinct language found among the remote voices, as built
     * by updateRemoteVoices.
     */
    private val _localesFlow = MutableStateFlow<List<Locale>>(emptyList())
    val localesState: StateFlow<List<Locale>> = _localesFlow.asStateFlow()
    /**
     * Starts at the device locale. A null value turns off locale filtering in
     * filterVoicesByLocale.
     */
    private val _selectedLocaleFlow = MutableStateFlow<Locale?>(Locale.getDefault())
    private val selectedLocaleState: StateFlow<Locale?> = _selectedLocaleFlow.asStateFlow()

    /**
     * Started eagerly so that .value is current when getVoicesForType reads it synchronously. It
     * is empty until the service emits its first list.
     */
    val cloneVoicesState: StateFlow<List<VoiceItem.BaseVoiceItem>> =
        cloneVoiceRepository.getVoices()
            .map { cloneVoices -> cloneVoices.map { VoiceItem.CloneVoiceItem(it) } }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = emptyList()
            )
    /**
     * Recomputed whenever the remote list or the selected locale changes. For example, with the
     * locale set to null it holds every remote voice.
     */
    val publicVoicesState: StateFlow<List<VoiceItem.BaseVoiceItem>> = combine(
        _remoteVoicesFlow, _selectedLocaleFlow
    ) { remoteVoices, selectedLocale ->
            filterVoicesByLocale(remoteVoices, selectedLocale)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = emptyList()
    )

    /**
     * The args of the current session. Equal args make startConfigPage return early, and retry,
     * reload and save all read them.
     */
    private var currentConfigArgs: MultiRoleDialogueConfigArgs? = null
    /**
     * Ensures prepareVoiceSelectorData starts its observers and preference load only once for the
     * life of the view model.
     */
    private var handled = false
    /**
     * Checked for isActive in startStatusPolling so that repeated non-final statuses do not start
     * a second poll.
     */
    private var statusPollingJob: Job? = null
    private var detailObserveJob: Job? = null
    /**
     * Becomes true once a plan detail has been shown. After that, refresh failures are ignored,
     * and load failures go through showError.
     */
    private var planDetailApplied = false

    /**
     * The groups of the last applied detail. While this list is empty, refreshConfigItems builds
     * nothing.
     */
    private var roleGroups: List<MultiRoleRoleGroup> = emptyList()
    /**
     * The current voice choice per characterId, including unsaved edits. The linked map keeps the
     * order in which roles were inserted.
     */
    private val roleSelections = linkedMapOf<String, MultiRoleConfigEntry>()
    /**
     * A copy of roleSelections taken when a detail is applied. hasSelectionChanges compares
     * against it.
     */
    private val appliedSelections = linkedMapOf<String, MultiRoleConfigEntry>()
    /**
     * Starts with a count of 0, so the default name is the resource text followed by 1.
     */
    private var draftPlanName: String = buildDefaultPlanName(customPlanCount = 0)
    private var planName: String = draftPlanName
    private var appliedPlanName: String = draftPlanName
    /**
     * When true, roles from MORE groups are shown inside the main group.
     */
    private var mainGroupExpanded = false
    private var saving = false

    private fun getString(@StringRes resId: Int): String {
        return context.getString(resId)
    }

    /**
     * The suffix is one past the number of custom plans; for example, with 2 custom plans the name
     * ends in 3.
     */
    private fun buildDefaultPlanName(customPlanCount: Int): String {
        return getString(R.string.str_voice_multi_role_dialogue_my_voice) + (customPlanCount + 1)
    }

    /**
     * Also serves as the fallback text when no usable remaining time is known.
     */
    private fun getDefaultDurationText(): String {
        return context.getString(R.string.str_multi_role_parse_duration_minutes, 3)
    }

    private fun getDraftPlanName(): String {
        return draftPlanName
    }

    private data class ResolvedRoleVoiceMetadata(
        val voiceName: String?,
        val voiceAvatarUrl: String?,
        val playbackVoiceId: String?,
        val voiceItem: VoiceItem.BaseVoiceItem?,
    )

    private fun getNonBlankDesc(item: MultiRoleRoleItem): String? {
        return item.desc?.takeIf { it.isNotBlank() }
    }

    /**
     * A blank role name is replaced by the generic voice-selection string.
     */
    private fun getRoleDisplayName(item: MultiRoleRoleItem): String {
        return item.name.ifBlank { null }
            ?: getString(R.string.str_reader_select_voice)
    }

    /**
     * Returns 0 when neither the gender string nor the role type resolves to male or female.
     */
    private fun getGenderIconRes(gender: String, itemType: MultiRoleRoleItemType): Int {
        return when (resolveGender(gender, itemType)) {
            MultiRoleGender.MALE -> com.solviria.app.reader.R.drawable.ic_multi_role_male
            MultiRoleGender.FEMALE -> com.solviria.app.reader.R.drawable.ic_multi_role_female
            MultiRoleGender.UNKNOWN -> 0
        }
    }

    // An unknown gender falls back to the gender implied by the common role type.
    private fun resolveGender(gender: String, itemType: MultiRoleRoleItemType): MultiRoleGender {
        // A gender string that resolves to male or female always wins over the role type.
        return when (val resolved = MultiRoleGender.fromValue(gender)) {
            MultiRoleGender.MALE, MultiRoleGender.FEMALE -> resolved
            MultiRoleGender.UNKNOWN -> when (itemType) {
                MultiRoleRoleItemType.COMMON_MALE -> MultiRoleGender.MALE
                MultiRoleRoleItemType.COMMON_FEMALE -> MultiRoleGender.FEMALE
                else -> MultiRoleGender.UNKNOWN
            }
        }
    }

    /**
     * CREATE always gets a ROLES source with an empty planId, which later sends routeExistingPlan
     * to loadInitialPlanDetail. Other modes need both a non-blank planId and a planType; otherwise
     * null is returned, and loadPlanDetail closes the page.
     */
    private fun resolvePlanSource(
        args: MultiRoleDialogueConfigArgs,
    ): MultiRolePlanSource? {
        if (args.mode == MultiRolePanelEvent.ConfigMode.CREATE) {
            return MultiRolePlanSource(
                type = MultiRolePlanType.ROLES,
                planId = "",
                planName = null,
            )
        }
        val planId = args.planId?.takeIf { it.isNotBlank() } ?: return null
        val planType = args.planType ?: return null
        return MultiRolePlanSource(
            type = planType,
            planId = planId,
            planName = args.planName,
        )
    }

    /**
     * Each field takes the given non-blank value first and falls back to the matched voice item.
     * For example, a blank voiceName with a matched item named X yields X. A preferred item skips
     * the lookup entirely.
     */
    private fun resolveVoiceMetadata(
        voiceType: MultiRoleVoiceType?,
        businessVoiceId: String,
        playbackVoiceId: String?,
        voiceName: String?,
        voiceAvatarUrl: String?,
        preferredVoiceItem: VoiceItem.BaseVoiceItem? = null,
    ): ResolvedRoleVoiceMetadata {
        val voiceItem = preferredVoiceItem
            ?: resolveVoiceItem(voiceType, businessVoiceId, playbackVoiceId)
        return ResolvedRoleVoiceMetadata(
            voiceName = voiceName?.takeIf { it.isNotBlank() }
                ?: voiceItem?.voiceName?.takeIf { it.isNotBlank() },
            voiceAvatarUrl = voiceAvatarUrl?.takeIf { it.isNotBlank() }
                ?: voiceItem?.remoteAvatarUrl?.takeIf { it.isNotBlank() },
            playbackVoiceId = playbackVoiceId?.takeIf { it.isNotBlank() }
                ?: voiceItem?.playbackVoiceId?.takeIf { it.isNotBlank() },
            voiceItem = voiceItem,
        )
    }

    /**
     * Rebuilds all selections from the server detail, copies them into appliedSelections, marks
     * the detail as applied, and then renders. Selections must be filled before
     * refreshConfigItems, because buildRoleUiItem reads them.
     */
    private fun applyPlanDetail(
        detail: MultiRoleVoicePlanDetail,
        source: MultiRolePlanSource,
        mode: MultiRolePanelEvent.ConfigMode,
    ) {
        Logger.debug(
            logTag,
            "apply plan detail: planType=${source.type}, planId=${source.planId}, groups=${detail.roleGroups.size}",
        )
        hideLoading()
        // Every applied detail, including each emission of the observed cache, replaces all
        // current selections, even those made through selectVoice.
        roleSelections.clear()
        roleGroups = detail.roleGroups
        // Every role gets an entry, even when its voiceId is blank. Such entries count as not
        // customised and produce no binding.
        detail.roleGroups.flatMap { group -> group.items }.forEach { roleItem ->
            val resolvedVoice = resolveVoiceMetadata(
                voiceType = roleItem.voiceType,
                businessVoiceId = roleItem.voiceId,
                playbackVoiceId = roleItem.voiceEngine?.takeIf { it.isNotBlank() },
                voiceName = roleItem.voiceName,
                voiceAvatarUrl = roleItem.voiceAvatar,
            )
            roleSelections[roleItem.characterId] = MultiRoleConfigEntry(
                type = roleItem.voiceType,
                businessVoiceId = roleItem.voiceId,
                playbackVoiceId = resolvedVoice.playbackVoiceId,
                voiceName = resolvedVoice.voiceName,
                voiceAvatarUrl = resolvedVoice.voiceAvatarUrl,
                voiceItem = resolvedVoice.voiceItem,
            )
        }
        appliedSelections.clear()
        // The copy stores separate entry objects in the snapshot that hasSelectionChanges compares
        // against.
        appliedSelections.putAll(roleSelections.mapValues { (_, selectedVoice) -> selectedVoice.copy() })
        appliedPlanName = planName
        planDetailApplied = true
        refreshConfigItems(detail.roleGroups)
        // A null planId is published as an empty string.
        mutableUiState.setValue(MultiRoleUiState.Content(source.type, source.planId ?: "", mode))
    }

    private fun resolveSelectedVoiceItem(
        selectedVoice: MultiRoleConfigEntry,
    ): VoiceItem.BaseVoiceItem? {
        return resolveVoiceItem(
            voiceType = selectedVoice.type,
            businessVoiceId = selectedVoice.businessVoiceId,
            playbackVoiceId = selectedVoice.playbackVoiceId,
        )
    }

    /**
     * Walks the roles in group order. Roles without an entry or with a blank business voice id are
     * skipped. A null entry type falls back to the role's own voice type.
     */
    private fun buildBindings(): List<MultiRoleBinding> {
        return roleGroups.flatMap { group ->
            group.items.mapNotNull { role ->
                val selectedVoice = roleSelections[role.characterId] ?: return@mapNotNull null
                val voiceId = selectedVoice.businessVoiceId.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                MultiRoleBinding(
                    characterId = role.characterId,
                    voiceType = selectedVoice.type ?: role.voiceType,
                    voiceId = voiceId,
                )
            }
        }
    }

    /**
     * Searches every source, clone voices first, and matches the id against any of the item's
     * three ids. A blank id always returns null.
     */
    private fun findVoiceById(voiceId: String): VoiceItem.BaseVoiceItem? {
        if (voiceId.isBlank()) return null
        return getVoicesForType(null).firstOrNull { item ->
            item.voiceId == voiceId
                || item.businessVoiceId == voiceId
                || item.playbackVoiceId == voiceId
        }
    }

    /**
     * Only the type and business id are compared, so differences in name, avatar or playback id do
     * not count as changes.
     */
    private fun toVoiceTypeAndIdMap(
        source: Map<String, MultiRoleConfigEntry>,
    ): Map<String, Pair<MultiRoleVoiceType?, String>> {
        return source.mapValues { (_, selectedVoice) ->
            selectedVoice.type to selectedVoice.businessVoiceId
        }
    }

    /**
     * Resolves in three passes. First, the business id is matched against any id within the
     * type-ordered list. Next, the non-blank playback id is matched in the same list. Finally, a
     * clone-first global search tries the playback id and then the business id.
     */
    private fun resolveVoiceItem(
        voiceType: MultiRoleVoiceType?,
        businessVoiceId: String,
        playbackVoiceId: String?,
    ): VoiceItem.BaseVoiceItem? {
        val voices = getVoicesForType(voiceType)
        voices.firstOrNull {
            it.businessVoiceId == businessVoiceId
                || it.voiceId == businessVoiceId
                || it.playbackVoiceId == businessVoiceId
        }?.let { voiceItem ->
            return voiceItem
        }
        val normalizedPlaybackVoiceId = playbackVoiceId?.takeIf { it.isNotBlank() }
        if (normalizedPlaybackVoiceId != null) {
            voices.firstOrNull {
                it.playbackVoiceId == normalizedPlaybackVoiceId
                    || it.voiceId == normalizedPlaybackVoiceId
                    || it.businessVoiceId == normalizedPlaybackVoiceId
            }?.let { voiceItem ->
                return voiceItem
            }
        }
        // A null playback id becomes a blank string, which findVoiceById rejects, so the search
        // falls through to the business id.
        return findVoiceById(normalizedPlaybackVoiceId ?: "")
            ?: findVoiceById(businessVoiceId)
    }

    /**
     * Any item that is not a clone voice is treated as PUBLIC.
     */
    private fun toVoiceType(voiceItem: VoiceItem.BaseVoiceItem): MultiRoleVoiceType {
        return when (voiceItem) {
            is VoiceItem.CloneVoiceItem -> MultiRoleVoiceType.CLONE
            else -> MultiRoleVoiceType.PUBLIC
        }
    }

    // The requested voice type is searched first, the remaining sources follow.
    private fun getVoicesForType(voiceType: MultiRoleVoiceType?): List<VoiceItem.BaseVoiceItem> {
        // The filtered public voices are a subset of the remote list, so a voice can appear twice;
        // callers take the first match.
        val result = ArrayList<VoiceItem.BaseVoiceItem>()
        when (voiceType) {
            MultiRoleVoiceType.PUBLIC -> {
                result.addAll(publicVoicesState.value)
                result.addAll(_remoteVoicesFlow.value)
                result.addAll(cloneVoicesState.value)
            }

            MultiRoleVoiceType.CLONE -> {
                result.addAll(cloneVoicesState.value)
                result.addAll(publicVoicesState.value)
                result.addAll(_remoteVoicesFlow.value)
            }

            else -> {
                result.addAll(cloneVoicesState.value)
                result.addAll(publicVoicesState.value)
                result.addAll(_remoteVoicesFlow.value)
            }
        }
        return result.toList()
    }

    /**
     * Maps a parse status to a page state. It is called from the cache read, from each polled
     * state and from the retry result.
     */
    private fun routeByStatus(
        args: MultiRoleDialogueConfigArgs,
        status: MultiRoleParseStatus,
        progressPercent: Int?,
        estimatedRemainingSeconds: Int?,
    ) {
        Logger.debug(
            logTag,
            "route by status: bookId=${args.bookId}, status=$status, progress=$progressPercent, remain=$estimatedRemainingSeconds",
        )
        when (status) {
            MultiRoleParseStatus.SUCCESS -> {
                // Polling stops before the detail is loaded, so later polled states cannot
                // re-route the page.
                statusPollingJob?.cancel()
                loadPlanDetail(args)
            }

            MultiRoleParseStatus.QUEUED,
            MultiRoleParseStatus.PROCESSING,
            MultiRoleParseStatus.PARTIAL_SUCCESS,
                -> {
                val currentState = mutableUiState.value as? MultiRoleUiState.Parsing
                // Clamps reported progress to 0..100, then falls back to the previous Parsing
                // value and finally to 0. For example, 130 becomes 100, and null after Parsing(40,
                // …) stays 40.
                val resolvedProgress = progressPercent?.coerceIn(0, 100)
                    ?: currentState?.progress
                    ?: 0
                val resolvedText = estimatedRemainingSeconds?.let(::formatRemainingTime)
                    ?: currentState?.text
                    ?: formatRemainingTime(null)
                mutableUiState.setValue(MultiRoleUiState.Parsing(resolvedProgress, resolvedText))
                // Returns at once when polling is already running, which is always the case when
                // this is reached from a polled state.
                startStatusPolling(args)
            }

            MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED -> {
                statusPollingJob?.cancel()
                mutableUiState.setValue(MultiRoleUiState.RetryRequired)
            }

            // Both statuses show the load-failed toast and close the page.
            MultiRoleParseStatus.NOT_ENABLED,
            MultiRoleParseStatus.FAILED,
                -> handleLoadFailed(showToast = true, finishPage = true)
        }
    }

    /**
     * Reads the cached book state once. A missing repository or a missing state closes the page.
     */
    private fun routeFromCache(args: MultiRoleDialogueConfigArgs) {
        val repo = repository
        if (repo == null) {
            handleLoadFailed(showToast = true, finishPage = true)
            return
        }

        viewModelScope.launch {
            val state = repo.getBookState(args.bookId)
            if (state == null) {
                handleLoadFailed(showToast = true, finishPage = true)
                return@launch
            }

            routeByStatus(
                args = args,
                status = state.status,
                progressPercent = state.progressPercent,
                estimatedRemainingSeconds = state.estimatedRemainingSeconds,
            )
        }
    }

    /**
     * Each state emitted by pollBookState is routed in turn. Polling ends only when the job is
     * cancelled by success, retry-required, a failure or a restart.
     */
    private fun startStatusPolling(args: MultiRoleDialogueConfigArgs) {
        val activeJob = statusPollingJob
        if (activeJob?.isActive == true) {
            Logger.debug(logTag, "status polling already running: bookId=${args.bookId}")
            return
        }

        // Without a repository, no poll is started and the Parsing state stays as it is.
        val repo = repository ?: return

        Logger.debug(logTag, "start status polling: bookId=${args.bookId}")
        statusPollingJob = viewModelScope.launch {
            repo.pollBookState(args.bookId).collect { state ->
                routeByStatus(
                    args = args,
                    status = state.status,
                    progressPercent = state.progressPercent,
                    estimatedRemainingSeconds = state.estimatedRemainingSeconds,
                )
            }
        }
    }

    /**
     * A role counts as customised when its entry has a non-blank business voice id. The role's own
     * voice fields are resolved as the default voice; the entry is resolved separately and
     * preferred for the playback id and language.
     */
    private fun buildRoleUiItem(item: MultiRoleRoleItem): MultiRoleConfigRoleUiState {
        val selectedVoice = roleSelections[item.characterId]
        val isCustomized = !selectedVoice?.businessVoiceId.isNullOrBlank()
        val resolvedDefaultVoice = resolveVoiceMetadata(
            voiceType = item.voiceType,
            businessVoiceId = item.voiceId,
            playbackVoiceId = item.voiceEngine?.takeIf { it.isNotBlank() },
            voiceName = item.voiceName,
            voiceAvatarUrl = item.voiceAvatar,
            preferredVoiceItem = null,
        )
        val resolvedSelectedVoice = selectedVoice
            ?.takeIf { it.businessVoiceId.isNotBlank() }
            ?.let { entry ->
                resolveVoiceMetadata(
                    voiceType = entry.type ?: item.voiceType,
                    businessVoiceId = entry.businessVoiceId,
                    playbackVoiceId = entry.playbackVoiceId?.takeIf { it.isNotBlank() },
                    voiceName = entry.voiceName,
                    voiceAvatarUrl = entry.voiceAvatarUrl,
                    preferredVoiceItem = entry.voiceItem,
                )
            }
        val resolvedPlaybackVoiceId = resolvedSelectedVoice?.playbackVoiceId
            ?: resolvedDefaultVoice.playbackVoiceId
        val voiceType = selectedVoice?.type ?: item.voiceType
        // Uses the language of the selected voice, then that of the default voice, then the device
        // language.
        val languageCode = (resolvedSelectedVoice?.voiceItem?.locale?.language?.takeIf { it.isNotBlank() }
            ?: resolvedDefaultVoice.voiceItem?.locale?.language?.takeIf { it.isNotBlank() }
            ?: Locale.getDefault().language)
        // A customised role shows the default voice name, or the role name when none is resolved.
        // An uncustomised role shows the generic selection prompt.
        val voiceLabel = if (isCustomized) {
            resolvedDefaultVoice.voiceName ?: getRoleDisplayName(item)
        } else {
            getString(R.string.str_reader_select_voice)
        }
        return MultiRoleConfigRoleUiState(
            item.characterId,
            item.name,
            getNonBlankDesc(item),
            getGenderIconRes(item.gender, item.itemType),
            isCustomized,
            voiceLabel,
            resolvedDefaultVoice.voiceAvatarUrl,
            resolvedSelectedVoice?.voiceName.takeIf { isCustomized },
            resolvedSelectedVoice?.voiceAvatarUrl.takeIf { isCustomized },
            item.classicLines?.takeIf { it.isNotBlank() },
            voiceType,
            resolvedPlaybackVoiceId,
            resolvedPlaybackVoiceId,
            languageCode,
        )
    }

    /**
     * A null locale keeps every voice; otherwise LocaleMatcher decides for each voice.
     */
    private fun filterVoicesByLocale(remoteVoices: List<VoiceItem.RemoteVoiceItem>, selectedLocale: Locale?): List<VoiceItem.BaseVoiceItem> {
        return remoteVoices.filter { item ->
            selectedLocale == null || LocaleMatcher.matches(
                selectedLocale = selectedLocale,
                voiceLocale = item.locale,
            )
        }
    }

    /**
     * Locales are deduplicated by lowercase language, keeping the first occurrence. For example,
     * en-US followed by en-GB yields a single Locale("en").
     */
    private fun updateRemoteVoices(remoteVoices: List<RemoteVoice>) {
        val voiceItems = remoteVoices.map(VoiceItem::RemoteVoiceItem)
        Logger.debug(logTag, "update remote voices: count=${voiceItems.size}")
        _remoteVoicesFlow.value = voiceItems
        _localesFlow.value = voiceItems.map { it.locale }
            .distinctBy { loc ->
                loc.language.lowercase(Locale.US)
            }.map { loc ->
                Locale(loc.language)
            }
    }

    // Seconds are rounded to tens within 10..50, longer durations to whole minutes.
    private fun formatRemainingTime(estimatedRemainingSeconds: Int?): String {
        // A null or non-positive estimate shows the default three-minute text.
        val safeSeconds = estimatedRemainingSeconds ?: return getDefaultDurationText()
        if (safeSeconds <= 0) return getDefaultDurationText()
        return if (safeSeconds < 60) {
            // Examples: 24 s gives 2.4, which rounds to 20; 4 s rounds to 0 and is raised to 10;
            // 56 s rounds to 60 and is capped at 50.
            val seconds = (((safeSeconds / 10f).roundToInt() * 10)
                .coerceIn(10, 50))
            context.getString(R.string.str_multi_role_parse_duration_seconds, seconds)
        } else {
            // Examples: 90 s gives 1.5 minutes, which rounds to 2; 61 s gives 1.
            val minutes = max(1, (safeSeconds / 60f).roundToInt())
            context.getString(R.string.str_multi_role_parse_duration_minutes, minutes)
        }
    }

    /**
     * Stops polling and moves the page to an Error state, which retryPage answers with a reload.
     */
    private fun showError(message: String) {
        hideLoading()
        statusPollingJob?.cancel()
        mutableUiState.setValue(MultiRoleUiState.Error(message = message))
        Logger.warn(logTag, "config page error: $message")
    }

    /**
     * With finishPage set, the page closes and no state is published. Otherwise, the page shows an
     * Error state, through showError once a detail has been applied.
     */
    private fun handleLoadFailed(showToast: Boolean, finishPage: Boolean) {
        val message = getString(R.string.str_multi_role_load_failed)
        hideLoading()
        statusPollingJob?.cancel()
        Logger.warn(
            logTag,
            "handleLoadFailed: message=$message, showToast=$showToast, finishPage=$finishPage, hasAppliedPlanDetail=$planDetailApplied",
        )
        if (showToast) {
            showToast(message)
        }
        if (finishPage) {
            finish()
            return
        }
        if (planDetailApplied) {
            showError(message)
            return
        }
        mutableUiState.setValue(MultiRoleUiState.Error(message = message))
    }

    /**
     * Once a detail is on screen, a failed background refresh leaves the page unchanged. Before
     * that, it shows an Error state without a toast.
     */
    private fun handleRefreshFailed() {
        if (planDetailApplied) {
            Logger.warn(logTag, "ignore plan detail refresh failure because detail already applied")
            return
        }
        hideLoading()
        handleLoadFailed(showToast = false, finishPage = false)
    }

    private fun hasSelectionChanges(): Boolean {
        return toVoiceTypeAndIdMap(roleSelections) != toVoiceTypeAndIdMap(appliedSelections)
    }

    /**
     * Used when the source has no planId. A successful selection update is applied directly, and
     * any other result closes the page.
     */
    private fun loadInitialPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRolePlanSource,
        repository: MultiRoleRepository,
    ) {
        Logger.debug(logTag, "load initial plan detail: bookId=${args.bookId}, planType=${source.type}")
        mutableUiState.setValue(MultiRoleUiState.Loading)
        viewModelScope.launch {
            when (val result = repository.updateSelection(args.bookId, source.type, source.planId)) {
                is Result.Success -> applyPlanDetail(result.data, source, args.mode)
                else -> handleLoadFailed(showToast = true, finishPage = true)
            }
        }
    }

    /**
     * Runs once parsing has succeeded. It resolves the plan source and picks the plan name before
     * routing to the detail load.
     */
    private fun loadPlanDetail(args: MultiRoleDialogueConfigArgs) {
        val repo = repository
        if (repo == null) {
            handleLoadFailed(showToast = true, finishPage = true)
            return
        }

        viewModelScope.launch {
            val source = resolvePlanSource(args)
            if (source == null) {
                Logger.error(
                    logTag,
                    "resolve plan source failed: insufficient args for bookId=${args.bookId}, mode=${args.mode}",
                )
                handleLoadFailed(showToast = true, finishPage = true)
                return@launch
            }

            Logger.debug(
                logTag,
                "resolved plan source: bookId=${args.bookId}, planType=${source.type}, planId=${source.planId}, mode=${args.mode}",
            )
            // In EDIT mode, a non-blank name from the args wins; otherwise the draft default is
            // used.
            val defaultPlanName = if (args.mode == MultiRolePanelEvent.ConfigMode.EDIT) {
                source.planName?.takeIf { it.isNotBlank() } ?: getDraftPlanName()
            } else {
                getDraftPlanName()
            }
            // The name is replaced only when it is blank or still equals the draft default. For
            // example, a name the user typed survives a reload.
            if (planName.isBlank() || planName == getDraftPlanName()) {
                planName = defaultPlanName
            }
            routeExistingPlan(args, source, repo)
        }
    }

    /**
     * Any exception is logged and swallowed, so the remote voice lists stay empty.
     */
    private suspend fun loadRemoteVoicesFromPreference() {
        try {
            Logger.debug(logTag, "load remote voices from preference")
            val list = ReaderPreference.getRemoteVoiceList()
            updateRemoteVoices(list)
        } catch (e: Exception) {
            Logger.exception(logTag, "loadRemoteVoicesFromPreference failed", e)
        }
    }

    /**
     * Cancels any earlier observation, shows Loading, and applies every non-null detail the
     * repository emits. The refresh started right after runs alongside the observation.
     */
    private fun observeExistingPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRolePlanSource,
        repository: MultiRoleRepository,
    ) {
        detailObserveJob?.cancel()
        mutableUiState.setValue(MultiRoleUiState.Loading)
        Logger.debug(
            logTag,
            "observe existing plan detail: bookId=${args.bookId}, planId=${source.planId}",
        )
        detailObserveJob = viewModelScope.launch {
            repository.observeVoicePlanDetail(args.bookId, source.planId).collect { voiceDetail ->
                if (voiceDetail != null) {
                    applyPlanDetail(voiceDetail, source, args.mode)
                }
            }
        }
        refreshExistingPlanDetail(args, source, repository)
    }

    private fun routeExistingPlan(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRolePlanSource,
        repository: MultiRoleRepository,
    ) {
        // Reset so that a failure during this load is treated as happening before any content is
        // shown.
        planDetailApplied = false

        // An existing plan is observed from the cache and refreshed in the background.
        if (!source.planId.isNullOrBlank()) {
            observeExistingPlanDetail(args, source, repository)
            return
        }

        loadInitialPlanDetail(args, source, repository)
    }

    /**
     * Each change to the clone or remote voice list re-resolves all stored selections and
     * re-renders. collectLatest drops a rebuild that is still pending when a newer pair arrives.
     */
    private fun observeVoiceMetadataChanges() {
        viewModelScope.launch {
            combine(cloneVoicesState, _remoteVoicesFlow) { cloneVoices, remoteVoices ->
                cloneVoices to remoteVoices
            }.collectLatest {
                rebuildSelections()
            }
        }
    }

    /**
     * Re-routes from the cached status without resetting selections or the plan name.
     */
    private fun reloadConfigPage() {
        val args = currentConfigArgs
        if (args == null) {
            Logger.warn(logTag, "reload ignored: currentConfigArgs is null")
            return
        }

        Logger.debug(logTag, "reload config page: bookId=${args.bookId}, mode=${args.mode}")
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        routeFromCache(args)
    }

    /**
     * Counts the book's custom plans and updates the draft name. planName and appliedPlanName
     * follow only while they still hold the old default. For example, with 2 custom plans an
     * untouched name changes from suffix 1 to suffix 3.
     */
    private fun preloadDefaultPlanName(bookId: String) {
        val repo = repository ?: return
        viewModelScope.launch {
            val customPlanCount = repo.getCustomPlanCount(bookId)
            val previousDefaultName = draftPlanName
            draftPlanName = buildDefaultPlanName(customPlanCount)
            if (planName.isBlank() || planName == previousDefaultName) {
                planName = draftPlanName
            }
            if (appliedPlanName == previousDefaultName) {
                appliedPlanName = draftPlanName
            }
            refreshConfigItems(roleGroups)
        }
    }

    /**
     * MAIN roles are always listed. MORE roles are added to the main group only when it is
     * expanded, and OTHER roles form a separate group with a description.
     */
    private fun refreshConfigItems(roleGroups: List<MultiRoleRoleGroup>) {
        if (roleGroups.isEmpty()) {
            Logger.warn(logTag, "refreshConfigPageItems skipped: role groups empty")
            return
        }

        val mainGroups = roleGroups.filter { group -> group.groupType == MultiRoleGroupType.MAIN }
        val moreGroups = roleGroups.filter { group -> group.groupType == MultiRoleGroupType.MORE }
        val otherGroups = roleGroups.filter { group -> group.groupType == MultiRoleGroupType.OTHER }
        val mainVisibleRoles = mainGroups
            .flatMap { group -> group.items.map(::buildRoleUiItem) }
        val moreVisibleRoles = moreGroups
            .flatMap { group -> group.items.map(::buildRoleUiItem) }
        val allVisibleRoles = ArrayList<MultiRoleConfigRoleUiState>().apply {
            addAll(mainVisibleRoles)
            if (mainGroupExpanded) {
                addAll(moreVisibleRoles)
            }
        }.toList()
        val otherRoles = otherGroups
            .flatMap { group -> group.items.map(::buildRoleUiItem) }

        val configList = buildList {
            // The plan-name item is always first, even when no role group is shown.
            add(MultiRoleConfigItem.VoiceName(name = planName))
            if (allVisibleRoles.isNotEmpty()) {
                add(
                    MultiRoleConfigItem.VoiceGroup(
                        id = MULTI_ROLE_GROUP_MAIN,
                        titleRes = R.string.str_multi_role_config_main_roles,
                        descRes = null,
                        roles = allVisibleRoles,
                        showMoreRoles = moreVisibleRoles.isNotEmpty(),
                        moreRolesExpanded = mainGroupExpanded,
                    ),
                )
            }
            if (otherRoles.isNotEmpty()) {
                add(
                    MultiRoleConfigItem.VoiceGroup(
                        id = MULTI_ROLE_GROUP_OTHER,
                        titleRes = R.string.str_multi_role_config_other_roles,
                        descRes = R.string.str_multi_role_config_other_roles_desc,
                        roles = otherRoles,
                        showMoreRoles = false,
                        moreRolesExpanded = false,
                    ),
                )
            }
        }
        mutableConfigItems.setValue(configList.toList())
    }

    /**
     * A successful refresh is only logged. Failures go to handleRefreshFailed, which ignores them
     * once a detail is shown.
     */
    private fun refreshExistingPlanDetail(
        args: MultiRoleDialogueConfigArgs,
        source: MultiRolePlanSource,
        repository: MultiRoleRepository,
    ) {
        viewModelScope.launch {
            Logger.debug(
                logTag,
                "refresh existing plan detail: bookId=${args.bookId}, planType=${source.type}, planId=${source.planId}",
            )
            when (val result = repository.updateSelection(args.bookId, source.type, source.planId)) {
                is Result.Success -> {
                    Logger.debug(
                        logTag,
                        "refresh existing plan detail success: planId=${source.planId}",
                    )
                }

                is Result.Failed,
                is Result.Error,
                is Result.EmptyData,
                    -> handleRefreshFailed()
                Result.Idle -> handleRefreshFailed()
            }
        }
    }

    /**
     * Refreshes every entry in place against the current voice lists, keeping its type and
     * business id, and then re-renders.
     */
    private fun rebuildSelections() {
        roleSelections.replaceAll { _, selectedVoice ->
            updateSelectedVoice(selectedVoice)
        }
        refreshConfigItems(roleGroups)
    }

    /**
     * The entry's own item, when present, is preferred over a new lookup. Only the display fields
     * and the playback id change.
     */
    private fun updateSelectedVoice(selectedVoice: MultiRoleConfigEntry): MultiRoleConfigEntry {
        val resolvedVoice = resolveVoiceMetadata(
            voiceType = selectedVoice.type,
            businessVoiceId = selectedVoice.businessVoiceId,
            playbackVoiceId = selectedVoice.playbackVoiceId?.takeIf { it.isNotBlank() },
            voiceName = selectedVoice.voiceName,
            voiceAvatarUrl = selectedVoice.voiceAvatarUrl,
            preferredVoiceItem = selectedVoice.voiceItem,
        )
        return selectedVoice.copy(
            voiceName = resolvedVoice.voiceName,
            voiceAvatarUrl = resolvedVoice.voiceAvatarUrl,
            playbackVoiceId = resolvedVoice.playbackVoiceId,
            voiceItem = resolvedVoice.voiceItem,
        )
    }

    /**
     * publicVoicesState updates through its combine; nothing is re-rendered here.
     */
    fun setSelectedLocale(locale: Locale?) {
        _selectedLocaleFlow.value = locale
        Logger.debug(logTag, "selected locale changed: locale=${locale?.language}")
    }

    /**
     * Voice data is prepared before the equality check, so even a repeated call with the same args
     * makes sure the observers are running.
     */
    fun startConfigPage(args: MultiRoleDialogueConfigArgs) {
        prepareVoiceSelectorData()
        if (currentConfigArgs == args) {
            Logger.debug(logTag, "start skipped: same args, bookId=${args.bookId}, mode=${args.mode}")
            return
        }

        Logger.debug(
            logTag,
            "start config page: bookId=${args.bookId}, mode=${args.mode}, planType=${args.planType}, planId=${args.planId}",
        )
        // Clears all state from any earlier session before routing, so stale selections or jobs
        // cannot leak into the new book or plan.
        currentConfigArgs = args
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        roleGroups = emptyList()
        planDetailApplied = false
        saving = false
        roleSelections.clear()
        appliedSelections.clear()
        mainGroupExpanded = false
        draftPlanName = buildDefaultPlanName(customPlanCount = 0)
        planName = getDraftPlanName()
        appliedPlanName = planName
        mutableUiState.setValue(MultiRoleUiState.Idle)

        // Only CREATE looks up the custom plan count for the default name. Other modes take the
        // name from the args in loadPlanDetail.
        if (args.mode == MultiRolePanelEvent.ConfigMode.CREATE) {
            preloadDefaultPlanName(args.bookId)
        }
        routeFromCache(args)
    }

    fun prepareVoiceSelectorData() {
        if (handled) {
            Logger.debug(logTag, "voice selector data already prepared")
            return
        }
        handled = true
        Logger.debug(logTag, "prepare voice selector data")
        observeVoiceMetadataChanges()
        viewModelScope.launch {
            loadRemoteVoicesFromPreference()
        }
    }

    /**
     * Filters by the locale passed in, ignoring the selected locale state.
     */
    fun getRemoteVoicesByLocale(locale: Locale?): List<VoiceItem.BaseVoiceItem> {
        return filterVoicesByLocale(
            remoteVoices = _remoteVoicesFlow.value,
            selectedLocale = locale,
        )
    }

    /**
     * Returns null for a role without an entry. A voice item resolved on demand is stored back
     * into the entry so that later calls reuse it.
     */
    fun getRoleVoiceItem(roleId: String): VoiceItem.BaseVoiceItem? {
        val selectedVoice = roleSelections[roleId] ?: return null
        return selectedVoice.voiceItem ?: resolveSelectedVoiceItem(selectedVoice)?.also { voiceItem ->
            roleSelections[roleId] = selectedVoice.copy(voiceItem = voiceItem)
        }
    }

    /**
     * Only stores the name. The list is not rebuilt, and save trims the name before use.
     */
    fun setPlanName(name: String) {
        planName = name
    }

    override fun onCleared() {
        Logger.debug(logTag, "onCleared: cancel polling and detail observe jobs")
        statusPollingJob?.cancel()
        detailObserveJob?.cancel()
        super.onCleared()
    }

    /**
     * Only the RetryRequired and Error states react; any other state is ignored.
     */
    fun retryPage() {
        when (mutableUiState.value) {
            is MultiRoleUiState.RetryRequired -> retryEnableMultiRole()
            is MultiRoleUiState.Error -> reloadConfigPage()
            else -> Logger.debug(logTag, "page retry ignored: state=${mutableUiState.value}")
        }
    }

    /**
     * Re-enables parsing and routes the returned status. Missing language or position, a missing
     * repository, or a failed request each show a toast.
     */
    fun retryEnableMultiRole() {
        val args = currentConfigArgs
        if (args == null) {
            Logger.warn(logTag, "retry ignored: currentConfigArgs is null")
            return
        }

        if (args.language.isBlank() || args.position.isBlank()) {
            Logger.warn(
                logTag,
                "retry ignored: missing language/position, bookId=${args.bookId}",
            )
            showToast(getString(R.string.str_request_failed_please_try_again))
            return
        }

        val repo = repository
        if (repo == null) {
            showToast(getString(R.string.str_request_failed_please_try_again))
            return
        }

        Logger.debug(
            logTag,
            "retry enable multi-role: bookId=${args.bookId}, lang=${args.language}, position=${args.position}",
        )
        showLoading()
        viewModelScope.launch {
            val result = repo.enableMultiRole(args.bookId, args.language, args.position)
            hideLoading()
            if (result is Result.Success) {
                routeByStatus(
                    args = args,
                    status = result.data.status,
                    progressPercent = result.data.progressPercent,
                    estimatedRemainingSeconds = result.data.estimatedRemainingSeconds,
                )
            } else {
                showToast(getString(R.string.str_request_failed_please_try_again))
            }
        }
    }

    /**
     * Checks run in order: a non-blank trimmed name, a change when in CREATE mode, a planId when
     * in EDIT mode, at least one binding, and a repository.
     */
    fun save() {
        val args = currentConfigArgs
        if (args == null) {
            Logger.warn(logTag, "save ignored: currentConfigArgs is null")
            return
        }

        val targetPlanName = planName.trim()
        if (targetPlanName.isBlank()) {
            showToast(getString(R.string.str_multi_role_name_hint_distinguish))
            return
        }

        val hasSelectionChanges = hasSelectionChanges()
        // EDIT mode may save with unchanged voices, for example to rename the plan.
        if (args.mode == MultiRolePanelEvent.ConfigMode.CREATE && !hasSelectionChanges) {
            showToast(getString(R.string.str_multi_role_adjust_at_least_one_voice))
            return
        }

        if (args.mode == MultiRolePanelEvent.ConfigMode.EDIT && args.planId.isNullOrBlank()) {
            Logger.warn(logTag, "save ignored: empty planId in edit mode")
            showToast(getString(R.string.str_multi_role_save_failed))
            return
        }

        val bindings = buildBindings()
        if (bindings.isEmpty()) {
            Logger.warn(logTag, "save ignored: no bindings available, bookId=${args.bookId}")
            showToast(getString(R.string.str_multi_role_save_failed))
            return
        }

        val repo = repository
        if (repo == null) {
            showToast(getString(R.string.str_multi_role_save_failed))
            return
        }
        // The saving flag is set for the duration of the request.
        saving = true
        showLoading(false)
        viewModelScope.launch {
            val result = repo.savePlan(args.bookId, args.mode, args.planId, targetPlanName, bindings)
            saving = false
            hideLoading()
            if (result is Result.Success) {
                // Only the applied name is updated here; appliedSelections keeps the copy from the
                // last applied detail.
                appliedPlanName = targetPlanName
                mutableEvents.setValue(
                    ConsumableHolder(SavePlanResult(result.data.planType, result.data.planId)),
                )
            } else {
                showToast(getString(R.string.str_multi_role_save_failed))
            }
        }
    }

    /**
     * Only the main group can be expanded; any other id is logged and ignored.
     */
    fun toggleRoleGroup(groupId: String) {
        if (groupId != MULTI_ROLE_GROUP_MAIN) {
            Logger.error(logTag, "toggle role group failed: unsupported groupId=$groupId")
            return
        }

        mainGroupExpanded = !mainGroupExpanded
        Logger.debug(logTag, "toggle role group: groupId=$groupId, expanded=$mainGroupExpanded")
        refreshConfigItems(roleGroups)
    }

    /**
     * Records the picked voice, typed as CLONE or PUBLIC from its item class, and re-renders. A
     * blank playback id is stored as null.
     */
    fun selectVoice(roleId: String, voiceItem: VoiceItem.BaseVoiceItem) {
        Logger.debug(
            logTag,
            "voice selected: roleId=$roleId, businessVoiceId=${voiceItem.businessVoiceId}, playbackVoiceId=${voiceItem.playbackVoiceId}",
        )
        roleSelections[roleId] = MultiRoleConfigEntry(
            type = toVoiceType(voiceItem),
            businessVoiceId = voiceItem.businessVoiceId,
            playbackVoiceId = voiceItem.playbackVoiceId.takeIf { it.isNotBlank() },
            voiceName = voiceItem.voiceName,
            voiceAvatarUrl = voiceItem.remoteAvatarUrl,
            voiceItem = voiceItem,
        )
        refreshConfigItems(roleGroups)
    }

    /**
     * Identifies the saved plan to whoever consumes the event.
     */
    data class SavePlanResult(
        val planType: MultiRolePlanType,
        val planId: String,
    )

    /**
     * Group ids shared by the rendered groups and toggleRoleGroup.
     */
    private companion object {
        const val MULTI_ROLE_GROUP_MAIN = "main_roles"
        const val MULTI_ROLE_GROUP_OTHER = "other_roles"
    }

    /** An observed plan detail: applied once the cache holds one. */
    private fun applyPlanDetail(
        result: Result<MultiRoleVoicePlanDetail?>,
        source: MultiRolePlanSource,
        mode: MultiRolePanelEvent.ConfigMode,
    ) {
        // A non-success result or null data is ignored without changing the page.
        val detail = (result as? Result.Success)?.data ?: return
        applyPlanDetail(detail, source, mode)
    }

    /** The detail of the plan just selected; without one the page can't show the roles. */
    private fun applyPlanDetail(
        result: MultiRoleSelectionUpdateResult,
        source: MultiRolePlanSource,
        mode: MultiRolePanelEvent.ConfigMode,
    ) {
        // handleLoadFailed returns Unit, so this elvis both reports the failure and leaves the
        // method.
        val detail = result.detail ?: return handleLoadFailed(showToast = true, finishPage = true)
        applyPlanDetail(detail, source, mode)
    }

    // The config page's names for the calls above.
    fun initSession(session: MultiRolePlanEditSessionState) = startConfigPage(
        MultiRoleDialogueConfigArgs(
            bookId = session.bookId,
            language = session.language,
            position = session.position,
            planType = session.planType,
            planId = session.currentPlanId,
            planName = session.currentPlanName,
            mode = session.mode,
        ),
    )

    fun updateName(name: String) = setPlanName(name)

    fun selectGroup(groupId: String) = toggleRoleGroup(groupId)

    fun retry() = retryPage()
}

