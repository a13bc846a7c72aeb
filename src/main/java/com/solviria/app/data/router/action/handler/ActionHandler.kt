/*
 * Handler contract: canHandle picks by action name, and handle performs the action.
 */
package com.solviria.app.data.router.action.handler

import android.content.Context
import com.solviria.app.data.router.action.ActionRequest

interface ActionHandler {

    fun canHandle(action: String): Boolean

    fun handle(context: Context, request: ActionRequest)
}
