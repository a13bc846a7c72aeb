package com.solviria.app.core.extensions

import android.os.SystemClock
import android.view.View

/** Click listener that drops clicks arriving within [intervalMs] of the last one taken. */
fun View.setOnSafeClick(intervalMs: Long = 500L, action: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClick == 0L || now - lastClick >= intervalMs) {
            lastClick = now
            action(view)
        }
    }
}

/** The same guarded click for [view], given as an argument. */
fun setOnSafeClick(view: View, action: (View) -> Unit) = view.setOnSafeClick(action = action)
