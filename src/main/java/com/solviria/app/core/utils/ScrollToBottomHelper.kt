package com.solviria.app.core.utils

import androidx.recyclerview.widget.RecyclerView

/** Scrolls a list to its last item: at once, or smoothly over [durationMs] after [delayMs]. */
class ScrollToBottomHelper(
    private val recyclerView: RecyclerView,
    private val durationMs: Int,
    private val delayMs: Long
) {
    private val smoothTask = Runnable {
        val remaining = recyclerView.computeVerticalScrollRange() -
            recyclerView.computeVerticalScrollOffset() - recyclerView.computeVerticalScrollExtent()
        if (remaining > 0) recyclerView.smoothScrollBy(0, remaining, null, durationMs)
    }

    fun scrollToBottom() {
        val count = recyclerView.adapter?.itemCount ?: 0
        if (count > 0) recyclerView.scrollToPosition(count - 1)
    }

    /** Repeated calls within the delay give one scroll. */
    fun scrollToBottomSmooth() {
        recyclerView.removeCallbacks(smoothTask)
        recyclerView.postDelayed(smoothTask, delayMs)
    }
}
