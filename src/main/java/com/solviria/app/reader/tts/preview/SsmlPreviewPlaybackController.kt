/*
 * Plays multi-role preview lines by making this object the chunk session proxy's callback,
 * speaking each non-blank line as its own unit and then ending input. The playing flag makes stop
 * and finish take effect once per preview and turns later proxy callbacks into no-ops. Progress is
 * the share of lines begun, so it reaches 1 only in finish. The proxy is shared, so starting a
 * preview takes its callback and chunk listener away from whatever set them before.
 */
package com.solviria.app.reader.tts.preview

import android.content.Context
import com.solviria.app.reader.tts.ReadifyTtsSdkConfigurator
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.zenvivo.customSynthesize.library.chunk.ChunkInfo
import com.zenvivo.customSynthesize.library.chunk.ChunkPlaybackBufferEvent
import com.zenvivo.customSynthesize.library.chunk.ConfigArgs
import com.zenvivo.customSynthesize.library.middleware.ChunkSessionProxy
import common.PlayerCallback
import kotlinx.coroutines.CoroutineScope
import logging.Logger

/**
 * Plays a multi-role plan's preview lines through the chunk speech session, with the plan's voice
 * model, and tells the listener of its progress (share of lines begun), end and failure.
 */
class SsmlPreviewPlaybackController(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) : PlayerCallback {
    private var listener: PlaybackListener? = null
    private var unitIds: List<String> = emptyList()
    private var playing = false

    fun setListener(listener: PlaybackListener?) {
        this.listener = listener
    }

    /** Starts a multi-role preview; any other request, or one with no lines, is not played. */
    fun start(request: PreviewRequest): Boolean {
        val multiRole = request as? PreviewRequest.MultiRole ?: return false
        // Blank lines are dropped before counting, so a request whose lines are all blank returns
        // false without stopping a running preview.
        val scripts = multiRole.scripts.filter { it.text.isNotBlank() }
        if (scripts.isEmpty()) return false
        // Any running preview is stopped first; when none is running, this does nothing.
        stop()
        val voiceBean = ReadifyTtsSdkConfigurator.buildDefaultVoiceBean().apply { voiceName = multiRole.modelNumber }
        ReadifyTtsSdkConfigurator.updateLanguage(multiRole.language)
        // The timestamp makes each run's unit ids differ, so callbacks carrying ids from an
        // earlier run are not found in unitIds.
        val stamp = System.currentTimeMillis()
        val units = scripts.mapIndexed { index, script -> ChunkDescriptor("preview_${stamp}_$index", script.text) }
        unitIds = units.map { it.name }
        Logger.debug(TAG, "start preview lines=${units.size}, model=${multiRole.modelNumber}")
        playing = true
        // The chunk listener is cleared so the proxy's events come only to this callback.
        ChunkSessionProxy.setChunkListener(null)
        ChunkSessionProxy.setCallback(this)
        ChunkSessionProxy.startSynthesis2(context, voiceBean)
        // Each line is passed with whether it is the first and whether it is the last.
        units.forEachIndexed { index, unit -> ChunkSessionProxy.speak(unit, index == 0, index == units.lastIndex) }
        ChunkSessionProxy.endInput()
        listener?.onStarted()
        return true
    }

    fun stop() {
        if (!playing) return
        playing = false
        ChunkSessionProxy.stop()
        // A manual stop resets progress to 0 and sends neither a completion nor an error.
        listener?.onProgress(false, 0f)
    }

    private fun finish(error: String?) {
        if (!playing) return
        playing = false
        ChunkSessionProxy.stop()
        listener?.onProgress(false, 1f)
        if (error == null) listener?.onCompleted() else listener?.onError(error)
    }

    override fun onUtteranceStart(utteranceId: String) {
        val index = unitIds.indexOf(utteranceId)
        // For example, with 4 lines, the third line (index 2) starting gives a progress of 2 / 4 =
        // 0.5.
        if (playing && index >= 0) listener?.onProgress(true, index.toFloat() / unitIds.size)
    }

    override fun onSpeakFinish() = finish(null)

    /**
     * When the message is null, the error text is built from the code instead.
     */
    override fun onError(code: Int, msg: String?, processingUtterance: Utterance?) = finish(msg ?: "preview failed ($code)")

    override fun onChunkFailed(chunkId: String, code: Int, msg: String) = finish(msg)

    override fun onChunkCycleFailed(failureId: Long, chunkId: String, code: Int, message: String) = finish(message)

    /**
     * The remaining events do not affect the preview's progress or its end.
     */
    override fun onBufferChanged(event: ChunkPlaybackBufferEvent) = Unit
    override fun onHighlightToken(event: ChunkInfo) = Unit
    override fun onSpeakBufferingStart() = Unit
    override fun onSpeakBufferingEnd() = Unit
    override fun onSpeakResume() = Unit
    override fun onSpeakPaused() = Unit
    override fun onSpeakStop() = Unit
    override fun onChunkStart(chunkId: String) = Unit
    override fun onPacketStart(configArgs: ConfigArgs) = Unit

    companion object {
        private const val TAG = "SsmlPreviewPlaybackCtrl"
    }
}
