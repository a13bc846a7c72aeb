package com.solviria.app.reader.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 定时器倒计时提示：显示剩余时间，点击由页面处理（停止定时器）。
 */
class CountdownToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    private val textView = TextView(context).apply { gravity = Gravity.CENTER }

    init {
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        visibility = View.GONE
        onNightModeChanged(false)
    }

    /** Shows [remainingTime] (e.g. "12:30"). */
    fun show(remainingTime: String) {
        textView.text = remainingTime
        visibility = View.VISIBLE
    }

    fun showRemaining(remainingTime: String) = show(remainingTime)

    fun hide() {
        visibility = View.GONE
    }

    fun text(): CharSequence = textView.text

    override fun onNightModeChanged(isNightMode: Boolean) {
        textView.setTextColor(if (isNightMode) Color.LTGRAY else Color.DKGRAY)
    }
}
