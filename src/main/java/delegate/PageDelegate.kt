package delegate

import android.view.MotionEvent
import android.view.ViewConfiguration
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlin.math.abs

/**
 * Turns the pages of [readView] on touch: a swipe turns towards its direction, a tap on the left or
 * right third turns back or forward, a tap in the middle goes to the host. This one turns at once.
 */
open class PageDelegate(protected val readView: ReadView) {
    private val touchSlop = ViewConfiguration.get(readView.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    open val isRunning: Boolean get() = false

    open fun turnForward(speed: Int): Boolean = readView.fillPage(forward = true)

    open fun turnBackward(speed: Int): Boolean = readView.fillPage(forward = false)

    open fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (isRunning) return true
                val dx = event.x - downX
                val speed = readView.defaultAnimationSpeed
                when {
                    abs(dx) > touchSlop && abs(dx) >= abs(event.y - downY) ->
                        if (dx < 0) turnForward(speed) else turnBackward(speed)
                    event.x < readView.width / 3f -> turnBackward(speed)
                    event.x > readView.width * 2 / 3f -> turnForward(speed)
                    else -> readView.callback?.onCenterTap()
                }
            }
        }
        return true
    }
}
