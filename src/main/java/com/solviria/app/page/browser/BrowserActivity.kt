/*
 * Shows a URL in an in-app WebView, taking the url and title from the extras that
 * createLaunchRequest packs. initView copies those extras into the url and title fields and sets
 * up the title bar. initData then configures the WebView, finishes the activity if url is empty,
 * injects the JS bridge and loads the page. The back key and the title bar's back button step back
 * through the WebView history before leaving, and onDestroy tears the WebView down in a fixed
 * order.
 */
package com.solviria.app.page.browser

import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseActivity
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.di.AppContainer
import jg.CoreActivityBrowserBinding
import titleaction.TitleBarBackAction as ActionBtn
import logging.Logger
import navigation.NavigationRequest
import app.web.CustomWebChromeClient
import app.web.CustomWebViewClient
import app.web.WebViewSetup

/**
 * 通用应用内浏览器 Activity，通过 [createLaunchRequest] 启动。
 *
 * url 带 immersive=1 时隐藏标题栏。
 */
class BrowserActivity : BaseActivity<CoreActivityBrowserBinding>(R.layout.core_activity_browser) {

    private var url: String = ""
    private var title: String = ""


    /**
     * Reads the url field, so it reflects the launch url only after initView has copied it from
     * the extras. Only the exact value 1 counts: ?immersive=1 gives true and ?immersive=true gives
     * false.
     */
    private val isImmersive2: Boolean
        get() {
            return try {
                val u = Uri.parse(url)
                u.getQueryParameter("immersive") == "1"
            } catch (_: Exception) {
                false
            }
        }



    override val titleBarEnabled: Boolean
        get() = false


    override fun isImmersive(): Boolean {
            // Parses the extras directly instead of the url field, so the answer does not depend
            // on initView having run. A missing url is parsed as an empty string.
            val u = Uri.parse(intent.extras?.getString(KEY_URL) ?: "")
            return u.getQueryParameter("immersive") == "1"
        }

    override fun shouldInterceptBack(): Boolean {
        // Consumes the back event while the WebView still has history to step back through.
        // Returning false leaves back handling to the caller.
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return false
    }

    override fun initData() {
        val wv = binding.webView
        WebViewSetup().install(this, wv)

        wv.webViewClient = CustomWebViewClient(this)
        // Progress keeps the bar visible below 100 and hides it at 100. Page titles replace the
        // launch title only when the title bar is shown.
        wv.webChromeClient = CustomWebChromeClient(
            activity = this,
            onProgressChanged = { progress ->
                binding.progressBar.progress = progress
                binding.progressBar.visibility =
                    if (progress < 100)
                        View.VISIBLE
                    else
                        View.GONE
            },
            onReceivedTitle = { pageTitle ->
                if (!isImmersive2) {
                    titleBar.titleText = pageTitle
                }
            },
        )
        Logger.d(logTag, "initData: webUrl=$url")
        if (url.isEmpty()) {
            finish()
            return
        }
        // The bridge is injected only when the app's container is an AppContainer. It is injected
        // before loadUrl, so it is already present for the first page.
        val appContainer = BaseApp.getInstance().getAppContainer() as? AppContainer
        appContainer?.jsBridge()?.inject(wv)
        wv.loadUrl(url)
    }

    override fun initView() {
        intent.extras?.let { bundle ->
            url = bundle.getString(KEY_URL).orEmpty()
            title = bundle.getString(KEY_TITLE).orEmpty()
        }
        if (isImmersive2) {
            this.titleBar.visibility = View.GONE
        } else {
            this.titleBar.visibility = View.VISIBLE
            this.titleBar.titleText = this.title
        }
        // Force dark is turned off for the title bar from Android 10 on, because the back icon's
        // colour is picked by hand below from the system dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            titleBar.setForceDarkAllowed(false)
        }




        val isDarkModeEnabled = DarkModeUtil.isSystemDarkMode(this);
        val drawableId =   if (isDarkModeEnabled)
                    R.drawable.core_ic_title_bar_back_white
                else
                    R.drawable.core_ic_title_bar_back_black
        Logger.d(logTag, "initView: isDarkModeEnabled=$isDarkModeEnabled drawableId=$drawableId")
        titleBar.addAction(ActionDirection.LEFT, object : ActionBtn(
            this@BrowserActivity,
            drawableId
        ) {


            override fun onClick(v: View) {
                Logger.d(logTag, "initView: isDarkModeEnabled=$isDarkModeEnabled performAction!")
                onBackPressed();
            }
        })
    }

    override fun onDestroy() {
        val wv = binding.webView
        wv.loadUrl("about:blank")
        wv.stopLoading()
        wv.clearHistory()
        wv.clearCache(true)
        wv.removeAllViews()
        // No-op clients replace the custom ones, so late callbacks no longer reach this activity's
        // lambdas and binding.
        wv.webChromeClient = object : WebChromeClient() {}
        wv.webViewClient = object : WebViewClient() {}
        (wv.parent as? ViewGroup)?.removeView(wv)
        // The WebView is removed from its parent before destroy, as WebView.destroy expects.
        // super.onDestroy runs only after the WebView is gone.
        wv.destroy()
        super.onDestroy()
    }





    companion object {
        fun createLaunchRequest(
            url: String,
            title: String = "",
        ): NavigationRequest {

            return NavigationRequest(
                targetActivity = BrowserActivity::class.java,
                destinationArgs = bundleOf(KEY_URL to url, KEY_TITLE to title),
            )

        }
        /** 启动参数：url 中带 immersive=1 时隐藏标题栏 */
        const val KEY_URL = "url"
        const val KEY_TITLE = "title"
    }
}
