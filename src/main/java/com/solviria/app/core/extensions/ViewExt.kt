package com.solviria.app.core.extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solviria.app.core.R

/** [value] dp in pixels, rounded. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

/** [value] dp in pixels, rounded. */
fun View.dp(value: Int): Int = context.dp(value)

/** The checked flag kept in the view's tag, or null when none was set. */
fun View.getCheckedTag(): Boolean? = getTag(R.id.core_tag_checked) as? Boolean

fun View.setCheckedTag(checked: Boolean) = setTag(R.id.core_tag_checked, checked)

/** Scrolls a scrollable text view to its last line. */
fun TextView.scrollToBottom() {
    val layout = layout ?: return
    val offset = layout.getLineTop(lineCount) - (height - totalPaddingTop - totalPaddingBottom)
    scrollTo(0, offset.coerceAtLeast(0))
}

/** Puts [drawableRes] at the start of the text, [paddingDp] from it. */
fun TextView.setStartDrawable(drawableRes: Int, paddingDp: Int) {
    val drawable = ContextCompat.getDrawable(context, drawableRes)
    setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    compoundDrawablePadding = dp(paddingDp)
}

/** Sets the width to [widthDp] dp; 0 gives a zero width. */
fun View.updateLayoutWidth(widthDp: Float) {
    val params = layoutParams ?: return
    params.width = (widthDp * resources.displayMetrics.density + 0.5f).toInt()
    layoutParams = params
}

/** Sets the start margin in pixels. */
fun View.updateLayoutMarginStart(marginPx: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.marginStart = marginPx
    layoutParams = params
}
