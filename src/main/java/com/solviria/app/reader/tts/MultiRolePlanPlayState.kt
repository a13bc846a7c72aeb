/*
 * True only if this plan is the playing plan and media is playing.
 */
package com.solviria.app.reader.tts

internal fun isPlanPlaying(
    planId: String,
    playingPlanId: String?,
    isMediaPlaying: Boolean
): Boolean = playingPlanId == planId && isMediaPlaying
