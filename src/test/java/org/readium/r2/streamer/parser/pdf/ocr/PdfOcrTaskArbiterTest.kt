/*
 * Checks the shared OCR task arbiter. A blocking task holds execution on a gate while others are
 * submitted; one is then raised in priority and another owner's task is cancelled. When the gate
 * opens, the run order shows queued tasks go by priority, that a failing task does not stop later
 * ones, and that cancelled tasks never run.
 */
package org.readium.r2.streamer.parser.pdf.ocr

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrTaskArbiter.Priority

class PdfOcrTaskArbiterTest {
    @Test
    fun runsByPriorityRequeuesCancelsByOwnerAndSurvivesFailures() = runBlocking {
        val gate = CompletableDeferred<Unit>()
        val started = CompletableDeferred<Unit>()
        val order = mutableListOf<String>()
        val me = Any()
        val other = Any()
        val blocker = PdfOcrTaskArbiter.submit(me, Priority.TTS_BLOCKING) { started.complete(Unit); gate.await(); "blocker" }
        // Waiting for the blocker to start ensures the tasks below are queued behind it, so
        // priority alone sets their order.
        withTimeout(5_000) { started.await() }

        val sample = PdfOcrTaskArbiter.submit(me, Priority.SUPPORT_SAMPLE) { order += "sample"; 1 }
        val failing = PdfOcrTaskArbiter.submit(me, Priority.VIEWPORT_FORWARD) { order += "failing"; error("engine failed") }
        val backward = PdfOcrTaskArbiter.submit(me, Priority.VIEWPORT_BACKWARD) { order += "backward"; 2 }
        val foreign = PdfOcrTaskArbiter.submit(other, Priority.VIEWPORT_CURRENT) { order += "foreign"; 3 }
        // The raised priority is what puts "sample" first in the expected order.
        sample.setPriority(Priority.TTS_PREFETCH)
        // Cancels only tasks owned by other; tasks owned by me are untouched.
        PdfOcrTaskArbiter.cancelOwnedTasks(other)
        gate.complete(Unit)

        withTimeout(5_000) {
            assertEquals("blocker", blocker.result.await())
            assertEquals(2, backward.result.await())
        }
        // "foreign" is absent because it was cancelled before the gate opened.
        assertEquals(listOf("sample", "failing", "backward"), order)
        // The task's error reaches its result, while the tasks after it still ran.
        assertTrue(runCatching { failing.result.await() }.exceptionOrNull() is IllegalStateException)
        assertTrue(foreign.result.isCancelled)
    }
}
