/*
 * Adapts a remote speech-synthesis SDK, driven through the static SpeechSynthesizer, to Readium's
 * TtsEngine so the reader can play networked voices. Readium pushes text in through
 * queueUtterance, which picks a voice and speed, copies the base VoiceBean and hands the text to
 * the SDK. The SDK reports back through the PlayerCallback methods, which are forwarded to the
 * Readium listener under the most recent request id. Completed audio durations are summed so the
 * listener is asked to prepare more text while the buffer is short. Failed server requests are
 * retried on a main-thread coroutine scope with growing delays, and close tears down both that
 * scope and the SDK.
 */
package com.solviria.app.reader.tts.remotetts

import android.content.Context
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.tts.ReadifyTtsSdkConfigurator as TtsSdkConfigurator
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.tts.TtsEngine
import org.readium.navigator.media.tts.VolumeControl
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.util.Language
import playback.PlayerCallback
import preparation.PrepareCallback
import speech.SpeechSynthesizer
import synthesis.AudioInfo
import synthesis.ServerErrorResult

/**
 * Created through the companion invoke, which configures the SDK and loads the remote voice list
 * before this constructor runs.
 */
class RemoteTtsEngine(
    private val voices: Set<AndroidTtsEngine.Voice>,
    private val initialPreferences: AndroidTtsPreferences,
    private val settingsResolver: SettingsResolver,
    private val userId: String?,
    private val deviceId: String?,
    private val hostProvider: () -> String,
    private val portProvider: () -> Int,
    private val speakerEngine: SpeakerEngine,
) : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, RemoteTtsError, AndroidTtsEngine.Voice>,
    PlayerCallback,
    VolumeControl {
    /**
     * Turns raw preferences into the settings published by the settings flow; it is called once at
     * init and again on every submitPreferences.
     */
    interface SettingsResolver {
        fun resolve(preferences: AndroidTtsPreferences): AndroidTtsSettings
    }

    /**
     * <utterance_id, duration size>
     * */
    private val cachedDurations = mutableMapOf<String, Long>()
    /**
     * Running total of the durations in cachedDurations. It also includes any completed audio that
     * arrived without an utterance id, which never enters the map and so is cleared only by a
     * reset.
     */
    private var cachedDuration = 0L

    /**
     * Set by setListener. Every SDK callback forwards through it, and does nothing while it is
     * null.
     */
    private var listener: TtsEngine.UtteranceListener<RemoteTtsError>? = null
    /**
     * Holds the id of the latest queued request, so every callback reports to that id even for
     * audio queued earlier. While it is null, callbacks reach no listener.
     */
    private var requestId: TtsEngine.RequestId? = null

    /**
     * Base voice built once; applyPitchAndSpeed writes pitch into it, and init and queueUtterance
     * build fresh beans from its fields.
     */
    private val originalVoiceBean: VoiceBean =
        TtsSdkConfigurator.buildDefaultVoiceBean()

    /**
     * Runs before the later init block, so the SDK is already initialized when applyVoice may
     * release and restart it there.
     */
    init {
        SpeechSynthesizer.setCallback(this)
        val newVoiceBean = VoiceBean().apply {
            pitch = originalVoiceBean.pitch
            speaker = originalVoiceBean.speaker
            // ttsConfig is carried over only when the reader flag is on; otherwise the new bean
            // keeps its own default.
            if (Reader.isUseNewTtsConfigs) {
                ttsConfig = originalVoiceBean.ttsConfig
            }
        }
        SpeechSynthesizer.initialize(BaseApp.app, newVoiceBean)
    }

    // Notifies the listener while the buffered audio is at or below the limit
    private fun checkNeedPrepare(logBy: String) {
        // The same threshold appears in removeCachedUtterance and queueUtterance, so changing one
        // without the others shifts when prepare requests fire.
        val limit = 300000L
        val needPrepare = cachedDuration <= limit
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: checkNeedPrepare | source=$logBy | needPrepare=$needPrepare | cachedDuration=$cachedDuration | limit=$limit | requestId=$requestId"
        )
        val realRId = requestId
        if (needPrepare && realRId != null) {
            listener?.onNeedPrepare(realRId)
        }
    }

    /**
     * Called when an utterance finishes speaking; subtracts its duration from the total. Example:
     * total 310000, removed 20000, new total 290000. The old total was at least 300000, so
     * checkNeedPrepare runs and asks for more text because 290000 is at or below the limit.
     */
    private fun removeCachedUtterance(utteranceId: String?) {
        val size = cachedDurations.remove(utteranceId)
        if (size != null) {
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG: remove utterance id from cachedMap:$utteranceId, size: ${cachedDurations.size}")
            val oldDuration = cachedDuration
            // The check only runs when the buffer was full before this removal; while it is
            // already short, onAudioReceiveInfo drives the prepare requests instead.
            val oldHasData = oldDuration >= 300000L
            cachedDuration = oldDuration - size
            if (oldHasData) {
                checkNeedPrepare("remove")
            }
        } else {
            Logger.info("RemoteTtsEngine", "TTS_DEBUG: speak utteranceId not in cacheMap")
        }
    }

    /**
     * Clears both the total and the per-utterance map together so they stay consistent.
     */
    private fun resetCachedDuration(byLog: String) {
        cachedDuration = 0
        cachedDurations.clear()
        Logger.info("RemoteTtsEngine", "TTS_DEBUG: reset cached duration record by:$byLog")
    }

    /**
     * Only pitch is stored here, converted to Int, which drops any fraction. Speed is applied
     * separately in queueUtterance through updatePlaySpeed.
     */
    private fun applyPitchAndSpeed(newVoice: VoiceBean, settings: AndroidTtsSettings) {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG: setupPitchAndSpeed: ${settings.speed}")
        newVoice.pitch = settings.pitch.toInt()
    }

    /**
     * Chooses the voice for a language. The utterance language wins unless overrideContentLanguage
     * is set; every call shown passes null, so the settings language is used.
     */
    private fun applyVoice(settings: AndroidTtsSettings, utteranceLanguage: Language?) {
        val settingsLanguage = settings.language.removeRegion()
        val language = (utteranceLanguage?.removeRegion()?.takeUnless { settings.overrideContentLanguage }
            ?: settingsLanguage)
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: utterance lang:${if (settings.overrideContentLanguage) {
                null
            } else {
                utteranceLanguage?.removeRegion()
            }}"
        )
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG: settingsLanguage:$settingsLanguage")
        val voiceId = settings.voices[language]
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: setupVoice: language:$language, $voiceId"
        )

        // Looks up the configured voice for the region-less language first, then falls back to the
        // first engine voice whose language matches. If neither exists, the current model stays
        // unchanged.
        val newVoiceId = settings.voices[language.removeRegion()]?.value
            ?: voices.find { voice ->
                voice.language.removeRegion() == language.removeRegion()
            }?.id?.value
        if (newVoiceId != null) {
            val oldVoiceId = TtsSdkConfigurator.getModelNumber2()
            TtsSdkConfigurator.updateModelNumber(newVoiceId)
            Logger.debug(
                "RemoteTtsEngine",
                "TTS_DEBUG: setupVoice: now:$newVoiceId, origin:${oldVoiceId}"
            )
            // The SDK is restarted only on a real switch. Example: old model "a" to new "b" gives
            // release and initialize. An empty old model, or the same id, only updates the stored
            // model number.
            if (oldVoiceId.isNotEmpty() && oldVoiceId != newVoiceId) {
                Logger.debug(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: voice change stop and restart"
                )
                SpeechSynthesizer.release()
                // Reinitializes with originalVoiceBean itself, not a copy, so any pitch written to
                // it is carried into the restarted SDK.
                SpeechSynthesizer.initialize(BaseApp.app, originalVoiceBean)
            } else {
                Logger.debug(
                    "RemoteTtsEngine",
                    "TTS_DEBUG: voice not change, $newVoiceId"
                )
            }
        }
    }

    override fun onSpeakBufferingStart() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakBufferingStart")
        val rId = requestId
        if (null != rId) {
            listener?.onBufferingStart(rId)
        }
    }

    override fun onSpeakBufferingEnd() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakBufferingEnd")
        val rId = requestId
        if (null != rId) {
            listener?.onBufferingEnd(rId)
        }
    }

    // Retry configuration
    private val retryCounts = mutableMapOf<String, Int>() // Track retry count per utterance ID
    /**
     * Pairs with retryDelays: a retry count of n waits retryDelays[n], so the list must hold at
     * least maxRetryCount entries.
     */
    private val maxRetryCount = 5
    /**
     * Main-thread scope, so retryCounts is touched from the main thread in the retry coroutine;
     * close cancels it, and pending retries never run.
     */
    private val scope = MainScope()
    private val retryDelays = listOf(2000L, 5000L, 10000L, 15000L, 30000L) // 2,5,10,15,30 seconds

    /**
     * Schedules a delayed retry for the failed utterance. Results without an utterance or
     * utterance id are ignored.
     */
    override fun onTtsServerError(result: ServerErrorResult?) {
        val utterance = result?.utterance
        val error = result?.error
        if (null != utterance) {
            val utteranceId = utterance.utteranceId
            if (null != utteranceId) {
                // An utterance with no record starts at 0. Example: the first failure waits 2000,
                // the third waits 10000.
                val retryCount = retryCounts[utteranceId] ?: 0
                val code = error?.code
                val errMsg = error?.message

                Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onTtsServerError: result code=$code, result msg=$errMsg")
                Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onTtsServerError: $utteranceId, 当前重试次数: $retryCount")

                // Check if we can still retry
                if (retryCount < maxRetryCount) {
                    val delay = retryDelays[retryCount]
                    Logger.debug("RemoteTtsEngine", "TTS_DEBUG:将在 ${delay}ms 后重试，当前重试次数: ${retryCount + 1}")

                    scope.launch {
                        delay(delay)
                        // The count is stored only when the delay ends. Errors arriving before
                        // then for the same id read the old count and schedule another wait of the
                        // same length.
                        retryCounts[utteranceId] = retryCount + 1
                        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:执行第 ${retryCount + 1} 次重试")
                        val resultCode = SpeechSynthesizer.retry(BaseApp.app, utterance)
                        if (resultCode != 0) {
                            Logger.error("RemoteTtsEngine", "TTS_DEBUG:重试失败，错误码: $resultCode")
                        }
                    }
                } else {
                    // Giving up removes the record, so a later error for the same id starts again
                    // from the first delay.
                    Logger.error("RemoteTtsEngine", "TTS_DEBUG:已达到最大重试次数 ${maxRetryCount}，停止重试")
                    // Clean up retry record when max retries reached
                    retryCounts.remove(utteranceId)
                }
            }
        }
    }

    /**
     * SDK errors are reported under the current request id, whichever utterance failed; a null
     * message becomes an empty string.
     */
    override fun onError(code: Int, msg: String?, sdkUtterance: Utterance?) {
        Logger.error(
            "RemoteTtsEngine",
            "TTS_DEBUG:onError: $code, $msg , processIngId:${sdkUtterance?.utteranceId}"
        )
        val rId = requestId
        if (null != rId) {
            listener?.onError(rId, RemoteTtsError.ClientError(cause = null, message = msg ?: ""))
        }
    }

    override fun onSpeakProgress(progressPercentage: Float, start: Int, end: Int, text: String?) {
        // IntRange is inclusive, so end is treated as the last index of the spoken part.
        val range = IntRange(start, end)
        val rId = requestId
        if (null != rId) {
            listener?.onRangeChanged(rId, range)
        }
    }

    override fun onSpeakRange(
        wordStart: Int,
        wordEnd: Int,
        sentenceStart: Int,
        sentenceEnd: Int,
        sentence: String?
    ) {
        // Word bounds are reported the same way as progress; the sentence bounds are not used.
        val range = IntRange(wordStart, wordEnd)
        val rId = requestId
        if (null != rId) {
            listener?.onRangeChanged(rId, range)
        }
    }

    override fun onSpeakPause() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakPause")
    }

    override fun onSpeakResume() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakResume")
    }

    override fun onAudioReceiveFinish(filePath: String?) {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onAudioReceiveFinish")
    }

    /**
     * Only complete audio with at least one word timestamp counts. The last word's end time stands
     * for the whole utterance: an end time of 4200 adds 4200 to the total and records it under the
     * id.
     */
    override fun onAudioReceiveInfo(audioInfo: AudioInfo?) {
        val utterance = audioInfo?.utterance
        val processId = utterance?.utteranceId
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onAudioReceiveInfo: audioInfo=$audioInfo")
        if (audioInfo?.isComplete == true) {
            val lastSlice = audioInfo.singleWordTimestampArray
            if (lastSlice.isNotEmpty()) {
                val lastEndTime = audioInfo.singleWordTimestampArray.last().endTime.toLong()
                cachedDuration += lastEndTime
                if (null != processId) {
                    cachedDurations[processId] = lastEndTime
                }
                Logger.debug("RemoteTtsEngine", "TTS_DEBUG:RemoteTtsEngine:DownloadOK:UtteranceId:$processId,lastEndTime:$lastEndTime, total:$cachedDuration, size:${cachedDurations.size}")
                // Runs on every download, so the listener keeps getting prepare requests until the
                // total rises above the limit.
                checkNeedPrepare("downloaded")
            }
        }

        // Clean up retry record when utterance is successfully received
        if (null != processId && audioInfo?.isComplete == true && retryCounts.containsKey(processId)) {
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG:音频接收完成，移除 utteranceId: $processId 的重试记录")
            retryCounts.remove(processId)
        }
    }

    /**
     * Resets the buffer record before notifying, so the listener sees an empty buffer if it queues
     * again from onStop.
     */
    override fun onSpeakStop() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakStop")
        resetCachedDuration("speak stop")

        val rId = requestId
        if (null != rId) {
            listener?.onStop(rId)
        }
    }

    override fun onSpeakFinish() {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG:onSpeakFinish")
        val rId = requestId
        if (null != rId) {
            listener?.onFinish(rId)
        }
    }

    /**
     * Notifies first, then removes the duration, so a prepare request can follow the done event
     * for the same request.
     */
    override fun onSpeakDone(utteranceId: String?) {
        val rId = requestId
        if (null != rId) {
            listener?.onDone(rId)
        }

        removeCachedUtterance(utteranceId)
    }

    override fun setListener(listener: TtsEngine.UtteranceListener<RemoteTtsError>) {
        this.listener = listener
    }

    /**
     * Asks the SDK to prepare the text under the given id ahead of playback. Results arrive
     * through the anonymous callback below, which reports failures under the current request id,
     * not the id passed here.
     */
    override fun speak(id: String, utterance: String) {
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG: prepare requestId=$id, text=$utterance")
        SpeechSynthesizer.prepare(utterance, id, object : PrepareCallback {
            override fun onPrepared(utteranceId: String) {
                // Nothing to do once the utterance is prepared
            }

            // An existing entry is not treated as a failure; the listener is asked for the next
            // text instead.
            override fun onAlreadyExists(utteranceId: String) {
                Logger.error("RemoteTtsEngine", "TTS_DEBUG: prepare onAlreadyExists utteranceId=$utteranceId, continue!")
                val rId = requestId
                if (null != rId) {
                    listener?.onNeedPrepare(rId)
                }
            }

            override fun onError(utteranceId: String, code: Int, message: String) {
                Logger.error("RemoteTtsEngine", "TTS_DEBUG: prepare onError code=$code, message=$message")
                val rId = requestId
                if (null != rId) {
                    listener?.onError(rId, RemoteTtsError.ClientError(cause = null, message = "语音合成准备失败"))
                }
            }
        })
    }

    /**
     * Entry point from Readium for each utterance. It records the request id first, so callbacks
     * from this call onward report under it.
     */
    override fun queueUtterance(
        requestId: TtsEngine.RequestId,
        text: String,
        language: Language,
        isForward: Boolean
    ) {
        this.requestId = requestId

        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: speak requestId=$requestId, isForward=$isForward, text=$text"
        )

        // A full buffer is checked against the SDK cache. If the SDK says the cached audio does
        // not match this id and text, the totals are dropped so prepare requests can start again.
        if (cachedDuration >= 300000L) {
            if (!SpeechSynthesizer.isCacheValid(requestId.value, text)) {
                resetCachedDuration("cacheInvalid")
            }
        }

        // Reapplies the voice on every utterance, which may restart the SDK if the model changed
        // since the last call.
        applyVoice(settings.value, null)
        val speedValue = settings.value.speed.toFloat()
        val updatedSpeed = TtsSdkConfigurator.updatePlaySpeed(speedValue)
        Logger.debug("RemoteTtsEngine", "TTS_DEBUG: speak:originalSpeed=$speedValue, mappedSpeed=$updatedSpeed")
        // A fresh bean per utterance, so the SDK never holds originalVoiceBean itself.
        val bean = VoiceBean().apply {
            pitch = originalVoiceBean.pitch
            speaker = originalVoiceBean.speaker
            if (Reader.isUseNewTtsConfigs) {
                ttsConfig = originalVoiceBean.ttsConfig
            }
        }

        SpeechSynthesizer.speak(text, requestId.value, isForward, bean)
    }

    /**
     * Pauses rather than releasing. The buffer totals stay until the SDK reports onSpeakStop or
     * close resets them.
     */
    override fun stop() {
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: stop() -> pauseSpeaking, requestId=$requestId, cachedDuration=$cachedDuration, cachedMapSize=${cachedDurations.size}"
        )
        SpeechSynthesizer.pauseSpeaking()

        Logger.debug("RemoteTtsEngine", "TTS_DEBUG: tts self stop:$requestId")
    }

    override fun setVolume(volumeMultiplier: Float) {
        // Negative multipliers become 0, for example -0.5 plays silent; values above 1 pass
        // through unchanged.
        val appliedMultiplier = volumeMultiplier.coerceAtLeast(0f)
        SpeechSynthesizer.setVolume(appliedMultiplier)
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: setAudioFocusVolumeMultiplier multiplier=$volumeMultiplier, appliedMultiplier=$appliedMultiplier"
        )
    }

    /**
     * Cancels the scope first so no queued retry calls into the SDK after release.
     */
    override fun close() {
        scope.cancel()
        SpeechSynthesizer.release()
        resetCachedDuration("close")
    }

    /**
     * Assigned in the second init block, which must stay after this declaration.
     */
    private val settingsState: MutableStateFlow<AndroidTtsSettings>

    /**
     * Publishes the new settings before applying them, so collectors see them even if applyVoice
     * restarts the SDK. The values read after that are used only for logging.
     */
    override fun submitPreferences(preferences: AndroidTtsPreferences) {
        val newSettings = settingsResolver.resolve(preferences)
        settingsState.value = newSettings
        applyPitchAndSpeed(originalVoiceBean, newSettings)
        applyVoice(newSettings, null)

        val newLanguage = newSettings.language
        val newVoiceId = newSettings.voices[newSettings.language]
        val newModelNumber = TtsSdkConfigurator.getModelNumber2()
        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: submitPreferences: $newLanguage, $newVoiceId, $newModelNumber"
        )
    }

    override val settings: StateFlow<AndroidTtsSettings>
        get() = settingsState.asStateFlow()

    /**
     * Resolves the initial settings and applies pitch and voice once, matching what
     * submitPreferences does later.
     */
    init {
        val settings = settingsResolver.resolve(initialPreferences)
        settingsState = MutableStateFlow(settings)

        Logger.debug(
            "RemoteTtsEngine",
            "TTS_DEBUG: init settings: ${settings.speed}, ${settings.pitch}, ${settings.voices}"
        )

        applyPitchAndSpeed(originalVoiceBean, settings)
        applyVoice(settings, null)
    }

    companion object {
        /**
         * Configures the SDK with the chosen player engine, defaulting to EXO_PLAYER, before it
         * fetches the remote voice list. The host and port providers are called here only to log
         * their values.
         */
        suspend operator fun invoke(
            context: Context,
            initialPreference: AndroidTtsPreferences,
            settingsResolver: SettingsResolver,
            userId: String?,
            deviceId: String?,
            hostProvider: () -> String,
            portProvider: () -> Int,
            speakerEngine: SpeakerEngine?,
        ): RemoteTtsEngine {
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG: init sdk")
            val engine = speakerEngine ?: SpeakerEngine.EXO_PLAYER
            TtsSdkConfigurator.initialize(
                context = context,
                userId = userId,
                deviceId = deviceId,
                hostProvider = hostProvider,
                portProvider = portProvider,
                speakerEngine = engine,
                forceNonStreamMode = 1,
                ownerTag = "RemoteTtsEngine",
                sdkLogPrefix = "TTS_DEBUG:SDK:"
            )

            Logger.debug("RemoteTtsEngine", "RemoteTtsEngine invoke begin")
            val ip = hostProvider.invoke()
            val port = portProvider.invoke()
            Logger.debug("RemoteTtsEngine", "RemoteTtsEngine invoke finish ip=$ip,port=$port")
            val presetVoices: List<RemoteVoice> = ReaderRepository.getRemoteVoices()

            // Each remote voice becomes a network-only Readium voice; the engine name serves as
            // the id. Entries with equal id and language collapse into one in the set.
            val voices: Set<AndroidTtsEngine.Voice> = presetVoices.map { voice ->
                AndroidTtsEngine.Voice(
                    id = AndroidTtsEngine.Voice.Id(voice.voiceEngine),
                    language = Language(voice.getOnlyLang()),
                    requiresNetwork = true
                )
            }.toSet()
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG: remoteVoices: $voices")
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG: remoteVoices: $initialPreference")
            Logger.debug("RemoteTtsEngine", "TTS_DEBUG: userId:$userId, deviceId:$deviceId")

            return RemoteTtsEngine(
                voices = voices,
                initialPreferences = initialPreference,
                settingsResolver = settingsResolver,
                userId = userId,
                deviceId = deviceId,
                hostProvider = hostProvider,
                portProvider = portProvider,
                speakerEngine = engine,
            )
        }

        /**
         * Forwards straight to the SDK configurator and needs no engine instance, so it affects
         * any engine sharing that configuration.
         */
        fun updateLanguage(lang: String) {
            Logger.debug("RemoteTtsEngine", "updateTTSLang: lang=$lang")
            TtsSdkConfigurator.updateLanguage(lang)
        }
    }

    /**
     * Returns the fixed set built at creation; it is not refreshed later.
     */
    override fun getVoices(): Set<AndroidTtsEngine.Voice> = voices
}
