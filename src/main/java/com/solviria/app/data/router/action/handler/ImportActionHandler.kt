/*
 * Handles the import action by sending an OpenImport command through the UI dispatcher instead of
 * starting a screen directly.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.router.action.UiAction
import com.solviria.app.data.router.action.UiActionDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ImportActionHandler(
    private val applicationScope: CoroutineScope,
    private val dispatcher: UiActionDispatcher,
) : ActionHandler {

    override fun canHandle(action: String): Boolean {
        return action == "import"
    }

    override fun handle(context: Context, request: ActionRequest) {
        applicationScope.launch {
            dispatcher.dispatch(UiAction.OpenImport)
        }
        // SUCCESS is reported at once, without waiting for the launched coroutine. Because
        // dispatch itself launches again, the command reaches collectors only after this callback
        // has run.
        request.callback?.invoke(RouteResult.SUCCESS)
    }
}
