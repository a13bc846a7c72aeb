/*
 * Forwards each emitted emotion enhancement state to the fragment's more menu dialog, and drops
 * values while no dialog exists.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import emotion.EmotionEnhancementState

internal class MoreMenuEmotionStateCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<EmotionEnhancementState> {
    override suspend fun emit(value: EmotionEnhancementState) {
        fragment.moreMenuDialog?.updateEmotionState(value)
    }
}
