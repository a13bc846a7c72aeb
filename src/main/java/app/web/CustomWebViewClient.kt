/*
 * Logs page load events for a WebView and routes SSL certificate errors to a dialog shown by the
 * hosting activity. After each page finishes loading, automatic image loading is switched back on,
 * so a page loaded with images off gets its images once it finishes. The user decides the outcome
 * of an SSL error: confirm continues the load and cancel stops it.
 */
package app.web

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.ViewDataBinding
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseActivity
import dialog.DialogButton
import dialog.DialogSection
import dialog.DialogState
import dialog.TextValue
import logging.Logger

internal open class CustomWebViewClient(
    private val activity: BaseActivity<out ViewDataBinding>
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.debug(
            WEB_TAG,
            "onPageFinished url=$url"
        )
        // Only writes the setting when it is currently off, so a finished page with images already
        // enabled leaves the settings untouched.
        view?.let {
            val settings = view.settings
            if (settings != null && !settings.loadsImagesAutomatically) {
                settings.loadsImagesAutomatically = true
            }
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Logger.debug(
            WEB_TAG,
            "onPageStarted url=$url"
        )
    }

    /**
     * Only logs the error code, description and failing URL.
     */
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Logger.debug(
            WEB_TAG,
            "onReceivedError: $errorCode, description=$description, failingUrl=$failingUrl"
        )
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // A null handler shows nothing. A non-null one is passed to the dialog, which holds it
        // until the user presses a button.
        handler?.let(::showSslErrorDialog)
    }

    /**
     * The confirm button calls proceed and the cancel button calls cancel, so the SSL handler is
     * resolved only when the user picks one.
     */
    private fun showSslErrorDialog(handler: SslErrorHandler) {
        activity.handleDialogState(
            DialogState.DialogParams(
                tag = "SSLErrorDialog",
                title = DialogSection.title().copy(
                    text = TextValue.Res(R.string.str_notification)
                ),
                message = DialogSection.message().copy(
                    text = TextValue.Res(R.string.str_error_ssl_cert_invalid)
                ),
                leftButton = DialogButton.confirm().copy(
                    text = TextValue.Res(R.string.str_confirm)
                ) { handler.proceed() },
                rightButton = DialogButton.cancel().copy(
                    text = TextValue.Res(R.string.str_cancel),
                    onClick = { handler.cancel() }
                )
            )
        )
    }

    companion object {
        const val WEB_TAG = "CustomWebViewClient"
    }
}
