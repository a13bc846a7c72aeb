package valnetro.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.solviria.feature.valnetro.api.ValneTroParams

/** The clone-method picker, called by the service with its host. */
object CloneMethodSelectDialog {
    fun showCloneMethodSelectDialog(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        params: ValneTroParams,
        onDismiss: (() -> Unit)?,
    ): Boolean = lifecycleOwner.showCloneMethodSelectDialog(context, params, onDismiss)
}

/** The dialog shown when the user already has as many cloned voices as allowed. */
object CloneVoiceLimitDialog {
    fun showCloneVoiceLimitDialog(
        lifecycleOwner: LifecycleOwner,
        context: Context,
        maxCount: Int,
        onDismiss: (() -> Unit)?,
    ) = lifecycleOwner.showCloneVoiceLimitDialog(context, maxCount, onDismiss)
}
