/*
 * Single entry point that runs an action request against a context.
 */
package com.solviria.app.data.router.action

import android.content.Context

interface ActionExecutor {
    fun execute(context: Context, request: ActionRequest)
}
