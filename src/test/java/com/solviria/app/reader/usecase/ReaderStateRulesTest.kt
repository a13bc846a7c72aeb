/*
 * Checks two small state rules of the reader. JumpBackState takes each caller's names for the same
 * fields and derives the jump distance from them. The other test checks which
 * EmotionEnhancementState a use case reports for a book with or without an id, and for novel or
 * non-novel text.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.page.EmotionEnhancementCallback
import com.solviria.app.reader.page.bean.JumpTriggerSource
import emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import reader.session.JumpBackState

class ReaderStateRulesTest {

    @Test
    fun jumpBackStateTakesEveryCallerName() {
        // Position 10 is the point the distance is counted from, so a back target at 14 later
        // gives 14 − 10 = 4.
        val origin = JumpBackState.JumpTarget(10, 100, null)
        // enterJumpLocatorMode's names
        val entered = JumpBackState().copy(isJumping = true, target = origin, returnLocator = null, returnTriggerSource = JumpTriggerSource.NOTE)
        assertTrue(entered.isJumpMode)
        assertEquals(origin, entered.jumpTarget)
        assertEquals(JumpTriggerSource.NOTE, entered.source)
        // updateJumpToPageData: the back target follows the page, the diff is measured from the target
        val moved = entered.copy(backTarget = JumpBackState.JumpTarget(14, 100, null))
        assertEquals(4, moved.jumpToPositionDiff)
        assertEquals(JumpTriggerSource.NOTE, moved.triggerSource)
        // leaveJumpLocatorMode: positional clear
        val left = moved.copy(false, null, null, jumpTriggerSource = JumpTriggerSource.OTHER)
        assertFalse(left.enabled)
        assertNull(left.target)
        assertNull(left.backTarget)
        assertEquals(JumpTriggerSource.OTHER, left.triggerSource)
    }

    @Test
    fun emotionEnhancementIsOfferedForNovelsOnly() {
        // Dispatchers.Unconfined runs whatever refresh launches in the calling thread up to its
        // first suspension, so effectState can be read straight after.
        fun stateFor(bookId: String?, novel: Boolean): EmotionEnhancementState {
            val useCase = EmotionEnhancementUseCase(
                CoroutineScope(Dispatchers.Unconfined), bookId, { null }, { null },
                EmotionEnhancementCallback(), { "" }, { novel },
            )
            useCase.refresh()
            return useCase.effectState.value
        }
        // No book id hides the offer, a non-novel gives Checked(false) and a novel gives
        // Available(false).
        assertEquals(EmotionEnhancementState.Hidden, stateFor(null, novel = true))
        assertEquals(EmotionEnhancementState.Checked(false), stateFor("b1", novel = false))
        assertEquals(EmotionEnhancementState.Available(false), stateFor("b1", novel = true))
    }
}
