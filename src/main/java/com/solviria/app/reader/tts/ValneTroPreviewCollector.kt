/*
 * When the boolean flow reports true, stops the audio preview by clearing multi-role state and
 * setting chunk playback to Stopped.
 */
package com.solviria.app.reader.tts

import avatar.AvatarState
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class ValneTroPreviewCollector(
    private val model: TtsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onValneTroChanged(value)
    }

    suspend fun onValneTroChanged(inValneTro: Boolean) {
        // A false value leaves all state untouched.
        if (inValneTro) {
            Logger.w("TtsViewModel", "isInValneTroFlow: stop audio preview play")
            model.clearMultiRoleState(true)
            model.chunkPlaybackState.value = AvatarState.Stopped
        }
    }
}
