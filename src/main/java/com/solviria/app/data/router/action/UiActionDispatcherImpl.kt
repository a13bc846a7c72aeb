/*
 * Publishes dispatched UI commands as a read-only shared flow, actions, which observers collect.
 */
package com.solviria.app.data.router.action

import com.solviria.app.core.utils.sharedFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class UiActionDispatcherImpl(
    private val scope: CoroutineScope,
) : UiActionDispatcher {
    private val mutableActions = sharedFlow<UiAction>()
    val actions = mutableActions.asSharedFlow()
    /**
     * The emit runs in a coroutine on the given scope, so dispatch returns without waiting for it
     * to finish.
     */
    override fun dispatch(action: UiAction) {
        scope.launch {
            mutableActions.emit(action)
        }
    }
}
