package com.solviria.app.reader.tts

import app.service.ServiceLocator
import valnetro.ValneTroService
import kotlinx.coroutines.CompletableDeferred
import logging.Logger

/**
 * Coordinates post-preview actions (resume/stop) once the preview is over.
 *
 * Parameters:
 * - [restartBeforeResume]: Optional step run before resuming; when it returns true, resuming is skipped.
 * - [restartCompleted]: Completed after the restart step, then awaited.
 * - [autoPlay]: Whether to resume existing playback.
 * - [onStopped]: Callback when playback should be stopped.
 *
 * Output/Behavior:
 * - Runs the restart step, resets the pending/preparing flags, then resumes or stops.
 *
 * ---
 * Chinese
 *
 * 协调 onPreviewPlaybackCompleted 逻辑。
 *
 * 参数:
 * - [restartBeforeResume]: 恢复前可选执行的步骤；返回 true 时跳过恢复。
 * - [restartCompleted]: 重启步骤结束后完成，随后被等待。
 * - [autoPlay]: 是否恢复现有播放。
 * - [onStopped]: 需要停止播放时的回调。
 *
 * 输出/行为:
 * - 执行重启步骤、重置等待/准备标志，然后恢复或停止。
 */
internal suspend fun TtsViewModel.onPreviewPlaybackCompleted(
    restartBeforeResume: (suspend () -> Boolean)?,
    restartCompleted: CompletableDeferred<Unit>,
    autoPlay: Boolean,
    onStopped: () -> Unit
) {
    // The finally block resets both flags and completes restartCompleted even when the restart
    // step throws; the exception still propagates and the await is skipped.
    val invokeOverRestart = try {
        restartBeforeResume?.invoke() == true
    } finally {
        setPendingRestart(false)
        setPreparing(false)
        if (!restartCompleted.isCompleted) {
            restartCompleted.complete(Unit)
        }
    }
    restartCompleted.await()
    if (autoPlay) {
        // True from the restart step means the restart took over playback, so nothing is resumed
        // or stopped.
        if (invokeOverRestart) {
            Logger.d("TtsViewModel", "VOICE_RESTART preview_over_restart_autoplay")
            return
        }
        val valneTroService = ServiceLocator.get(ValneTroService::class.java)
        if (valneTroService.isInValneTroFlow().value) {
            Logger.w("TtsViewModel", "isInValneTroFlow: skip resumeExistingPlayback")
            onStopped()
            return
        }
        Logger.d("TtsViewModel", "VOICE_RESTART preview_over_resume_existing")
        // When the voice list is ready, this returns without calling onStopped.
        if (!tryReuseSession()) {
            Logger.w("TtsViewModel", "VOICE_RESTART preview_over_resume_failed_no_session fallback_to_stopped")
            onStopped()
        }
    } else {
        onStopped()
    }
}
