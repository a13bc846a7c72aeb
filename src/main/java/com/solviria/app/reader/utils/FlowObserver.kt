/*
 * Collects the flow in the owner's lifecycleScope from each start until the next stop, so the
 * callback runs only in between. The observer has to be added to the owner's lifecycle to act.
 */
package com.solviria.app.reader.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Collects [flow] into [callback] while [lifecycleOwner] is started. */
class FlowObserver<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val flow: Flow<T>,
    private val callback: suspend (T) -> Unit,
) : DefaultLifecycleObserver {

    private var job: Job? = null

    override fun onStart(owner: LifecycleOwner) {
        // Each start launches a new collection, so a cold flow is collected again from its
        // beginning.
        job = lifecycleOwner.lifecycleScope.launch { flow.collect { callback(it) } }
    }

    override fun onStop(owner: LifecycleOwner) {
        job?.cancel()
        job = null
    }
}
