/*
 * Turns a downward pull on a dialog's scrollable content into a dismiss gesture, but only while
 * that content is already at its top. The callback receives true when the child should keep
 * handling scrolling and false while this listener takes over the pull. On release, a pull longer
 * than 250 px dismisses the fragment; a shorter one animates gestureRootView back to translation
 * 0. The listener never moves the view during a drag itself; it only resets it on release.
 */
package telsaria

import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment

class ScrollableDismissTouchListener(
    private val dialogFragment: DialogFragment,
    private val scrollableView: View,           // 滚动视图
    private val gestureRootView: View,          // 弹窗根布局（松手未关闭时回弹）
    private val onConsumedScroll: (Boolean, MotionEvent) -> Unit // 回调事件
) : View.OnTouchListener {

    private var startRawY = 0f
    private var dragging = false

    // 下拉关闭阈值
    private val dismissThreshold = 250.0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 记录初始值
                startRawY = event.rawY
                // Each gesture starts as a drag that has not begun, so state from an earlier
                // gesture carries nothing forward.
                dragging = false
                onConsumedScroll(true, event)
                return false // 不消费 DOWN 事件
            }

            MotionEvent.ACTION_MOVE -> {
                val currentRawY = event.rawY
                val deltaY = currentRawY - startRawY

                // 检查是否"已经滚动到顶部"并且 手指正在往下拉动 (deltaY > 0)
                if (!scrollableView.canScrollVertically(-1) && deltaY > 0) {
                    // 标记为拖拽，并通知回调
                    dragging = true
                    onConsumedScroll(false, event)

                    return true // 消费此事件
                } else {
                    // 否则让子 View 继续滚动
                    onConsumedScroll(true, event)
                    return false // 不消费此事件
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A release without a drag falls through and returns false, which leaves the event
                // to the child for clicks or flings.
                if (dragging) {
                    val finalDeltaY = event.rawY - startRawY
                    // Example: pressing at 300 and releasing at 600 gives 300 > 250, so the dialog
                    // is dismissed.
                    if (finalDeltaY > dismissThreshold) {
                        // 超过阈值，关闭 Dialog
                        dialogFragment.dismiss()
                    } else {
                        // 未超过阈值，动画回弹到原位
                        gestureRootView.animate().translationY(0f).start()
                    }
                    dragging = false
                    // 通知回调拖拽结束
                    onConsumedScroll(true, event)
                    return true // 消费 UP 事件
                }
            }
        }
        // 默认情况下不消费事件
        return false
    }
}
