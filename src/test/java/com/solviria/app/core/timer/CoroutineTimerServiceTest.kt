/*
 * Drives CoroutineTimerService on a virtual-time test dispatcher and takes one named timer through
 * start, pause, resume and finish, collecting every event. The collector is launched and run
 * before start, so the Start event is not missed. Time advances only on demand, so the tick counts
 * and remaining times are exact.
 */
package com.solviria.app.core.timer

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class CoroutineTimerServiceTest {
    @Test
    fun countsDownPausesAndFinishes() {
        val scope = TestScope(StandardTestDispatcher())
        // Ticks every 1000 ms of virtual time.
        val service = CoroutineTimerService(scope.backgroundScope, 1000L)
        val seen = mutableListOf<TimerEvent>()
        scope.backgroundScope.launch { service.events.toList(seen) }
        scope.runCurrent()
        service.start(3000L, "tts_timer", "TTS_STOP")
        scope.advanceTimeBy(1500L)
        // At 1500 ms one tick has fired at 1000, so 2000 of the 3000 ms remain.
        assertEquals(TimerState.Running(3000L, 2000L), service.getState("tts_timer"))
        service.pause("tts_timer")
        // While paused, 5000 ms pass and the remaining 2000 is unchanged.
        scope.advanceTimeBy(5000L)
        assertEquals(TimerState.Paused(3000L, 2000L), service.getState("tts_timer"))
        service.resume("tts_timer")
        // 2500 ms after resume cover the remaining 2000: one tick at 1000, then finish at 2000.
        // runCurrent runs anything due at the final instant.
        scope.advanceTimeBy(2500L)
        scope.runCurrent()
        assertEquals(
            listOf("Start", "Tick", "Pause", "Resume", "Tick", "Finish"),
            seen.map { it.javaClass.simpleName }
        )
        // After finishing, the name is no longer known, so both querying and stopping it throw
        // TimerException.
        assertTrue(runCatching { service.getState("tts_timer") }.exceptionOrNull() is TimerException)
        assertTrue(runCatching { service.stop("tts_timer") }.exceptionOrNull() is TimerException)
    }
}
