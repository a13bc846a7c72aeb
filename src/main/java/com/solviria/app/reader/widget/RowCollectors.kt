package com.solviria.app.reader.widget

import android.view.View

/**
 * A voice row's collectors run in the reader activity's scope. [stop] cancels them while the row
 * is off the window; when it returns, the last bind runs again to start them anew.
 */
internal class RowCollectors(itemView: View, private val stop: () -> Unit) {
    private var rebind: (() -> Unit)? = null
    private var stopped = false

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (stopped) {
                    stopped = false
                    rebind?.invoke()
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                stop()
                stopped = true
            }
        })
    }

    /** Called by each bind with the call that repeats it. */
    fun bound(rebind: () -> Unit) {
        this.rebind = rebind
        stopped = false
    }
}
