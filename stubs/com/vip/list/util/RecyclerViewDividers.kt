// Stands in for the list library (com.vip.list) helper that adds row dividers to a RecyclerView.
package com.vip.list.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a [dividerSize]-thick line of [color] after each row ([orientation] 1: vertical list, lines
 * across; else lines down), inset by [marginStart] and [marginEnd]; the last row gets one only
 * with [includeLast].
 */
fun RecyclerView.addDivider(
    @ColorInt color: Int,
    orientation: Int = 1,
    includeLast: Boolean = false,
    dividerSize: Int = 1,
    marginStart: Int = 0,
    marginEnd: Int = 0,
) {
    val paint = Paint().apply { this.color = color }
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        private fun hasDivider(view: View, parent: RecyclerView): Boolean {
            val position = parent.getChildAdapterPosition(view)
            val count = parent.adapter?.itemCount ?: 0
            return position != RecyclerView.NO_POSITION && (includeLast || position < count - 1)
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (!hasDivider(view, parent)) return
            if (orientation == 1) outRect.bottom = dividerSize else outRect.right = dividerSize
        }

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                if (!hasDivider(child, parent)) continue
                if (orientation == 1) {
                    val top = child.bottom.toFloat()
                    canvas.drawRect((parent.paddingLeft + marginStart).toFloat(), top,
                        (parent.width - parent.paddingRight - marginEnd).toFloat(), top + dividerSize, paint)
                } else {
                    val left = child.right.toFloat()
                    canvas.drawRect(left, (parent.paddingTop + marginStart).toFloat(),
                        left + dividerSize, (parent.height - parent.paddingBottom - marginEnd).toFloat(), paint)
                }
            }
        }
    })
}
