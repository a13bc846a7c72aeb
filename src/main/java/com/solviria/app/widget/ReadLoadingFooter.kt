/*
 * A load-more footer for SmartRefreshLayout lists: a centered spinner and a hidden "no more" line
 * inside one RelativeLayout-based component. The refresh layout calls setNoMoreData to switch
 * between them. The footer is at least 48 dp tall.
 */
package com.solviria.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.readify.app.cn.R
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.simple.SimpleComponent

/** Load-more footer of the app's lists: a spinner, or a line saying the list has ended. */
class ReadLoadingFooter @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SimpleComponent(context, attrs, 0), RefreshFooter {

    private val progress = ProgressBar(context)
    private val noMoreText = TextView(context).apply {
        setText(R.string.screens_no_more)
        visibility = View.GONE
    }

    init {
        // A 24 dp square spinner, e.g. 72 px at density 3. Both children are centered, so
        // whichever one is visible sits in the middle.
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(progress, RelativeLayout.LayoutParams(size, size).apply { addRule(CENTER_IN_PARENT) })
        addView(noMoreText, RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { addRule(CENTER_IN_PARENT) })
        minimumHeight = (48 * resources.displayMetrics.density).toInt()
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        progress.visibility = if (noMoreData) View.GONE else View.VISIBLE
        noMoreText.visibility = if (noMoreData) View.VISIBLE else View.GONE
        // Returning true tells the refresh layout that this footer shows the no-more state itself.
        return true
    }
}
