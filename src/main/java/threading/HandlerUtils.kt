package threading

import android.os.Handler
import android.os.Looper

object HandlerUtils {
    /** Runs [task] now when already on [handler]'s thread, else posts it there. */
    @JvmStatic
    fun runOnHandler(handler: Handler, task: Runnable) {
        if (Looper.myLooper() == handler.looper) task.run() else handler.post(task)
    }
}
