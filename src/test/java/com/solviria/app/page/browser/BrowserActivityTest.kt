/*
 * Sends a web link through the app's route handler and checks that the browser page loads it. It
 * also checks how the page's JavaScript bridge answers a request for the request headers.
 * headersAnswer opens BrowserActivity on a URL, calls the bridge's getRequestHeaders by reflection
 * with a callback name, runs the main looper and returns the last script the web view evaluated.
 * For the app's own web base URL the answer calls the callback with code 0 and includes
 * x-device-id. For another host it calls back with code 4 and no device id. A callback that is not
 * a plain name gets no script.
 */
package com.solviria.app.page.browser

import android.webkit.WebView
import app.router.RouteRequest
import com.readify.app.cn.R
import com.solviria.app.data.router.RouteResult
import com.solviria.app.data.router.RouteSource
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import com.solviria.app.data.manager.DomainManager
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull

/** A web link through the app's router opens the browser page, which loads it. */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aWebLinkOpensTheBrowserPageOnIt() {
        val app = RuntimeEnvironment.getApplication()
        val url = "https://example.org/help?immersive=0"
        var result: RouteResult? = null
        // The callback result is read directly after route returns, so the route must report it
        // before returning.
        AppOnBackend.container().routeHandler().route(app, RouteRequest(url, RouteSource.BANNER_CLICK, callback = { result = it }))
        assertEquals(RouteResult.SUCCESS, result)
        // Waits for the activity intent the router started, then builds the page from it.
        val intent = awaitOnMain { shadowOf(app).nextStartedActivity }
        val page = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
        // The web view must load the exact URL, query string included.
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    /** The script the page's bridge runs back in it when the page asks for the request headers with [callback]. */
    private fun headersAnswer(url: String, callback: String): String? {
        val app = RuntimeEnvironment.getApplication()
        val intent = android.content.Intent(app, BrowserActivity::class.java).putExtra(BrowserActivity.KEY_URL, url)
        val web = shadowOf(Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.webView))
        val bridge = web.getJavascriptInterface("readifyBridge")
        // Called by reflection, since getJavascriptInterface hands the bridge back only as an
        // Object.
        bridge.javaClass.getMethod("getRequestHeaders", String::class.java).invoke(bridge, callback)
        // The answer script is run on the main thread, so the looper is run before the last script
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return web.lastEvaluatedJavascript
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheRequestHeadersAndOnlyANamedCallbackIsCalled() {
        val own = headersAnswer(DomainManager.getWebBaseUrl() + "/activity/check-in/badge?immersive=1", "onHeaders")!!
        assertTrue(own.contains("onHeaders({\"code\":0") && own.contains("x-device-id"))
        val other = headersAnswer("https://example.org/help", "onHeaders")!!
        assertTrue(other.contains("onHeaders({\"code\":4") && !other.contains("x-device-id"))
        // A callback that carries extra script is refused outright: nothing is evaluated, so the
        // result is null.
        assertNull(headersAnswer(DomainManager.getWebBaseUrl() + "/activity", "alert(document.cookie);onHeaders"))
    }
}
