/*
 * Passes WebView page events to the hosting activity. Progress values and usable page titles reach
 * the screen through the two callbacks given at construction. JavaScript alerts are shown through
 * the activity's dialog system instead of the WebView's own alert. A fixed poster replaces the
 * default video poster, and geolocation requests are answered without asking the user.
 */
package app.web

import android.graphics.Bitmap
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.databinding.ViewDataBinding
import com.readify.app.cn.R
import com.solviria.app.core.base.activity.BaseActivity
import dialog.DialogButton
import dialog.DialogSection
import dialog.DialogState
import dialog.TextValue
import logging.Logger

internal class CustomWebChromeClient(
    private val activity: BaseActivity<out ViewDataBinding>,
    private val onProgressChanged: (Int) -> Unit,
    private val onReceivedTitle: (String) -> Unit
) : WebChromeClient() {
    /**
     * A new ARGB_8888 bitmap starts fully transparent, so the WebView shows an empty 1x1 poster
     * instead of its default one.
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // Grants location access to the requesting origin. Retain is false, so the grant is not
        // remembered for later requests.
        callback?.invoke(origin, true, false)
        super.onGeolocationPermissionsShowPrompt(origin, callback)
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        // A null or blank message returns false, which leaves the alert to the WebView's default
        // handling.
        return if (message.isNullOrBlank()) {
            Logger.warn(
                WEB_TAG,
                "onJsAlert: message is $message"
            )
            false
        } else {
            // Returning true tells the WebView the app handles the alert. The page's pending alert
            // is resolved only when the dialog button runs its click action.
            activity.handleDialogState(
                DialogState.DialogParams(
                    tag = "JsAlertDialog",
                    title = DialogSection.title().copy(
                        text = TextValue.Res(R.string.str_notification)
                    ),
                    message = DialogSection.message().copy(
                        text = TextValue.Text(message)
                    ),
                    leftButton = DialogButton.confirm().copy(text = TextValue.Res(R.string.str_confirm)) {
                        result?.cancel()
                    }
                )
            )
            true
        }

    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        Logger.debug(WEB_TAG, "onReceivedTitle: title=$title")
        if (!title.isNullOrEmpty()) {
            if (title.startsWith("http")) {
                Logger.warn(WEB_TAG, "onReceivedTitle: title is url, no need to show in titleBar")
            } else {
                onReceivedTitle(title)
            }
        }
    }

    companion object {
        const val WEB_TAG = "CustomWebChromeClient"
    }
}
