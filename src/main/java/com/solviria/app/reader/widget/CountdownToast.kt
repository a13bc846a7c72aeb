package com.solviria.app.reader.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** The sleep timer's countdown over the page while the menu is closed ("mm:ss"); a tap stops it. */
class CountdownToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : AppCompatTextView(context, attrs), NightModeListener {

    init {
        gravity = Gravity.CENTER
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad * 2, pad, pad * 2, pad)
        onNightModeChanged(false)
        visibility = GONE
    }

    fun show(remainingTime: String) {
        text = remainingTime
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    override fun onNightModeChanged(isNight: Boolean) {
        setBackgroundColor(if (isNight) Color.argb(0xCC, 0xEE, 0xEE, 0xEE) else Color.argb(0xCC, 0x22, 0x22, 0x22))
        setTextColor(if (isNight) Color.rgb(0x22, 0x22, 0x22) else Color.WHITE)
    }
}
