/*
 * Runs work on the main thread through one shared Handler bound to the main looper.
 * runOnMainThread runs the work inline when already on the main thread and posts it otherwise,
 * while the delayed variant always posts. MainThreadUtil forwards to these top-level functions.
 */
package com.solviria.app.core.utils

import android.os.Handler
import android.os.Looper

private val mainHandler = Handler(Looper.getMainLooper())

fun runOnMainThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
    } else {
        mainHandler.post(runnable)
    }
}

fun runOnMainThreadDelayed(delayMillis: Long, runnable: Runnable) {
    mainHandler.postDelayed(runnable, delayMillis)
}

/** The same calls, for callers that name the utility. */
object MainThreadUtil {
    fun runOnMainThread(runnable: Runnable) = com.solviria.app.core.utils.runOnMainThread(runnable)

    fun runOnMainThreadDelayed(delayMillis: Long, runnable: Runnable) =
        com.solviria.app.core.utils.runOnMainThreadDelayed(delayMillis, runnable)
}
