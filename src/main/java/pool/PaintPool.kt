/*
 * Keeps at most eight reset Paint objects for reuse, under synchronization.
 */
package pool

import android.graphics.Paint

/** Reuses Paint objects while columns draw. */
object PaintPool {
    private val pool = ArrayDeque<Paint>()

    @Synchronized
    fun obtain(): Paint = pool.removeLastOrNull() ?: Paint()

    @Synchronized
    fun release(paint: Paint) {
        paint.reset()
        if (pool.size < 8) pool.addLast(paint)
    }
}
