/*
 * Accepts a UI command for delivery to whoever collects dispatched actions.
 */
package com.solviria.app.data.router.action

interface UiActionDispatcher {
    fun dispatch(action: UiAction)
}
