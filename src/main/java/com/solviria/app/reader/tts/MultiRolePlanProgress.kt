/*
 * Gives a plan's progress as the playlist progress while it is the playing plan and media plays.
 * It is 1 when the plan is selected and playing or buffering, otherwise 0.
 */
package com.solviria.app.reader.tts

import player.PlayerState
import selection.TtsSelection

internal fun multiRolePlanProgress(
    planId: String,
    playingPlanId: String?,
    isMediaPlaying: Boolean,
    progressInPlaylist: Float,
    state: PlayerState,
    playState: TtsSelection?
): Float = when {
    playingPlanId == planId && isMediaPlaying -> progressInPlaylist
    (playState as? TtsSelection.Plan)?.planId == planId &&
        (state == PlayerState.Playing || state == PlayerState.Buffering) -> 1f

    else -> 0f
}
