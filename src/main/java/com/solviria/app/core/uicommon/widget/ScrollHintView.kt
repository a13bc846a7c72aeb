package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** A hint under a list that more rows scroll: shown while the list rests, faded while it scrolls. */
class ScrollHintView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    fun setScrollIdle(idle: Boolean) {
        animate().alpha(if (idle) 1f else 0f).setDuration(150L).start()
    }
}
