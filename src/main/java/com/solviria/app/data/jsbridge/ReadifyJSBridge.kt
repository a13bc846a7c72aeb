/*
 * Exposes a bridge object to pages in a WebView so page script can request in-app routing, WebView
 * navigation, event tracking and the app's request headers. Each `@JavascriptInterface` method
 * checks whether it is on the main looper: if so it runs at once, otherwise it posts the same
 * steps to the WebView. Results go back to the page through `sendCallback`, which wraps them in a
 * JSON envelope, checks the callback name and evaluates a script that calls it. `inject` must run
 * first, because `webView` and `webViewContext` stay null until then and every method quietly does
 * nothing without them.
 */
package com.solviria.app.data.jsbridge

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.router.RouteHandler
import app.router.RouteRequest
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import logging.Logger
import org.json.JSONObject
import eventbus.EventBus
import header.HeaderProvider
import tracking.TrackService

/**
 * WebView JSBridge implementation for all JS calls.
 */
internal class ReadifyJSBridge(
    private val readinRouter: RouteHandler,
    private val headerProvider: HeaderProvider
) {

    companion object {
        /**
         * The page sees this object as a global with this name, for example
         * `readifyBridge.invoke(json, 'onDone')`.
         */
        private const val JS_INTERFACE_NAME = "readifyBridge"
        private const val TAG = "ReadifyJsBridge"
        /** A global function's name or dotted path, the only callbacks put into script. */
        private val CALLBACK_NAME = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")
    }

    /**
     * Set only by `inject`. While it is null, every `webView?.post` is skipped, so calls made off
     * the main thread and all callbacks are dropped without a log.
     */
    private var webView: WebView? = null

    /**
     * Captured at `inject` and passed to the router. It is also cast to `Activity` for the close
     * actions, which do nothing when the context is not an Activity.
     */
    private var webViewContext: Context? = null

    // --------------------------------
    // Response serialization helpers
    // --------------------------------

    /**
     * Create the JSBridge response envelope.
     */
    private fun createResponse(result: JsBridgeResult, data: Any? = null): String {
        // `data` falls back to `JSONObject.NULL` so the key is always present. With no data the
        // envelope is `{"code":…,"message":…,"data":null}`.
        val json = JSONObject().apply {
            put("code", result.code)
            put("message", result.message)
            put("data", data ?: JSONObject.NULL)
        }
        // The JSON text is spliced into the callback script as an object-literal argument, so the
        // page's function receives a parsed object rather than a string.
        return json.toString()
    }

    /**
     * Checks whether a callback should be emitted.
     */
    private fun hasCallback(callback: String?): Boolean {
        // Besides null and blank, the literal texts "undefined" and "null" count as no callback,
        // so `sendCallbackIfNeeded` stays silent for them.
        return !callback.isNullOrBlank() && callback != "undefined" && callback != "null"
    }

    /**
     * Run JavaScript bridge work on the main thread.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            webView?.post(block)
        }
    }

    /**
     * Invoke the global JSBridge callback.
     */
    private fun sendCallback(callback: String, result: JsBridgeResult, data: Any? = null) {
        // Even with this check, a name such as "undefined" still reaches the script. There the
        // `typeof` test fails and the page only logs a console warning.
        if (callback.isBlank()) {
            Logger.warn(TAG, "sendCallback: callback is blank")
            return
        }
        // `matches` requires the whole string to fit `CALLBACK_NAME`. "app.onResult" and "cb_1"
        // pass, but "f();g" or "a[0]" are rejected, because the name is pasted into the script
        // unquoted.
        if (!CALLBACK_NAME.matches(callback)) {
            Logger.warn(TAG, "sendCallback: callback is not a function name")
            return
        }

        val resultJson = createResponse(result, data)
        Logger.debug(TAG, "sendCallback: callback=$callback, resultJson=$resultJson")

        // The `typeof` test turns a missing function into a console warning, and the try/catch
        // keeps an error thrown by the page's callback inside the page's console.
        val script = """
            try {
                if (typeof $callback === 'function') {
                    $callback($resultJson);
                } else {
                    console.warn('JSBridge callback not found:', '$callback');
                }
            } catch (e) {
                console.error('JSBridge callback error:', e);
            }
        """.trimIndent()

        // `evaluateJavascript` is a WebView call, so it is always posted, even from the main
        // thread. The page's callback therefore runs after the current main-thread task finishes.
        webView?.post {
            webView?.evaluateJavascript(script, null)
        }
    }

    /** Whether the page shown is one of the app's own web pages, the only ones given the request headers. */
    private fun isAppPage(): Boolean {
        // A null URL becomes an empty Uri with a null host, so the host test fails. `Uri.getPort`
        // returns -1 when no port is written. A page URL with an explicit `:8443` therefore fails
        // against a base URL with no port, while two URLs with the same scheme and host and no
        // port pass.
        val page = Uri.parse(webView?.url.orEmpty())
        val app = Uri.parse(DomainManager.getWebBaseUrl())
        return page.scheme == app.scheme && page.host != null && page.host == app.host && page.port == app.port
    }

    /**
     * Invoke callback only when the web page actually provided one.
     */
    private fun sendCallbackIfNeeded(callback: String?, result: JsBridgeResult) {
        // `hasCallback` rules out null here, so the `!!` below cannot throw.
        if (!hasCallback(callback)) {
            Logger.debug(TAG, "skip callback, callback=$callback")
            return
        }
        sendCallback(callback!!, result)
    }


    /**
     * 获取请求 Header
     * 供前端调用，用于获取当前应用的请求头信息。
     *
     * @param callback JS 回调函数名
     */
    @JavascriptInterface
    fun getRequestHeaders(callback: String) {
        Logger.debug(TAG, "getRequestHeaders: callback=$callback")
        // Both branches do the same work. The off-main branch posts it because reading
        // `webView.url` in `isAppPage` is a WebView call that belongs on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Pages outside the app's web base get PERMISSION_DENIED and no headers.
            if (!isAppPage()) {
                sendCallback(callback, JsBridgeResult.PERMISSION_DENIED)
                return
            }
            try {
                // `JSONObject(Map)` converts the header map into the `data` field. Any exception
                // from the provider or the conversion is answered with EXECUTE_FAILED instead of
                // SUCCESS.
                val headers: Map<String, Any> = headerProvider.headers()
                val json = JSONObject(headers)
                sendCallback(callback, JsBridgeResult.SUCCESS, json)
            } catch (e: Exception) {
                Logger.error(TAG, "getRequestHeaders e=", e)
                sendCallback(callback, JsBridgeResult.EXECUTE_FAILED)
            }
        } else {
            // If `inject` has not run, nothing is posted and the page never gets a callback.
            webView?.post {
                if (!isAppPage()) {
                    sendCallback(callback, JsBridgeResult.PERMISSION_DENIED)
                    return@post
                }
                try {
                    val headers: Map<String, Any> = headerProvider.headers()
                    val json = JSONObject(headers)
                    sendCallback(callback, JsBridgeResult.SUCCESS, json)
                } catch (e: Exception) {
                    Logger.error(TAG, "getRequestHeaders e=", e)
                    sendCallback(callback, JsBridgeResult.EXECUTE_FAILED)
                }
            }
        }
    }


    /**
     * The fields are set before registering, so the first script call already finds the view and
     * context. WebView makes an added interface visible to pages loaded after this call.
     */
    fun inject(webView: WebView) {
        Logger.info(TAG, "inject")
        this.webView = webView
        this.webViewContext = webView.context
        webView.addJavascriptInterface(this, JS_INTERFACE_NAME)
    }

    // --------------------------------
    // @JavascriptInterface methods
    // --------------------------------

    /**
     * 页面跳转唯一入口。
     *
     */
    @JavascriptInterface
    fun invoke(params: String) {
        // Delegates with a null callback, so routing happens but no result is sent back to the
        // page.
        invoke(params, null)
    }

    /**
     * Page navigation entry for `@JavascriptInterface` calls.
     */
    @JavascriptInterface
    fun navigate(params: String) {
        Logger.debug(TAG, "navigate: $params")
        // `navigate` takes no callback, so every outcome, including errors, is reported only in
        // the log.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Returns without a log when `inject` has not set the view or context.
            val view = webView ?: return
            val context = webViewContext ?: return
            try {
                // Malformed JSON throws here and ends in the catch below. A missing "command"
                // gives `optString`'s empty string, which falls through to the unknown-command
                // branch.
                val json = JSONObject(params)
                val command = json.optString("command")

                when (command) {
                    "back" -> {
                        // With no history, "back" does nothing, unlike "back_or_close".
                        if (view.canGoBack()) {
                            view.goBack()
                        }
                    }

                    "forward" -> {
                        if (view.canGoForward()) {
                            view.goForward()
                        }
                    }

                    "reload" -> {
                        view.reload()
                    }

                    "close" -> {
                        (context as? Activity)?.finish()
                    }

                    "back_or_close" -> {
                        // With history, this goes back one entry. On the first page it finishes
                        // the hosting Activity, if the context is one.
                        if (view.canGoBack()) {
                            view.goBack()
                        } else {
                            (context as? Activity)?.finish()
                        }
                    }

                    else -> {
                        Logger.warn(TAG, "navigate: unknown command")
                    }
                }
            } catch (e: Exception) {
                Logger.error(TAG, "navigate error", e)
            }
        } else {
            // Same command handling, posted to the UI thread. View and context are read again
            // inside the post, when it runs.
            webView?.post {
                val view = webView ?: return@post
                val context = webViewContext ?: return@post
                try {
                    val json = JSONObject(params)
                    val command = json.optString("command")

                    when (command) {
                        "back" -> {
                            if (view.canGoBack()) {
                                view.goBack()
                            }
                        }

                        "forward" -> {
                            if (view.canGoForward()) {
                                view.goForward()
                            }
                        }

                        "reload" -> {
                            view.reload()
                        }

                        "close" -> {
                            (context as? Activity)?.finish()
                        }

                        "back_or_close" -> {
                            if (view.canGoBack()) {
                                view.goBack()
                            } else {
                                (context as? Activity)?.finish()
                            }
                        }

                        else -> {
                            Logger.warn(TAG, "navigate: unknown command")
                        }
                    }
                } catch (e: Exception) {
                    Logger.error(TAG, "navigate error", e)
                }
            }
        }
    }

    /**
     * 用户行为埋点。
     *
     */
    @JavascriptInterface
    fun trackEvent(params: String) {
        Logger.debug(TAG, "trackEvent: $params")
        // Tracking has no callback, so parse failures and missing event names show up only in the
        // log.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                val json = JSONObject(params)
                // `optString` returns an empty string for a missing key, so this check catches an
                // absent "event" as well as an empty one.
                val eventName = json.optString("event")
                // This is null when "properties" is absent or is not an object, and null is passed
                // on to `track` as is.
                val properties = json.optJSONObject("properties")

                if (eventName.isNullOrEmpty()) {
                    Logger.warn(TAG, "trackEvent: event is null or empty")
                    return
                }

                // Resolves the tracking service through `EventBus` on every call and forwards the
                // name and properties.
                EventBus.get(TrackService::class.java).track(eventName, properties)
            } catch (e: Exception) {
                Logger.error(TAG, "trackEvent error", e)
            }
        } else {
            webView?.post {
                try {
                    val json = JSONObject(params)
                    val eventName = json.optString("event")
                    val properties = json.optJSONObject("properties")

                    if (eventName.isNullOrEmpty()) {
                        Logger.warn(TAG, "trackEvent: event is null or empty")
                        return@post
                    }

                    EventBus.get(TrackService::class.java).track(eventName, properties)
                } catch (e: Exception) {
                    Logger.error(TAG, "trackEvent error", e)
                }
            }
        }
    }

    /**
     * 页面跳转唯一入口。
     *
     * @param params 路由参数 JSON
     * @param callback JS 回调
     */
    @JavascriptInterface
    fun invoke(params: String, callback: String?) {
        Logger.debug(TAG, "invoke: params=$params, callback=$callback")
        // `invoke` has two identical paths: it runs directly on the main thread, otherwise it
        // posts to the WebView.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                val invokeParams =
                    try {
                        // Moshi throws on malformed JSON and returns null for the JSON text
                        // `null`. Both end in the `IllegalArgumentException` below, which the
                        // outer catch turns into PARAM_ERROR.
                        MoshiProvider.moshi()
                            .adapter<InvokeParams>(InvokeParams::class.java)
                            .fromJson(params)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    } ?: throw IllegalArgumentException("params parse failed params=$params")

                val url = invokeParams.url()
                // Missing options fall back to a default `InvokeOptions`. The `== true` checks
                // below also treat absent flags as false.
                val options = invokeParams.options() ?: InvokeOptions()
                val closeAfterDelay = options.closeAfterDelay() == true
                val reloadPage = options.reloadPage() == true


                // Without a context, routing is skipped and the page gets EXECUTE_FAILED instead
                // of PARAM_ERROR.
                val context = webViewContext ?: run {
                    Logger.warn(TAG, "invoke: context is null")
                    sendCallbackIfNeeded(callback, JsBridgeResult.EXECUTE_FAILED)
                    return
                }

                // The router reports back through this callback, possibly on another thread, so
                // the lambda re-checks the looper before touching the WebView.
                readinRouter.route(
                    context,
                    RouteRequest(
                        url = url,
                        source = RouteSource.WEB_JS_BRIDGE,
                        callback = { result: RouteResult ->
                            // 确保 sendCallback 在主线程执行
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                // Order per result: send the mapped result to the page, then
                                // reload if asked, then schedule the finish.
                                sendCallbackIfNeeded(
                                    callback,
                                    result.toJsBridgeResult()
                                )
                                if (reloadPage) {
                                    webView?.reload()
                                }
                                if (closeAfterDelay) {
                                    // The Activity finishes 500 ms later through the view's queue.
                                    // If `webView` is null at this point, no finish is scheduled.
                                    webView?.postDelayed(
                                        { (context as? Activity)?.finish() },
                                        500
                                    )
                                }
                            } else {
                                webView?.post {
                                    sendCallbackIfNeeded(
                                        callback,
                                        result.toJsBridgeResult()
                                    )
                                    if (reloadPage) {
                                        webView?.reload()
                                    }
                                    if (closeAfterDelay) {
                                        webView?.postDelayed(
                                            { (context as? Activity)?.finish() },
                                            500
                                        )
                                    }
                                }
                            }
                        }
                    )
                )
            } catch (e: Exception) {
                // This catches parse errors and anything `route` throws synchronously, all
                // reported as PARAM_ERROR. Exceptions thrown later inside the route callback are
                // not caught here.
                Logger.error(TAG, "invoke error", e)
                sendCallbackIfNeeded(callback, JsBridgeResult.PARAM_ERROR)
            }
        } else {
            // Same parsing, routing and callback steps as the main-thread branch, run once the
            // posted task executes.
            webView?.post {
                try {
                    val invokeParams =
                        try {
                            MoshiProvider.moshi()
                                .adapter<InvokeParams>(InvokeParams::class.java)
                                .fromJson(params)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        } ?: throw IllegalArgumentException("params parse failed params=$params")

                    val url = invokeParams.url()
                    val options = invokeParams.options() ?: InvokeOptions()
                    val closeAfterDelay = options.closeAfterDelay() == true
                    val reloadPage = options.reloadPage() == true

                    val context = webViewContext ?: run {
                        Logger.warn(TAG, "invoke: context is null")
                        sendCallbackIfNeeded(callback, JsBridgeResult.EXECUTE_FAILED)
                        return@post
                    }

                    readinRouter.route(
                        context,
                        RouteRequest(
                            url = url,
                            source = RouteSource.WEB_JS_BRIDGE,
                            callback = { result: RouteResult ->
                                if (Looper.myLooper() == Looper.getMainLooper()) {
                                    sendCallbackIfNeeded(
                                        callback,
                                        result.toJsBridgeResult()
                                    )
                                    if (reloadPage) {
                                        webView?.reload()
                                    }
                                    if (closeAfterDelay) {
                                        webView?.postDelayed(
                                            { (context as? Activity)?.finish() },
                                            500
                                        )
                                    }
                                } else {
                                    // Moves the result handling onto the UI thread when the router
                                    // calls back from another thread.
                                    webView?.post {
                                        sendCallbackIfNeeded(
                                            callback,
                                            result.toJsBridgeResult()
                                        )
                                        if (reloadPage) {
                                            webView?.reload()
                                        }
                                        if (closeAfterDelay) {
                                            webView?.postDelayed(
                                                { (context as? Activity)?.finish() },
                                                500
                                            )
                                        }
                                    }
                                }
                            }
                        )
                    )
                } catch (e: Exception) {
                    Logger.error(TAG, "invoke error", e)
                    sendCallbackIfNeeded(callback, JsBridgeResult.PARAM_ERROR)
                }
            }
        }
    }
}
