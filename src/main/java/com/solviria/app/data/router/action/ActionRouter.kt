/*
 * Routes a request to the first handler, in list order, whose canHandle accepts the action name,
 * and gives that handler the whole request.
 */
package com.solviria.app.data.router.action

import android.content.Context
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.handler.ActionHandler
import logging.Logger

class ActionRouter(
    private val handlers: List<ActionHandler>,
) : ActionExecutor {

    override fun execute(context: Context, request: ActionRequest) {
        Logger.debug(TAG, "execute: request=$request")
        for (handler in handlers) {
            if (handler.canHandle(request.action)) {
                handler.handle(context, request)
                return
            }
        }
        // Reached only when no handler matched; on a match the router never invokes the callback
        // itself, leaving it to the handler.
        request.callback?.invoke(RouteResult.UNSUPPORTED)
    }

    companion object {
        private const val TAG = "ActionRouter"
    }

}
