/*
 * Contract for dispatching one route request within an Android context.
 */
package app.router

import android.content.Context

interface RouteHandler {

    fun route(context: Context, request: RouteRequest)

}
