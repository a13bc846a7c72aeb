package permission

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.core.permission.permissionimpls.AppPermission

/**
 * Asks for [AppPermission]s. Granted at once calls back at once; otherwise the request is made and
 * the answer is read when the activity resumes from the prompt or settings page.
 */
object PermissionRequester {
    fun request(
        activity: AppCompatActivity,
        permission: AppPermission,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        if (permission.isGranted(activity)) {
            onGranted()
            return
        }
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var paused = false

            override fun onPause(owner: LifecycleOwner) {
                paused = true
            }

            override fun onResume(owner: LifecycleOwner) {
                if (!paused) return
                activity.lifecycle.removeObserver(this)
                if (permission.isGranted(activity)) onGranted() else onDenied()
            }
        })
        permission.request(activity)
    }
}
