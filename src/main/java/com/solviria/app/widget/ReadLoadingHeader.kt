/*
 * Builds a pull-to-refresh header for the SmartRefreshLayout library that shows only a spinner
 * centered in the header.
 */
package com.solviria.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/** Pull-to-refresh header of the app's lists: a spinner. */
class ReadLoadingHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SimpleComponent(context, attrs, 0), RefreshHeader {

    init {
        gravity = Gravity.CENTER
        // This is 24 dp in pixels: on a display density of 3.0 it is 72 px, and toInt truncates
        // any fraction.
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(ProgressBar(context), RelativeLayout.LayoutParams(size, size).apply { addRule(CENTER_IN_PARENT) })
        minimumHeight = (56 * resources.displayMetrics.density).toInt()
    }
}
