/*
 * Builds window parameters for a wrap-content overlay pinned to the top end corner, which takes no
 * focus.
 */
package floatwindow

import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager

/** Window parameters for a small overlay view floating over other apps. */
object FloatingWindowParams {

    fun createLayoutParams(): WindowManager.LayoutParams = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a window drawn over other apps must use the application overlay
            // type.
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        },
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        // End follows the layout direction, so the corner flips in right-to-left locales.
        gravity = Gravity.TOP or Gravity.END
    }
}
