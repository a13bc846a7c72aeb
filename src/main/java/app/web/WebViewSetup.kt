package app.web

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.WebView

/** Settings the app's web pages need: JavaScript, DOM storage and page-wide layout. */
class WebViewSetup {

    /** The hosting activity is taken for callers that have one; the settings need only the view. */
    @SuppressLint("SetJavaScriptEnabled")
    fun install(@Suppress("UNUSED_PARAMETER") activity: Activity?, webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
        }
    }
}
