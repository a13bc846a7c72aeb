/*
 * Lets the user drag a dialog's view downward with a finger and dismisses the fragment when the
 * finger is released more than 250 px below the press point. Shorter drags animate the view back
 * over 200 ms. Events arrive either through this object as a touch listener or through
 * dispatchTouch. dispatchTouch sets the start point when it is unset, and resetDragStart clears it
 * so the next forwarded event sets it again.
 */
package telsaria

import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment

class DialogDragDismissListener(
    private val dialogFragment: DialogFragment
) : View.OnTouchListener {
    /**
     * 0f also stands for "not set", which dispatchTouch checks before forwarding.
     */
    private var startRawY = 0f
    private var lastDragY = 0f
    private val dismissThreshold = 250f

    /**
     * 重置拖拽起点
     */
    fun resetDragStart() {
        startRawY = 0f
    }

    /**
     * 手动转发触摸事件
     */
    fun dispatchTouch(v: View, event: MotionEvent) {
        // 确保第一个事件初始化 startRawY
        if (startRawY == 0f) startRawY = event.rawY
        onTouch(v, event)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startRawY = event.rawY
                return true // 消费 DOWN 事件
            }

            MotionEvent.ACTION_MOVE -> {
                lastDragY = event.rawY - startRawY
                // 仅在向下拖动时跟随手指平移
                if (lastDragY > 0) {
                    v.translationY = lastDragY
                }
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Example: pressing at rawY 400 and releasing at 700 gives 300 > 250, so the
                // dialog is dismissed; releasing at 600 gives 200, so the view springs back.
                if (lastDragY > dismissThreshold) {
                    dialogFragment.dismiss()
                } else {
                    v.animate().translationY(0f).setDuration(200).start()
                }
                lastDragY = 0f
                return true
            }
        }
        return false
    }

    companion object
}
