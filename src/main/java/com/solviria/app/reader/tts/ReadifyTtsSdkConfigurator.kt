/*
 * Configures the TTS SDK through TtsSdk and the AppSettings singleton. initialize installs a log
 * handler, starts the SDK, then writes playback, endpoint and optional emotion settings. The
 * update methods later change single settings in place. Verbose, debug and info SDK logs pass
 * through LogSampler, which drops or rate-limits chunk-pipeline messages by event key, while
 * warnings and errors are never sampled. Speed exists in two units: a user speed, which
 * SpeedConverter turns into an engine speed, and the engine speed stored in AppSettings.
 */
package com.solviria.app.reader.tts

import android.content.Context
import android.os.SystemClock
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import com.solviria.app.reader.Reader
import com.solviria.app.reader.tts.remotetts.SpeedConverter
import logging.Logger
import provider.Action
import sdklog.SdkLogHandler
import config.AppSettings
import ttssdk.TtsSdk
import java.util.concurrent.ConcurrentHashMap

object ReadifyTtsSdkConfigurator {

    /**
     * Holds per-event-key sampling state. lastLogAtMs of 0 means the key has not been emitted yet,
     * and suppressedCount counts the messages dropped since the last emit. Both fields are changed
     * only inside synchronized(state).
     */
    private class ThrottleState(
        var lastLogAtMs: Long = 0L,
        var suppressedCount: Int = 0
    )

    private object LogSampler {
        /**
         * Gives the minimum milliseconds between emitted messages for each "EVENT|ACTION" key.
         * Keys not listed here are never rate-limited.
         */
        private val intervalsByEvent = mapOf(
            "BUFFER|SNAPSHOT" to 2_000L,
            "QUEUE|APPEND" to 1_000L,
            "PROXY|APPEND" to 1_000L,
            "ASSEMBLE|BEGIN" to 1_000L,
            "ASSEMBLE|WAIT" to 1_000L,
            "QUEUE|BUILD_PAUSE" to 1_500L,
            "SOCKET|READ_HEAD" to 1_000L,
            "SOCKET|PACKET_PARSE" to 3_000L,
            "CHUNK_CACHE|PACKET_INDEX" to 3_000L,
            "SOCKET|PACKET_RECEIVE" to 1_000L,
            "PROXY|PACKET_READY" to 3_000L,
            "PLAYER|PACKET_READY" to 3_000L,
            "PLAYER|APPEND_SEQUENTIAL" to 1_000L,
            "PLAYER|DISPATCH_SPEAK_START" to 1_000L
        )
        /**
         * Shared by every handler built in this process. It holds one state per key, created on
         * that key's first throttled message.
         */
        private val throttleStates = ConcurrentHashMap<String, ThrottleState>()

        /**
         * This is a case-insensitive substring test. Any chunk message containing FAIL, ERROR or
         * EXCEPTION anywhere skips sampling.
         */
        private fun isFailureMessage(msg: String): Boolean {
            return msg.contains("FAIL", ignoreCase = true) ||
                msg.contains("ERROR", ignoreCase = true) ||
                msg.contains("EXCEPTION", ignoreCase = true)
        }

        /**
         * Takes the two fields after the prefix. "TTS_CHUNK|QUEUE|APPEND|n=3" and
         * "TTS_CHUNK|QUEUE|APPEND" both give "QUEUE|APPEND", while "TTS_CHUNK|QUEUE" gives null.
         */
        private fun extractEventKey(msg: String): String? {
            val prefix = "TTS_CHUNK|"
            val start = msg.indexOf(prefix)
            if (start < 0) return null
            val afterPrefix = start + prefix.length
            val eventEnd = msg.indexOf('|', startIndex = afterPrefix)
            if (eventEnd < 0) return null
            val actionEnd = msg.indexOf('|', startIndex = eventEnd + 1)
            if (actionEnd < 0) return msg.substring(afterPrefix)
            return msg.substring(afterPrefix, actionEnd)
        }

        /**
         * Returns true only if some removed=N field has N above 0. "removed=0", or no such field
         * at all, gives false.
         */
        private fun hasRemovedItems(msg: String): Boolean {
            return Regex("\\bremoved=(\\d+)")
                .findAll(msg)
                .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
                .any { it > 0 }
        }

        /**
         * WINDOW|TRIM is not in the interval table, so a trim is either dropped outright when it
         * removed nothing or passed through in full.
         */
        private fun isRedundantWindowTrim(eventKey: String, msg: String): Boolean {
            return eventKey == "WINDOW|TRIM" && !hasRemovedItems(msg)
        }

        private fun throttle(eventKey: String, msg: String, intervalMs: Long): String? {
            val now = SystemClock.elapsedRealtime()
            val state = throttleStates.getOrPut(eventKey) { ThrottleState() }
            synchronized(state) {
                // Example with a 1000 ms interval: after an emit at 5000, messages at 5300 and
                // 5800 are dropped (count 2). The one at 6100 is emitted with sampledSuppressed=2
                // and the count resets. Drops are reported only with the next emitted message of
                // that key.
                if (state.lastLogAtMs == 0L || now - state.lastLogAtMs >= intervalMs) {
                    val suppressed = state.suppressedCount
                    state.lastLogAtMs = now
                    state.suppressedCount = 0
                    return if (suppressed > 0) {
                        "$msg, sampledSuppressed=$suppressed, sampleWindowMs=$intervalMs"
                    } else {
                        msg
                    }
                }
                state.suppressedCount++
                return null
            }
        }

        /**
         * Checks run in this order: empty input is dropped, non-chunk messages pass, failures
         * pass, and an unparsable key passes. A trim that removed nothing is dropped, an unlisted
         * key passes, and only the remaining messages are rate-limited.
         */
        fun sampleLogMessage(msg: String?): String? {
            if (msg.isNullOrEmpty()) return null
            if (!msg.startsWith("TTS_CHUNK|")) return msg
            if (isFailureMessage(msg)) return msg
            val eventKey = extractEventKey(msg) ?: return msg
            if (isRedundantWindowTrim(eventKey, msg)) return null
            val intervalMs = intervalsByEvent[eventKey] ?: return msg
            return throttle(eventKey, msg, intervalMs)
        }
    }

    /**
     * A null tag or message appears as "null" in the line.
     */
    private fun buildLogLine(sdkLogPrefix: String, tag: String?, msg: String?): String {
        return "$sdkLogPrefix$tag:$msg"
    }

    /**
     * Pitch rate is 0 in both branches. Volume and sample rate depend on
     * Reader.isUseNewTtsConfigs, and without that flag the sample rate keeps the bean's default.
     */
    fun buildDefaultVoiceBean(): VoiceBean {
        val voice = VoiceBean()
        voice.setPitchRate(0)
        if (Reader.isUseNewTtsConfigs) {
            voice.setVolume(150)
            voice.setSampleRate(2)
        } else {
            voice.setVolume(200)
        }
        Logger.d(
            "ReadifyTtsSdkConfigurator",
            "buildDefaultVoiceBean pitchRate=${voice.getPitchRate()}, volume=${voice.getVolume()}, sampleRate=${voice.getSampleRate()}, useNewTtsConfigs=${Reader.isUseNewTtsConfigs}"
        )
        return voice
    }

    private fun buildLogHandler(ownerTag: String, sdkLogPrefix: String): SdkLogHandler {
        Logger.d("ReadifyTtsSdkConfigurator", "buildLogHandler ownerTag=$ownerTag, sdkLogPrefix=$sdkLogPrefix")
        // v, d and i are sampled and logged at debug level. w and e bypass the sampler, so even
        // chunk messages at those levels are never rate-limited.
        return object : SdkLogHandler {
            override fun v(tag: String?, msg: String?) {
                logFilteredMessage(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun d(tag: String?, msg: String?) {
                logFilteredMessage(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun i(tag: String?, msg: String?) {
                logFilteredMessage(ownerTag, sdkLogPrefix, tag, msg)
            }

            override fun w(tag: String?, msg: String?) {
                Logger.w(ownerTag, buildLogLine(sdkLogPrefix, tag, msg))
            }

            override fun e(tag: String?, msg: String?) {
                Logger.e(ownerTag, buildLogLine(sdkLogPrefix, tag, msg))
            }
        }
    }

    private fun logFilteredMessage(ownerTag: String, sdkLogPrefix: String, tag: String?, msg: String?) {
        val sampledMsg = LogSampler.sampleLogMessage(msg) ?: return
        Logger.d(ownerTag, buildLogLine(sdkLogPrefix, tag, sampledMsg))
    }

    /**
     * 初始化 TTS SDK 基础配置。
     */
    fun initialize(
        context: Context,
        userId: String?,
        deviceId: String?,
        hostProvider: Action<String>,
        portProvider: Action<Int>,
        speakerEngine: SpeakerEngine?,
        forceNonStreamMode: Int,
        ownerTag: String,
        sdkLogPrefix: String,
        emotionEnhancementEnabled: Boolean? = null
    ) {
        Logger.d(
            "ReadifyTtsSdkConfigurator",
            "initialize start ownerTag=$ownerTag, userIdPresent=${!userId.isNullOrBlank()}, deviceIdPresent=${!deviceId.isNullOrBlank()}, speakerEngine=$speakerEngine, useNewTtsConfigs=${Reader.isUseNewTtsConfigs}"
        )
        // The handler is installed before TtsSdk.initialize, so logs the SDK emits during
        // initialization can be routed through it.
        TtsSdk.setLogHandler(buildLogHandler(ownerTag, sdkLogPrefix))
        TtsSdk.initialize(
            context,
            "YOUR_APP_ID",
            "YOUR_APP_KEY",
            userId,
            deviceId,
            speakerEngine
        )
        TtsSdk.setDebugMode(false)
        TtsSdk.setLogEnabled(true)

        AppSettings.getInstance().apply {
            setAutoPlay(true)
            setForceNonStreamMode(forceNonStreamMode)
            setLongTextMode(true)
            // Both providers are invoked only here. Later endpoint changes must go through
            // updateEndpoint.
            setIp(hostProvider.invoke())
            setPort(portProvider.invoke())
            setInstanceCheckEnabled(true)
            // Without the new-config flag the audio type is left at whatever AppSettings already
            // holds.
            if (Reader.isUseNewTtsConfigs) {
                setAudioType(1)
            }
            // A null argument leaves the stored emotion setting as it is.
            if (emotionEnhancementEnabled != null) {
                updateEnableEmotion(emotionEnhancementEnabled)
            }
        }
        Logger.d(
            "ReadifyTtsSdkConfigurator",
            "initialize config isAutoPlay=${AppSettings.getInstance().isAutoPlay()}, forceNonStreamMode=${AppSettings.getInstance().getForceNonStreamMode()}, isLongTextMode=${AppSettings.getInstance().isLongTextMode()}, ip=${AppSettings.getInstance().getIp()}, port=${AppSettings.getInstance().getPort()}, audioType=${AppSettings.getInstance().getAudioType()}, enableEmotion=${AppSettings.getInstance().getEnableEmotion()}"
        )
    }

    /**
     * 更新 SDK （氛围生成）开关。
     * 1 = 开启，0 = 关闭。
     */
    fun updateEnableEmotion(enabled: Boolean) {
        AppSettings.getInstance().setEnableEmotion(if (enabled) 1 else 0)
        Logger.d("ReadifyTtsSdkConfigurator", "updateEnableEmotion enabled=$enabled, value=${if (enabled) 1 else 0}")
    }

    /**
     * 更新目标 TTS 服务端点地址与端口。
     *
     * @param endpoint 解析后的端点信息。
     */
    fun updateEndpoint(endpoint: TtsEndpoint) {
        // Only host and port are written, and the endpoint weight is not used here.
        AppSettings.getInstance().apply {
            setIp(endpoint.host)
            setPort(endpoint.port)
        }
        Logger.i("ReadifyTtsSdkConfigurator", "updateEndpoint endpoint=${endpoint.hostPort}")
    }

    fun currentMappedPlaySpeed(defaultValue: Float = 1.0f): Float {
        // Returns the stored engine speed without converting it back to user units. Null playback
        // params, or an exception while reading them, yield defaultValue, and only the exception
        // is logged as a warning.
        val mappedSpeed = runCatching {
            AppSettings.getInstance().getPlaybackParams()?.speed ?: defaultValue
        }.getOrElse { throwable ->
            Logger.w(
                "ReadifyTtsSdkConfigurator",
                "currentMappedPlaySpeed fallback to default: ${throwable.message}"
            )
            defaultValue
        }
        Logger.d("ReadifyTtsSdkConfigurator", "currentMappedPlaySpeed mappedSpeed=$mappedSpeed")
        return mappedSpeed
    }

    /**
     * 将用户语速换算为引擎语速并写入 SDK。
     * @param speed user setting, not the mapped engine speed
     * @return 换算后的引擎语速
     */
    fun updatePlaySpeed(speed: Float): Float {
        // Conversion happens once here, then the write goes through updateMappedPlaySpeed.
        val mappedSpeed = SpeedConverter.toEngineSpeed(speed)
        updateMappedPlaySpeed(mappedSpeed)
        Logger.d("ReadifyTtsSdkConfigurator", "updatePlaySpeed speed=$speed, mappedSpeed=$mappedSpeed")
        return mappedSpeed
    }

    /**
     * 直接写入已换算的引擎语速。
     * @param mappedSpeed mapped engine speed, not the user setting
     */
    fun updateMappedPlaySpeed(mappedSpeed: Float): Float {
        // Stores the value as given with no conversion. A user speed passed here is therefore
        // treated as an engine speed.
        AppSettings.getInstance().setPlaySpeed(mappedSpeed)
        Logger.d("ReadifyTtsSdkConfigurator", "updateMappedPlaySpeed mappedSpeed=$mappedSpeed")
        return mappedSpeed
    }

    /**
     * 更新语言代码。
     *
     * @param language 语言代码。
     */
    fun updateLanguage(language: String) {
        val settings = AppSettings.getInstance()
        // The old value is read only for the log line.
        val oldLanguageCode = settings.getLanguage()
        settings.setLanguage(language)
        Logger.d("ReadifyTtsSdkConfigurator", "updateLanguage old=$oldLanguageCode, new=$language")
    }

    /**
     * 更新模型编号。
     *
     * @param modelNumber 模型编号。
     */
    fun updateModelNumber(modelNumber: String) {
        val settings = AppSettings.getInstance()
        val oldModelNumber = settings.getModelNumber()
        settings.setModelNumber(modelNumber)
        Logger.d("ReadifyTtsSdkConfigurator", "updateModelNumber old=$oldModelNumber, new=$modelNumber")
    }

    /**
     * 在一次配置中同时更新语言代码和模型编号。
     *
     * @param language 语言代码。
     * @param modelNumber 模型编号。
     */
    fun updateLanguageAndVoice(language: String, modelNumber: String) {
        val settings = AppSettings.getInstance()
        // The old values are read before the writes so the log shows both the old and new language
        // and model number.
        val oldLanguageCode = settings.getLanguage()
        val oldModelNumber = settings.getModelNumber()
        settings.setLanguage(language)
        settings.setModelNumber(modelNumber)
        Logger.d(
            "ReadifyTtsSdkConfigurator",
            "updateLanguageAndVoice oldLanguage=$oldLanguageCode, newLanguage=$language, oldModelNumber=$oldModelNumber, newModelNumber=$modelNumber"
        )
    }

    /**
     * 获取当前的模型编号
     */
    fun getModelNumber2(): String {
        // Returns the model number currently held by AppSettings.
        return AppSettings.getInstance().getModelNumber()
    }
}
