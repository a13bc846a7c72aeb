package delegate

import android.view.MotionEvent
import android.view.ViewConfiguration
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import kotlin.math.abs
import readconfig.ClickToPageSettings

/**
 * Turns the pages of [readView] on touch: a swipe turns towards its direction; a tap goes to the
 * view's tap handler (the navigator), else one on the left or right third turns back or forward
 * when tap turning is on, and one in the middle goes to the host; a long press selects the word
 * under it. This one turns at once.
 */
open class PageDelegate(protected val readView: ReadView) {
    private val touchSlop = ViewConfiguration.get(readView.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var longPressed = false
    private val longPress = Runnable { longPressed = readView.selectWordAt(downX, downY) }

    open val isRunning: Boolean get() = false

    open fun turnForward(speed: Int): Boolean = readView.fillPage(forward = true)

    open fun turnBackward(speed: Int): Boolean = readView.fillPage(forward = false)

    open fun onTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                longPressed = false
                readView.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_MOVE ->
                if (abs(event.x - downX) > touchSlop || abs(event.y - downY) > touchSlop) readView.removeCallbacks(longPress)
            MotionEvent.ACTION_CANCEL -> readView.removeCallbacks(longPress)
            MotionEvent.ACTION_UP -> {
                readView.removeCallbacks(longPress)
                if (isRunning || longPressed) return true
                val dx = event.x - downX
                val speed = readView.defaultAnimationSpeed
                val tapTurns = ClickToPageSettings.supported
                when {
                    abs(dx) > touchSlop && abs(dx) >= abs(event.y - downY) ->
                        if (dx < 0) turnForward(speed) else turnBackward(speed)
                    readView.onTap?.invoke(event.x, event.y) == true -> Unit
                    tapTurns && event.x < readView.width / 3f -> turnBackward(speed)
                    tapTurns && event.x > readView.width * 2 / 3f -> turnForward(speed)
                    else -> readView.callback?.onCenterTap()
                }
            }
        }
        return true
    }
}
