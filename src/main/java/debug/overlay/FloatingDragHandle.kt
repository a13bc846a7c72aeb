/*
 * Shows a small clickable overlay handle through WindowManager. show gets the window manager and
 * builds the TextView only when they are missing, then adds the view with layout params from
 * FloatingWindowParams. removeHandleView detaches the view and drops it, so the next show rebuilds
 * it. A click runs the callback most recently set with setClickCallback, so the callback may be
 * set before or after show.
 */
package debug.overlay

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.zenvivo.hxcbas.R
import floatwindow.FloatingWindowParams

/**
 * 拖拽把手悬浮球
 */
class FloatingDragHandle(private val context: Context) {

    private var windowManager: WindowManager? = null
    private var clickCallback: (() -> Unit)? = null

    private val layoutParams: WindowManager.LayoutParams =
        FloatingWindowParams.createLayoutParams()

    private var handleView: TextView? = null

    private fun createHandleView() {
        val dm = context.resources.displayMetrics
        // Converts 40dp to pixels. For example, a density of 2.75 gives 40 × 2.75 = 110 px, and
        // toInt truncates any fraction.
        val sizePx = (40 * dm.density).toInt() // 40dp

        handleView = TextView(context).apply {
            text = "⋮"
            textSize = 20f
            setTextColor(
                androidx.core.content.ContextCompat.getColor(context, R.color.debug_cyan)
            )
            gravity = Gravity.CENTER
            layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
            background = androidx.core.content.ContextCompat.getDrawable(
                context, R.drawable.bg_drag_handle
            )
            setOnClickListener {
                clickCallback?.invoke()
            }
        }
    }

    fun show() {
        if (windowManager == null) {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        }

        if (handleView == null) {
            createHandleView()
        }

        // Any exception from addView is printed and swallowed, so show never throws to its caller.
        try {
            handleView?.let { windowManager?.addView(it, layoutParams) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun removeHandleView() {
        try {
            handleView?.let {
                windowManager?.removeView(it)
                // The reference is cleared only after removeView returns, so a failed removal
                // keeps it.
                handleView = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setClickCallback(callback: () -> Unit) {
        clickCallback = callback
    }

    companion object
}
