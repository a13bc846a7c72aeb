/*
 * Buffers appended text and drains it from one coroutine on [scope], writing charsPerStep
 * characters and then waiting stepMillis each turn. stop cancels that coroutine and empties the
 * buffer.
 */
package com.solviria.app.core.uicommon.textview

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Types appended text into [textView] a few characters per frame, in order. */
class StreamingTextRenderer(
    private val textView: TextView,
    private val scope: CoroutineScope,
    private val charsPerStep: Int = 2,
    private val stepMillis: Long = 16L,
) {
    private val pending = StringBuilder()
    private var job: Job? = null

    fun appendText(text: String) {
        pending.append(text)
        // A running job reads the buffer on its next turn and takes up the new text, so no second
        // job starts.
        if (job?.isActive == true) return
        job = scope.launch {
            while (pending.isNotEmpty()) {
                // With charsPerStep 2 and 5 pending characters, the steps write 2, 2 and 1.
                val n = minOf(charsPerStep, pending.length)
                textView.append(pending.substring(0, n))
                pending.delete(0, n)
                delay(stepMillis)
            }
        }
    }

    /** Drops what has not been shown yet. */
    fun stop() {
        job?.cancel()
        job = null
        pending.setLength(0)
    }
}
