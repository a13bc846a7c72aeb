/*
 * Shows and hides one loading dialog under a fixed tag. showLoadingDialog gives DialogUtils.show a
 * block that sets the loading style and layout and applies cancelable once the view is ready. It
 * then changes the window flags and forwards dismissal to the action's onDismiss.
 * dismissLoadingDialog closes the dialog by the same tag, and top-level wrappers expose both with
 * explicit JVM names.
 */
package dialog

import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.core.R
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import logging.Logger

fun LifecycleOwner.showLoadingDialog(action: DialogAction.ShowLoadingDialog = DialogAction.ShowLoadingDialog()) {
    val dialog = DialogUtils.show(this, LOADING_DIALOG_TAG) {
        configureLoadingDialog(action)
    }
    // The flags remove dimming, keep the window from taking focus, and let touches outside it pass
    // to the screen behind. They are skipped when getDialog() or its window is null.
    dialog.getDialog()?.window?.let { window ->
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
    }
    dialog.onDismiss {
        action.invokeOnDismiss()
    }
}

fun LifecycleOwner.dismissLoadingDialog() {
    DialogUtils.dismiss(this, LOADING_DIALOG_TAG)
}

private fun DialogAction.ShowLoadingDialog.invokeOnDismiss() {
    Logger.d(TAG, "onDismiss")
    onDismiss?.invoke()
}

private fun VipDialog.configureLoadingDialog(action: DialogAction.ShowLoadingDialog) {
    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.LoadingDialog)
    setLayoutRes(R.layout.core_view_loading_dialog)
    // cancelable is applied only once the view is ready.
    onViewReady {
        setCancelableDialog(action)
    }
}

private fun VipDialog.setCancelableDialog(action: DialogAction.ShowLoadingDialog) {
    updateCancelable(action.cancelable)
}

private const val TAG = "LoadingDialogExtensions"
private const val LOADING_DIALOG_TAG = "common_loading_dialog"

/** [showLoadingDialog] on [owner]'s screen. */
@JvmName("showLoadingDialogOn")
fun showLoadingDialog(owner: LifecycleOwner, action: DialogAction.ShowLoadingDialog = DialogAction.ShowLoadingDialog()) =
    owner.showLoadingDialog(action)

/**
 * Without this name, the wrapper and the extension would both compile to a static
 * dismissLoadingDialog(LifecycleOwner), a JVM signature clash.
 */
@JvmName("dismissLoadingDialogOn")
fun dismissLoadingDialog(owner: LifecycleOwner) = owner.dismissLoadingDialog()
