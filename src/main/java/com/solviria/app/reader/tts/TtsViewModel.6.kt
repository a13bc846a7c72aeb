package com.solviria.app.reader.tts

import android.speech.tts.TextToSpeech
import avatar.AvatarState
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.data.multirole.model.resolveSsmlFallbackModelNumber
import com.solviria.app.reader.tts.preview.PlaybackListener
import com.solviria.app.reader.tts.preview.PreviewRequest
import com.solviria.app.reader.tts.preview.SsmlPreviewPlaybackController
import com.solviria.app.reader.utils.ReaderFormatUtils
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import logging.Logger
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language

class TtsViewModel(
    private val publication: Publication,
    private val mediaServiceFacade: MediaServiceFacade,
) : j_2.b_2, VoiceSelectionListener {

    companion object {
        private const val TAG = "TtsViewModel"
    }

    private var textToSpeech: TextToSpeech? = null

    // Whether playback should resume once the current preview has finished
    private var resumePlaybackAfterPreview = false

    private var hasUserSelectedLocale = false

    private val selectedLocaleFlow = MutableStateFlow<Locale?>(null)

    /**
     * This holds the system locale until applyInitialSelectedLocale or a user choice replaces it.
     */
    private var currentTtsLocale: MutableStateFlow<Locale> = MutableStateFlow(getSystemLocale())

    /** 全局播放状态 */
    private val _ttsPlayStateChange = MutableStateFlow<AvatarState>(AvatarState.Idle)

    private val selectedPlanSummary = MutableStateFlow<MultiRoleVoicePlanSummary?>(null)

    private val previewController: SsmlPreviewPlaybackController by lazy { SsmlPreviewPlaybackController() }

    private val savedLastTtsProgressLocator = MutableStateFlow<Locator?>(null)

    sealed class TtsEvent {

        // 支援語言回調
        class LanguageEvent(
            val language: Language,
        ) : TtsEvent()

        // 錯誤訊息回調
        class ErrorEvent(
            val error: TtsException,
        ) : TtsEvent()
    }

    // 多角色功能開啟上下文（語言 + 位置）
    data class MultiRoleEnableContext(
        val language: String,
        val position: String,
    )

    // Falls back to the publication's locale when no locale has been selected
    private fun selectedLocale(): Locale? =
        selectedLocaleFlow.value ?: ReaderFormatUtils.publicationLocale(publication)

    private suspend fun playMultiRolePlanPreview(plan: MultiRoleVoicePlanSummary?) {
        if (plan == null) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: selected plan is null")
            clearMultiRolePreview()
            return
        }
        val scripts = plan.previewScripts.filter { script ->
            val voiceEngine = script.voiceEngine
            // A script is kept only when it has a non-null, non-blank voiceEngine and non-blank
            // text. Playing nothing would still count as a valid preview.
            voiceEngine != null && !voiceEngine.isBlank() && !script.text.isBlank()
        }
        if (scripts.isEmpty()) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: no valid preview scripts")
            clearMultiRolePreview()
            return
        }
        /**
         * autoPlay is read before stopPreviews() runs and written back to
         * resumePlaybackAfterPreview after it, so the value captured here is the one kept for this
         * preview.
         */
        val autoPlay = resumePlaybackAfterPreview || isPlaying() || isPaused()
        Logger.i(
            TAG,
            "playMultiRolePlanPreview begin planId=" + plan.planId + ", autoPlay=" + autoPlay +
                ", scripts=" + scripts.size,
        )
        stopPreviews()
        resumePlaybackAfterPreview = autoPlay
        val completion = CompletableDeferred<Unit>()
        /**
         * The language comes from the selected locale, then the publication's locale, then the
         * system locale.
         */
        val language = selectedLocale()?.language ?: getSystemLocale().language
        /**
         * The plan's SSML fallback wins, then the first kept script's voiceEngine, which the
         * filter made non-blank. A blank non-null result from the plan still reaches the skip
         * below.
         */
        val modelNumber = plan.resolveSsmlFallbackModelNumber() ?: scripts.firstOrNull()?.voiceEngine ?: ""
        if (modelNumber.isBlank()) {
            Logger.w(TAG, "playMultiRolePlanPreview skipped: modelNumber is blank")
            clearMultiRolePreview()
            return
        }
        _ttsPlayStateChange.value = AvatarState.Loading
        setMultiRolePreviewLoading(plan.planId)
        previewController.setListener(buildMultiRolePreviewListener(autoPlay, completion, plan.planId))
        /**
         * When start() returns true, the listener's onPlaybackCompleted finishes the flow later,
         * so nothing more happens here.
         */
        if (previewController.start(PreviewRequest.MultiRole(scripts, language, modelNumber))) {
            return
        }
        Logger.w(TAG, "playMultiRolePlanPreview preview not started, fallback to completion flow")
        clearMultiRolePreview()
        /**
         * The finally block clears the resume flag and releases anyone awaiting completion, even
         * if restartSession throws.
         */
        try {
            val resumed = restartSession(autoPlay)
            Logger.d(TAG, "multi-role restart session completed without preview resumed=$resumed")
        } finally {
            resumePlaybackAfterPreview = false
            // The guard avoids completing the deferred a second time.
            if (!completion.isCompleted) {
                completion.complete(Unit)
            }
        }
        /**
         * The session was already restarted above, so only the state update is passed here, with
         * no restart lambda.
         */
        invokePreviewPlaybackCompleted(autoPlay, completion) {
            // The state becomes Ready when a text-aware navigator exists, and Idle otherwise.
            _ttsPlayStateChange.value = if (getCurrentNavigator() != null) AvatarState.Ready else AvatarState.Idle
        }
    }

    private fun applyInitialSelectedLocale(supportedLocales: List<Locale>) {
        // The supported list overrides the locale only until the user picks one. An empty list
        // leaves the current locale unchanged.
        if (!hasUserSelectedLocale && supportedLocales.isNotEmpty()) {
            val locale = resolveSupportedLocale(supportedLocales)
            currentTtsLocale.value = locale
            try {
                textToSpeech?.setLanguage(locale)
            } catch (e: Exception) {
                Logger.e(TAG, "applyInitialSelectedLocale:setLanguage error!", e)
            }
        }
    }

    private fun refreshPlanSummary(planType: MultiRolePlanType, planId: String) {
        selectedPlanSummary.value = findPlanSummary(planType, planId)
    }

    private fun getSystemLocale() = ReaderFormatUtils.systemLocale()

    private fun getTextAwareNavigator(session: MediaService.Session): TextAwareMediaNavigator<*, *, *>? =
        session.navigator as? TextAwareMediaNavigator<*, *, *>

    private fun buildMultiRolePreviewListener(
        autoPlay: Boolean,
        completion: CompletableDeferred<Unit>,
        planId: String,
    ) = object : PlaybackListener {
        override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
            if (planIdFlow.value != planId) {
                planIdFlow.value = planId
            }
            previewPlayingState.value = isPlaying
            previewProgressState.value = progress
        }

        override fun onPlaybackCompleted() {
            Logger.d(TAG, "multi-role preview completed planId=$planId")
            resetMultiRolePreviewState()
            // The restart is passed as a lambda so invokePreviewPlaybackCompleted decides when it
            // runs.
            invokePreviewPlaybackCompleted(autoPlay, completion, { restartSession(autoPlay) }) {
                _ttsPlayStateChange.value =
                    if (getCurrentNavigator() != null) AvatarState.Ready else AvatarState.Idle
            }
        }

        override fun onPlaybackError(message: String) {
            Logger.w(TAG, "multi-role preview error: $message")
            // An error is handled as a completion, so the preview state is reset and the session
            // is restarted just as after a normal finish.
            onPlaybackCompleted()
        }
    }

    private fun getCurrentNavigator(): TextAwareMediaNavigator<*, *, *>? {
        mediaServiceFacade.session.value?.let { session ->
            return getTextAwareNavigator(session)
        }
        return null
    }

    // 單語音模式的 listener，單句播放
    private fun createSingleVoicePreviewListener(
        autoResumeAfterPause: Boolean,
        completion: CompletableDeferred<Unit>,
    ) = object : PlaybackListener {
        override fun onPlaybackStateChanged(isPlaying: Boolean, progress: Float) {
            _playingSelectedVoice.value = isPlaying
            _speed.value = progress
        }

        override fun onPlaybackCompleted() =
            invokePreviewPlaybackCompleted(autoResumeAfterPause, completion) {
                _ttsPlayStateChange.value =
                    if (getCurrentNavigator() != null) AvatarState.Ready else AvatarState.Idle
                Logger.d(TAG, "_ttsPlayStateChange when selected voice:" + _ttsPlayStateChange.value)
            }

        override fun onPlaybackError(message: String) {
            Logger.w(TAG, "single voice preview error: $message")
            onPlaybackCompleted()
        }
    }

    // Prefers the utterance currently spoken by the navigator, then the saved progress locator
    private suspend fun resolveCurrentTtsUtteranceProgressOrNull(): Pair<Locator, String>? {
        val currentUtterance = getCurrentNavigator()?.location?.value?.utteranceLocator
        val saved = savedLastTtsProgressLocator.value
        // If calibrating the live utterance returns null, the saved locator is tried next. The
        // second item of the pair names the source that was used.
        val resolved = currentUtterance?.let { calibrateResumeLocator(it, "currentUtterance") }
            ?: saved?.let { calibrateResumeLocator(it, "savedLastTtsProgressLocator") }
        Logger.d(
            TAG,
            "PLAY_RESOLVE current_tts_utterance source=" + resolved?.second + ", currentUtterance=" +
                currentUtterance?.toJSON() + ", saved=" + saved?.toJSON() + ", resolved=" +
                resolved?.first?.toJSON(),
        )
        return resolved
    }
}
