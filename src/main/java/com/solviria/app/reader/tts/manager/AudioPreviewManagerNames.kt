package com.solviria.app.reader.tts.manager

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * An [AudioPreviewManager] from the names the multi-role voice selector uses: its boost factor
 * (2.0, the manager's own default) and its state callback.
 */
fun AudioPreviewManager(
    context: Context,
    scope: CoroutineScope,
    playbackSpeed: Float,
    onPlaybackStateChanged: (Boolean, Float) -> Unit,
): AudioPreviewManager = AudioPreviewManager(context, scope, playbackSpeed, onPlaybackStateChanged, null)
