package keyboard

import android.app.Activity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Reports the soft keyboard's visibility and height from the window insets. With [useImeInset]
 * the content view is padded by the keyboard's height so its bottom stays visible.
 */
class KeyboardWatcher(private val activity: Activity, private val useImeInset: Boolean = false) {

    fun interface Listener {
        fun onVisibilityChanged(imeVisible: Boolean, imeHeight: Int)
    }

    private var listener: Listener? = null
    private var watching = true
    private var lastHeight = -1

    init {
        val content = activity.findViewById<android.view.View>(android.R.id.content)!!
        ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
            val height = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (useImeInset) view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, height)
            if (watching && height != lastHeight) {
                lastHeight = height
                listener?.onVisibilityChanged(insets.isVisible(WindowInsetsCompat.Type.ime()), height)
            }
            insets
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun resume() {
        watching = true
    }

    fun pause() {
        watching = false
        lastHeight = -1
    }
}
