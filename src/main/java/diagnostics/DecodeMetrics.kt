/*
 * Tallies decode outcomes by kind, so record and count can run on any thread without locking.
 */
package diagnostics

import com.solviria.reader.nativ.codec.DecodeOutcome
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Counts the outcomes of locator decoding. */
class DecodeMetrics {
    private val counts = ConcurrentHashMap<DecodeOutcome, AtomicInteger>()

    fun record(outcome: DecodeOutcome) {
        counts.getOrPut(outcome) { AtomicInteger() }.incrementAndGet()
    }

    /**
     * An outcome never recorded counts as zero.
     */
    fun count(outcome: DecodeOutcome): Int = counts[outcome]?.get() ?: 0
}
