package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * 承载阅读内容的布局：触摸先交给页面设置的 [GestureHandler]（书签下拉），未处理的再照常分发。
 */
class ReaderPullContentHostLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface GestureHandler {
        /** True takes the rest of the gesture from the children. */
        fun onInterceptTouchEvent(event: MotionEvent): Boolean

        fun onTouchEvent(event: MotionEvent): Boolean
    }

    private var gestureHandler: GestureHandler? = null

    fun setGestureHandler(handler: GestureHandler?) {
        gestureHandler = handler
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        gestureHandler?.onInterceptTouchEvent(ev) == true || super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(event: MotionEvent): Boolean =
        gestureHandler?.onTouchEvent(event) == true || super.onTouchEvent(event)
}
