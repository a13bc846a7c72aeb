/*
 * On each down it stops the parent from intercepting. On each move it decides again from the total
 * movement since the down: sideways or equal movement keeps the parent out, more vertical movement
 * lets it take the gesture.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/** A horizontal list inside a scrolling parent: once a drag is sideways the parent may not take it. */
class NoInterceptHorizontalRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {
    private var downX = 0f
    private var downY = 0f

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // Moving 30 px across and 10 down keeps the parent out; moving 5 across and 20 down
            // lets it intercept.
            MotionEvent.ACTION_MOVE ->
                parent?.requestDisallowInterceptTouchEvent(abs(ev.x - downX) >= abs(ev.y - downY))
        }
        return super.dispatchTouchEvent(ev)
    }
}
