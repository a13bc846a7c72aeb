/*
 * Checks two routing paths. MethodDispatcher serves built-in and added bridge methods and answers
 * bad or unknown calls with error codes. ActionRouter hands each action request to a handler that
 * takes it and reports UNSUPPORTED when none does, while ImportActionHandler emits its UI action
 * on a shared dispatcher.
 */
package bridge

import android.app.Activity
import android.content.Context
import callback.BridgeCallback
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import com.solviria.app.data.router.action.ActionRequest
import com.solviria.app.data.router.action.ActionRouter
import com.solviria.app.data.router.action.UiAction
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import com.solviria.app.data.router.action.handler.ImportActionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import response.BridgeResponse

@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    /**
     * The helper reads the response right after dispatch returns, so it needs the callback to have
     * run by then; otherwise the !! throws.
     */
    private fun call(dispatcher: MethodDispatcher, payload: Map<String, Any?>): BridgeResponse {
        var response: BridgeResponse? = null
        dispatcher.dispatch(payload, "t1", null, { response = it })
        return response!!
    }

    @Test
    fun bridgeMethodsReachTheirHandlers() {
        // extraHandlers adds an "echo" method that answers with args["v"] as data under the call's
        // trace id.
        val dispatcher = MethodDispatcher(extraHandlers = mapOf("echo" to object : MethodHandler {
            override fun handle(args: Map<String, Any?>, traceId: String, activity: Activity?, callback: BridgeCallback) =
                callback.onResult(BridgeResponse.success(traceId, args["v"]))
        }))

        // getEnv needs no args and answers with a map that holds the channel.
        val env = call(dispatcher, mapOf("method" to "getEnv"))
        assertEquals("cnofficial", (env.data as Map<*, *>)["channel"])
        assertEquals("x", call(dispatcher, mapOf("method" to "echo", "args" to mapOf("v" to "x"))).data)
        // A payload with no "method" key is a bad request, while a named method with no handler is
        // not found.
        assertEquals(BridgeResponse.BAD_REQUEST, call(dispatcher, mapOf("args" to emptyMap<String, Any>())).code)
        assertEquals(BridgeResponse.NOT_FOUND, call(dispatcher, mapOf("method" to "nope")).code)
    }

    @Test
    fun actionsRunTheFirstHandlerThatTakesThem() = runBlocking {
        // The scope is never cancelled by the test; it only hosts the handler and the UI action
        // dispatcher.
        val scope = CoroutineScope(Dispatchers.Default)
        val uiActions = UiActionDispatcherImpl(scope)
        // Only the import handler is registered, so any other action name finds no taker.
        val router = ActionRouter(listOf(ImportActionHandler(scope, uiActions)))
        val context: Context = RuntimeEnvironment.getApplication()
        val results = mutableListOf<RouteResult>()
        // Undispatched: the collector subscribes before the actions are sent.
        val received = async(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { withTimeout(2000) { uiActions.actions.first() } }

        // The import request is taken by ImportActionHandler, which sends OpenImport through
        // uiActions and reports SUCCESS.
        router.execute(context, ActionRequest("import", RouteSource.WEB_JS_BRIDGE, emptyMap()) { results += it })
        // "share" has no handler, so the router reports UNSUPPORTED to this request's callback.
        router.execute(context, ActionRequest("share", RouteSource.EXTERNAL_SCHEME, emptyMap()) { results += it })

        // The awaited value is the first action emitted, bounded by the 2000 ms timeout set above.
        assertEquals(UiAction.OpenImport, received.await())
        // Each request reports exactly one result, and the results arrive in the order the
        // requests were sent.
        assertEquals(listOf(RouteResult.SUCCESS, RouteResult.UNSUPPORTED), results)
    }
}
