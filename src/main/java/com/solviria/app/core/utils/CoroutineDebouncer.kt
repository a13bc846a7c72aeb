package com.solviria.app.core.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Runs only the last of a burst of actions, [delayMillis] after the burst ends. */
class CoroutineDebouncer(private val delayMillis: Long) {
    private var job: Job? = null

    fun debounce(scope: CoroutineScope, action: suspend () -> Unit) {
        job?.cancel()
        job = scope.launch {
            delay(delayMillis)
            action()
        }
    }
}
