/*
 * Routes a request URL by its scheme. For readin or readify URLs, the host chooses between page
 * navigation and an action. For http or https URLs, the two share hosts go to the action executor
 * and any other host opens in BrowserActivity. Every other scheme is reported as unsupported. Each
 * branch reports a RouteResult through the request's optional callback, except that action results
 * come back through the callback given to the executor.
 */
package app.router

import android.content.Context
import android.net.Uri
import android.util.Log
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.action.ActionExecutor
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.page.browser.BrowserActivity
import uistate.IntentLauncher
import logging.Logger
import navigation.PageRouter

/**
 * 路由实现
 */
class UrlRouter(
    private val pageRouter: PageRouter,
    private val actionRouter: ActionExecutor
) : RouteHandler {

    companion object {
        private const val TAG = "ReadinRouter"
    }

    override fun route(context: Context, request: RouteRequest) {
        Logger.d(TAG, "dispatch: request=$request")
        try {
            val uriString = request.url
            val uri = Uri.parse(uriString)
            when (uri.scheme) {
                "readin",
                "readify" -> {
                    handleSchemeUrl(context, uri, request)
                }

                "http",
                "https" -> {
                    val host = uri.host
                    if ("share.app.example" == host || "share.legacy.example" == host) {
                        handleAction(context, uri, request)
                    } else {
                        openInBrowser(context, uriString)
                        // SUCCESS is reported once the launch call returns, and nothing about the
                        // page load is checked.
                        notifyResult(request, RouteResult.SUCCESS)
                    }
                }

                else -> {
                    Logger.w(TAG, "handleUrl: unsupported scheme=${uri.scheme}")
                    notifyResult(request, RouteResult.UNSUPPORTED)
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, Log.getStackTraceString(e))
            notifyResult(request, RouteResult.EXECUTE_FAILED)
        }
    }

    private fun handleSchemeUrl(context: Context, uri: Uri, request: RouteRequest) {
        val host = uri.host
        when (host) {
            "page" -> handleNavigation(context, uri, request)
            "action" -> handleAction(context, uri, request)
            else -> {
                Logger.w(TAG, "handleSchemeUrl: unsupported path=$host")
                notifyResult(request, RouteResult.UNSUPPORTED)
            }
        }
    }

    private fun handleAction(context: Context, uri: Uri, request: RouteRequest) {
        val actionKey: String? = uri.path?.removePrefix("/")
        if (actionKey.isNullOrEmpty()) {
            Logger.e(TAG, "handleAction: path is null or empty")
            notifyResult(request, RouteResult.PARAM_ERROR)
            return
        }
        // Each query name maps to its first value, so ?a=1&a=2 gives a to "1".
        val params = uri.queryParameterNames.associateWith { key -> uri.getQueryParameter(key) }
        val actionRequest = ActionRequest(
            action = actionKey,
            source = request.source,
            params = params,
            callback = { result ->
                notifyResult(request, result)
            }
        )
        // No result is sent here. The executor reports through the callback built above, which
        // forwards to the request's callback.
        actionRouter.execute(context, actionRequest)
    }

    private fun handleNavigation(context: Context, uri: Uri, request: RouteRequest) {
        val pageKey: String? = uri.path?.removePrefix("/")
        if (pageKey.isNullOrEmpty()) {
            Logger.e(TAG, "handleNavigation: path is null or empty")
            notifyResult(request, RouteResult.PARAM_ERROR)
            return
        }
        val params = uri.queryParameterNames.associateWith { key -> uri.getQueryParameter(key) }
        pageRouter.navigate(context, pageKey, params)
        // SUCCESS is reported as soon as navigate returns, without any result from the page
        // router.
        notifyResult(request, RouteResult.SUCCESS)
    }

    private fun openInBrowser(context: Context, url: String) {
        val request = BrowserActivity.createLaunchRequest(url)
        IntentLauncher.launch(request, context)
    }

    /**
     * A request without a callback gets no result, and routing goes on the same way.
     */
    private fun notifyResult(request: RouteRequest, result: RouteResult) {
        request.callback?.invoke(result)
    }
}
