/*
 * Gives a voice's progress as the playlist progress whenever media plays, for any voiceId. It is 1
 * if this voice is selected and playing or buffering, and 0 otherwise.
 */
package com.solviria.app.reader.tts

import player.PlayerState
import selection.TtsSelection

internal fun voiceProgress(
    voiceId: String,
    state: PlayerState,
    isMediaPlaying: Boolean,
    progressInPlaylist: Float,
    playState: TtsSelection?
): Float = if (isMediaPlaying) {
    progressInPlaylist
} else if ((playState as? TtsSelection.Voice)?.voiceId == voiceId &&
    (state == PlayerState.Playing || state == PlayerState.Buffering)
) {
    1f
} else {
    0f
}
