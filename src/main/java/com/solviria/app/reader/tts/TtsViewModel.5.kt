package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.manager.conversion.preparation.UploadPreparationUseCase
import com.solviria.app.reader.tts.chunk.ChunkTtsController
import com.solviria.app.reader.tts.preview.UrlPreviewPlaybackController
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.LocaleUtils
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import pdfocr.PdfOcrLanguageService
import ttsui.TtsUiState
import voicepanel.VoicePanelUiState
import java.util.Locale

class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication,
    private val bookFilePath: String,
    private val navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>,
    private val mediaService: MediaServiceFacade,
    private val bookId: String?,
    private val bookTitle: String,
    private val multiRoleSupported: Boolean,
    private val locatorSource: LocatorSource,
) : TtsNavigator.Listener, VoiceSelectionListener {
    val isLoading: StateFlow<Boolean>

    /**
     * Starts from the device default locale. The type allows null.
     */
    private var localeState: MutableStateFlow<Locale?> = MutableStateFlow<Locale?>(Locale.getDefault())
    val locale: StateFlow<Locale?> = localeState

    private val timerManager: TimerManager

    private val uiState: MutableStateFlow<TtsUiState>

    private var allVoices: MutableStateFlow<List<VoiceItem>> = MutableStateFlow(emptyList())

    private val selectedVoice: StateFlow<VoiceItem?>

    private val multiRolePlanState: MutableStateFlow<MultiRoleVoicePlanSummary> =
        MutableStateFlow(MultiRoleVoicePlanSummary())
    val multiRolePlan: StateFlow<MultiRoleVoicePlanSummary> = multiRolePlanState

    private val multiRolePanelState: MutableStateFlow<MultiRolePanelState>
    val voicePanelState: StateFlow<VoicePanelUiState>

    private val playingState: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = playingState

    private val playbackSpeedFlow: MutableStateFlow<Float> = MutableStateFlow(1f)
    val speechRate: StateFlow<Float> = playbackSpeedFlow
    private val downloadStates: Map<String, StateFlow<Boolean>> = mapOf()

    private val pendingPlanId: MutableStateFlow<String?> = MutableStateFlow(null)

    val avatarAnimationSpeedFlow: MutableStateFlow<Float> = MutableStateFlow(1f)

    private var playbackJob: Job? = null

    private var textToSpeech: TextToSpeech? = null

    /**
     * Null when the conversion module or its uploadRepository is absent. SYNCHRONIZED builds it at
     * most once across threads.
     */
    private val uploadPreparationUseCaseLazy: Lazy<UploadPreparationUseCase?> =
        lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            Reader.conversionModule()?.uploadRepository?.let { UploadPreparationUseCase(it) }
        }

    private val previewControllerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UrlPreviewPlaybackController(BaseApp.instance(), scope)
    }

    private val lazyMultiRoleUseCase = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MultiRoleVoicePanelUseCase()
    }
    private val multiRolePanelUseCase: MultiRoleVoicePanelUseCase
        get() = lazyMultiRoleUseCase.value

    private val chunkControllerLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Passed as lambdas rather than values, so each one is evaluated whenever the controller
        // invokes it. Session presence, for example, reflects the time of that call.
        ChunkTtsController(
            scope,
            { createPreferencesViewModel() },
            { uploadPreparationUseCase },
            { multiRoleSupported },
            { mediaService.session.value != null },
        )
    }
    private val chunkController: ChunkTtsController
        get() = chunkControllerLazy.value

    private var previewObserversStarted = false
    private var autoPlayEnabled: Boolean = true
    private var localeApplied: Boolean = false
    private var multiRolePreviewActive: Boolean = false
    private var restartPending: Boolean = false

    private fun syncMultiRoleSelectionAsync(
        currentBookId: String,
        planType: MultiRolePlanType,
        planId: String,
        failureLog: String,
    ) {
        // Fire-and-forget: a failed sync is only logged. It is not retried and not reported to the
        // UI.
        scope.launch {
            val result = multiRolePanelUseCase.syncSelection(currentBookId, planType, planId)
            if (result !is Result.Success) {
                Logger.w("TtsViewModel", "$failureLog bookId=$currentBookId, result=$result")
            }
        }
    }

    /**
     * Type arguments are erased, so this safe cast only checks for TtsNavigator. Any other
     * navigator type yields null.
     */
    private val MediaService.Session.androidTtsNavigator: TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>?
        get() = navigator as? TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>

    /**
     * Only FromLocator requests carry a locator. Every other request yields null.
     */
    private fun StartRequest.locatorOrNull(): Locator? = (this as? StartRequest.FromLocator)?.locator

    private fun currentNavigator(): TtsNavigator<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>? =
        mediaService.session.value?.androidTtsNavigator

    private fun normalizeLocale(locale: Locale): Locale = LocaleUtils.normalize(locale)

    private fun groupRemoteVoices(remoteVoices: List<RemoteVoice>) {
        val supportedLocales = remoteVoices.map { it.locale }
        // Runs before locale.value is read below, so the ordering uses any locale this call
        // applies.
        applyInitialLocale(supportedLocales)
        val result = mutableListOf<VoiceItem>()
        val locToVoices = remoteVoices.groupBy { it.onlyLang }
        // A null locale falls back to English for ordering.
        val deviceLang = locale.value?.language ?: Locale.ENGLISH.language
        val languagePriorities = buildLanguagePriorities(deviceLang)
        // Current language first, then the fixed language priority, then alphabetical.
        val orderedEntries = locToVoices.entries.sortedWith(
            compareBy(
                { if (it.key.equals(deviceLang, ignoreCase = true)) 0 else 1 },
                { languagePriorities[it.key] ?: Int.MAX_VALUE },
                { it.key }
            ),
        )
        // For example, with device language "fr" and voice keys am, de, en, fr and sw, the order
        // is fr, en, de, am, sw. Unranked languages get Int.MAX_VALUE and fall back to
        // alphabetical order.
        for ((locKey, voices) in orderedEntries) {
            // Each language group is preceded by a label item built from the language-only key.
            result.add(VoiceItem.LangLabelItem(Locale(locKey)))
            result.addAll(voices.map { VoiceItem.RemoteVoiceItem(it) })
        }
        allVoices.value = result
        Logger.d("TtsViewModel", "all remote voice list:$result")
    }

    private fun currentTtsState(): LocalTtsPreferencesEditor? =
        userPreferencesViewModel.editor.value as? LocalTtsPreferencesEditor

    private fun observePdfOcrLanguage() {
        // Publications without this service skip OCR language observation.
        val service = publication.findService(PdfOcrLanguageService::class) ?: return
        scope.launch {
            // Every emission re-applies the initial locale with the new language list.
            service.languages.collect { locales -> applyInitialLocale(locales) }
        }
    }

    private fun onPlaybackError(error: TtsNavigator.Error) {
        // A cause that matches none of the branches below is cast to AndroidTtsEngine.Error, so a
        // cause of any other type throws ClassCastException here. LanguageMissingData becomes a
        // LanguageEvent carrying the missing language, not an ErrorEvent.
        val e = when (error) {
            is TtsNavigator.Error.ContentError -> TtsEvent.ErrorEvent(
                TtsException.NavigatorError(
                    error
                )
            )

            is TtsNavigator.Error.EngineError<*> -> {
                val event = when (val cause = error.cause) {
                    is AndroidTtsEngine.Error.LanguageMissingData -> TtsEvent.LanguageEvent(
                        cause.language
                    )

                    is AndroidTtsEngine.Error.d_2 -> TtsEvent.ErrorEvent(
                        TtsException.EngineException.EngineSessionError(
                            cause
                        )
                    )

                    is RemoteTtsError.ClientError -> TtsEvent.ErrorEvent(
                        TtsException.RemoteTtsException.RemoteTtsRequestError(
                            cause
                        )
                    )

                    is RemoteTtsError.ServerError -> TtsEvent.ErrorEvent(
                        TtsException.RemoteTtsException.RemoteTtsServerError(
                            cause
                        )
                    )

                    else -> TtsEvent.ErrorEvent(
                        TtsException.EngineException.EngineError(
                            cause as AndroidTtsEngine.Error
                        )
                    )
                }
                Logger.e("TtsViewModel", "Error type: $error")
                event
            }
        }

        // deliver event to UI
        scope.launch {
            // send suspends, and this callback is not a suspend function, so delivery happens in a
            // coroutine on scope.
            eventChannel.send(e)
        }
    }

    private fun onPreviewPlaybackCompleted(
        autoPlay: Boolean,
        restartCompleted: CompletableDeferred<Unit>,
        restartBeforeResume: (suspend () -> Boolean)? = null,
        onStopped: () -> Unit,
    ) {
        scope.launch {
            // When restartBeforeResume returns false, playback is not resumed and the coroutine
            // returns before restartCompleted is completed.
            if (restartBeforeResume != null && !restartBeforeResume()) {
                onStopped()
                return@launch
            }
            if (autoPlay) {
                // With no session or a non-Android navigator, nothing plays, but restartCompleted
                // is still completed.
                currentNavigator()?.play()
            } else {
                onStopped()
            }
            restartCompleted.complete(Unit)
        }
    }

    private fun buildLanguagePriorities(firstLanguage: String): Map<String, Int> {
        val fixedLangOrder = mapOf(
            "en" to 1,
            "zh" to 2,
            "hi" to 3,
            "es" to 4,
            "ar" to 5,
            "fr" to 6,
            "pt" to 7,
            "ru" to 8,
            "ja" to 9,
            "de" to 10,
            "ko" to 11,
            "it" to 12,
        )
        // Drops the device language. It already sorts first through the first comparator key, so
        // the result is the same either way.
        return fixedLangOrder.filter { it.key != firstLanguage }
    }

    private fun onRetryMultiRoleClick() {
        // A null bookId makes this a no-op.
        val id = bookId ?: return
        val panelUseCase = multiRolePanelUseCase
        // A true result means a plan refresh was retried, so the full enable flow is skipped.
        if (panelUseCase.retryRefreshPlans(id)) {
            Logger.i("TtsViewModel", "onRetryMultiRoleClick: retry refresh plans, bookId=$id")
            return
        }
        onEnableMultiRoleClick(isRetry = true)
    }

    sealed class TtsEvent {
        class ErrorEvent(val error: TtsException) : TtsEvent()
        class LanguageEvent(val language: Language) : TtsEvent()
    }

    data class MultiRoleEnableContext(val language: String, val position: String)

}
