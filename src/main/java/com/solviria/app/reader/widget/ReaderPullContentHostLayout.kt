package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Hosts the reading content and lets the reader take its touches first (the bookmark pull):
 * the [GestureHandler] may intercept a gesture, then receives its events.
 */
class ReaderPullContentHostLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    interface GestureHandler {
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
