/*
 * True whenever media plays, for any voiceId; otherwise only if this voice is selected and playing
 * or buffering.
 */
package com.solviria.app.reader.tts

import player.PlayerState
import selection.TtsSelection

internal fun isVoicePlaying(
    voiceId: String,
    state: PlayerState,
    isMediaPlaying: Boolean,
    playState: TtsSelection?
): Boolean = (playState as? TtsSelection.Voice)?.voiceId == voiceId &&
    (state == PlayerState.Playing || state == PlayerState.Buffering) || isMediaPlaying
