package com.solviria.app.page.search.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

/** A fade mask over scrolling text: a left-to-right gradient of the given colours. */
class GradientMaskView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    fun setHorizontalColors(colors: IntArray) {
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors)
    }
}
