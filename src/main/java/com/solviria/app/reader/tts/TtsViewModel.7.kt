package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.preference.PreferencesEditor
import com.solviria.app.reader.preference.UserPreferencesViewModel
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.chunk.ChunkTtsRuntimeConfig
import com.solviria.app.reader.tts.chunk.feed.ChunkFeedMode
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.utils.extensions.getPositionCfi
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import logging.Logger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.locate
import org.readium.r2.shared.publication.services.locateProgression
import org.readium.r2.shared.util.Language
import uistate.TtsUiState
import java.util.Locale

class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookId: String,
    private val ttsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val remoteTtsNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val preferencesManager: PreferencesEditor<AndroidTtsPreferences>,
    private val isLoading: StateFlow<Boolean>,
    private val currentLocator: StateFlow<Locator>,
    private val bookId2: String,
    private val bookFilePath: String,
    private val multiRoleSupported: Boolean,
    private val isMultiRoleEnabled: Boolean,
    private val locale: StateFlow<Locale?>,
) : TtsNavigator.Listener, VoiceSelectionListener {

    sealed class Event {
        class OnError(val error: TtsPlaybackError) : Event()

        class OnLanguageMissing(val language: Language) : Event()
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    private var isPlaybackStarted = false
    private var textToSpeech: TextToSpeech? = null
    private var playbackJob: Job? = null

    /**
     * The timer stops playback only after it has actually started.
     */
    private val timerManager = TimerManager(timerFinished = {
        if (isPlaybackStarted) {
            stop()
        }
    })

    private val uiState = MutableStateFlow(TtsUiState())
    private val voiceListUiState = MutableStateFlow(TtsUiState())

    private var voiceItems = MutableStateFlow<List<VoiceItem>>(emptyList())
    private var allVoices = MutableStateFlow<List<VoiceItem>>(emptyList())

    private val mutableSelectedVoice = MutableStateFlow<VoiceItem>(
        VoiceItem.LangPlaceholderVoiceItem(),
    )
    // 对外只读入口：避免外部拿到 MutableStateFlow 后越权写入。
    val selectedVoice: StateFlow<VoiceItem> = mutableSelectedVoice.asStateFlow()

    private val multiRolePlan: StateFlow<MultiRoleVoicePlanSummary?> = multiRolePlanSupport.localTtsPlan
    private val chunkReady: StateFlow<Boolean> = MutableStateFlow(false)
    private val loadingState = MutableStateFlow(false)
    private val previewSpeed = MutableStateFlow(0f)
    private val pendingPlanId = MutableStateFlow<String?>(null)
    private val isPlaying = MutableStateFlow(false)
    private val animationSpeedFactor = MutableStateFlow(0f)

    private val previewController by lazy {
        UrlPreviewPlaybackController(BaseApp.instance())
    }

    private val playbackModeResolver = TtsPlaybackModeResolver()

    /**
     * BUFFERED lets events queue without suspending the sender; receiveAsFlow hands each event to
     * just one collector.
     */
    private val mutableEvents = Channel<Event>(Channel.BUFFERED)
    val events: Flow<Event> = mutableEvents.receiveAsFlow()

    private val mutableLocatorEvents = Channel<Locator>(Channel.BUFFERED)
    val locatorEvents: Flow<Locator> = mutableLocatorEvents.receiveAsFlow()

    private val preferencesViewModel: UserPreferencesViewModel<AndroidTtsSettings, AndroidTtsPreferences> by lazy {
        UserPreferencesViewModel(scope, preferencesManager)
    }

    private val uploadPreparationUseCase by lazy {
        UploadPreparationUseCase(BaseApp.instance())
    }

    private val lastPlayedLocator: StateFlow<Locator?> = MutableStateFlow(null)
    private val savedLastTtsProgressLocator = MutableStateFlow<Locator?>(null)

    /**
     * Lazy, so the controller is built on first use; each lambda reads the current value at call
     * time rather than capturing it once. The resume callback keeps only the locator and yields
     * null when calibration finds no mapping.
     */
    private val chunkPlaybackController by lazy {
        ChunkTtsController(
            BaseApp.instance(),
            publication,
            bookId,
            mediaService,
            bookId2,
            { selectedVoice.value },
            { resolveChunkFeedMode() },
            { multiRolePlan.value?.resolveSsmlFallbackModelNumber() },
            ChunkTtsRuntimeConfig { chunkReady.value },
            { currentPlaybackSpeed() },
            { locator -> highlightLocatorListener(locator) },
            { locator -> calibrateResumeLocator(locator, "conversionInterrupt")?.first },
            { state -> chunkPlaybackStateListener(state) },
            { percent -> actualPlaybackPercentListener(percent) },
            { locator -> actualLocatorListener(locator) },
        )
    }

    /**
     * Maps a saved locator onto the publication. Native chapter locators are trusted as they are;
     * otherwise the locator is located in the publication, falling back to its total progression.
     */
    private suspend fun calibrateResumeLocator(locator: Locator, source: String): Pair<Locator, String>? {
        val normalizedLocator = normalizeResumeLocator(locator)
        val nativeChapterIndex =
            (normalizedLocator.locations.otherLocations["nativeChapterIndex"] as? Number)?.toInt()
        val nativeChapterStartPos =
            (normalizedLocator.locations.otherLocations["nativeChapterStartPos"] as? Number)?.toInt()
        // Native chapter positions skip publication lookup only when multi-role is on and both the
        // chapter index and the start position are present and non-negative; a value of -1 or a
        // non-numeric entry falls through to locate().
        if (isMultiRoleEnabled && nativeChapterIndex != null && nativeChapterIndex >= 0 &&
            nativeChapterStartPos != null && nativeChapterStartPos >= 0
        ) {
            return normalizedLocator to source
        }

        val located = publication.locate(normalizedLocator)
        if (located != null) {
            return located to source
        }

        val calibrated = normalizedLocator.locations.totalProgression?.let { totalProgression ->
            publication.locateProgression(totalProgression)
        }
        if (calibrated != null) {
            Logger.w(
                "TtsViewModel",
                "PLAY_RESOLVE source=" + source + " invalid_locator_href=" + locator.href +
                    " fallback=totalProgression calibrated=" + calibrated.toJSON(),
            )
            // Only the saved-progress source writes back, so the stored resume point is replaced
            // by the calibrated locator and a later resume does not map the invalid href again.
            if (source == "savedLastTtsProgressLocator") {
                savedLastTtsProgressLocator.value = calibrated
            }
            // The ".totalProgression" suffix on the source tells callers the position was
            // approximated from progression rather than found directly.
            return calibrated to "$source.totalProgression"
        }

        Logger.w(
            "TtsViewModel",
            "PLAY_RESOLVE source=" + source + " invalid_locator_href=" + locator.href + " fallback=no_valid_mapping",
        )
        // Clearing the saved locator when nothing maps stops every later resume from retrying the
        // same unusable position.
        if (source == "savedLastTtsProgressLocator") {
            savedLastTtsProgressLocator.value = null
        }
        return null
    }

    private fun isEmotionEnhancementEnabled(uiState: EmotionEnhancementState): Boolean {
        // Enhancement counts as enabled only in the Ready state with its flag set.
        return uiState is EmotionEnhancementState.Ready && uiState.isEnabled
    }

    private fun resolveChunkFeedMode(): ChunkFeedMode {
        // Preview feeds SSML; normal playback feeds plain text.
        return if (isPreviewActive()) ChunkFeedMode.SSML else ChunkFeedMode.PLAIN
    }

    /**
     * Picks the reading position for multi-role playback: the current locator if it maps to a
     * position, else the last played or last saved one.
     */
    private suspend fun resolveMultiRoleEnableContext(): MultiRoleEnableContext? {
        var locator: Locator? = currentLocator.value
        val currentPosition = publication.getPositionCfi(locator)
        // A blank or missing CFI makes the current locator unusable, so the last played, then the
        // last saved, locator is tried instead.
        if (currentPosition.isNullOrBlank()) {
            locator = null
        }
        if (locator == null) {
            locator = lastPlayedLocator.value ?: savedLastTtsProgressLocator.value
        }
        val position = publication.getPositionCfi(locator)
        if (!position.isNullOrBlank()) {
            // Uses the preferred locale's language, or the system locale's when none is set.
            val language = getPreferredLocale()?.language ?: getSystemLocale().language
            return MultiRoleEnableContext(language, position)
        }
        return null
    }

    private fun findPlanSummary(planType: MultiRolePlanType, planId: String): MultiRoleVoicePlanSummary? {
        val value = multiRolePanelState.value
        return when (planType) {
            // ROLES and NONE never have a summary; SMART matches only when its single plan has
            // this id, and CUSTOM takes the first plan with the id.
            MultiRolePlanType.ROLES, MultiRolePlanType.NONE -> null
            MultiRolePlanType.SMART -> value.smartPlan?.takeIf { it.planId == planId }
            MultiRolePlanType.CUSTOM -> value.customPlans.firstOrNull { it.planId == planId }
        }
    }

    private fun resolvePlaybackMode(): TtsPlaybackMode {
        // Preview always plays through remote chunks, whatever voice is selected.
        if (isPreviewActive()) {
            return TtsPlaybackMode.REMOTE_CHUNK
        }
        // Anything other than a local voice, including the initial placeholder, counts as remote.
        val isRemoteVoice = selectedVoice.value !is VoiceItem.LocalVoiceItem
        return playbackModeResolver.resolve(
            false,
            isRemoteVoice,
            Reader.isRemoteChunkEnabled(),
            Reader.isRemoteStreamEnabled(),
        )
    }

    private fun hasActiveEnhancements(): Boolean {
        // Any non-default value counts as active: a loading flag, a pending plan, playback, or a
        // positive speed or factor.
        return loadingState.value || previewSpeed.value > 0f || pendingPlanId.value != null ||
            isPlaying.value || animationSpeedFactor.value > 0f
    }

    private fun resolveDefaultLocale(supportedLocales: List<Locale>): Locale {
        val preferredLocale = getPreferredLocale()
        val systemLocale = getSystemLocale()
        // Falls back from the preferred locale to the system locale, and to English when neither
        // language has voices.
        return if (isLanguageSupported(preferredLocale, supportedLocales)) {
            normalizeLocale(preferredLocale)
        } else if (isLanguageSupported(systemLocale, supportedLocales)) {
            normalizeLocale(systemLocale)
        } else {
            Locale.ENGLISH
        }
    }

    /**
     * Builds the local voice list grouped by language, with a label item before each language's voices.
     */
    private fun initAndroidTtsVoiceList() {
        // A null engine gives an empty set, so the list ends up empty and both state flags become
        // false.
        val voices = textToSpeech?.voices ?: emptySet()
        Logger.d("TtsViewModel", "engine:" + textToSpeech?.engines + " voices:" + voices)

        // Duplicate names are only logged; every voice is still added to the list.
        val duplicatedNames = voices.groupBy { it.name }.filter { it.value.size > 1 }
        if (duplicatedNames.isNotEmpty()) {
            val duplicatedLocales = duplicatedNames.mapValues { entry ->
                entry.value.map { it.locale.toLanguageTag() }
            }
            Logger.w("TtsViewModel", "initAndroidTtsVoiceList duplicated system voice names: $duplicatedLocales")
        }

        val list = ArrayList<VoiceItem>()
        val voicesByLanguage = voices.groupBy { it.locale.language }
        // An explicitly set locale wins; otherwise the default is chosen only among languages the
        // engine has voices for.
        val language = locale.value?.language
            ?: resolveDefaultLocale(voicesByLanguage.keys.map { Locale(it) }).language
        val languagePriorities = buildLanguagePriorities(language)

        // The current language sorts first, then by priority, then by display name; languages with
        // no priority get Int.MAX_VALUE and sort after every prioritized one. With "en" current,
        // "en" comes first even if its priority is higher than another language's.
        val sortedEntries = voicesByLanguage.entries.sortedWith(
            compareBy<Map.Entry<String, List<Voice>>>(
                { entry -> if (entry.key == language) 0 else 1 },
                { entry -> languagePriorities[entry.key] ?: Int.MAX_VALUE },
                { entry -> Locale(entry.key).displayLanguage },
            ),
        )
        for ((key, languageVoices) in sortedEntries) {
            // Each language block begins with its label item, followed by that language's voices.
            list.add(VoiceItem.LangLabelItem(Locale(key)))
            for (voice in languageVoices) {
                val displayName = AndroidTtsEngine.h(voice, voices)
                list.add(VoiceItem.LocalVoiceItem(voice, displayName))
            }
        }

        voiceListUiState.value = voiceListUiState.value.copy(list.isNotEmpty())
        uiState.value = uiState.value.copy(list.isNotEmpty(), true)
        voiceItems.value = list
    }
}
