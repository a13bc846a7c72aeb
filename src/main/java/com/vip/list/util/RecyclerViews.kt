package com.vip.list.util

import adapter.BindingAdapter
import android.graphics.Canvas
import android.graphics.Paint
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.widget.SpaceItemDecoration

fun RecyclerView.withLayoutManager(layoutManager: RecyclerView.LayoutManager): RecyclerView =
    apply { this.layoutManager = layoutManager }

fun RecyclerView.linear(orientation: Int = RecyclerView.VERTICAL): RecyclerView =
    withLayoutManager(LinearLayoutManager(context, orientation, false))

fun RecyclerView.withItemDecoration(decoration: RecyclerView.ItemDecoration): RecyclerView =
    apply { addItemDecoration(decoration) }

/**
 * Gaps of [size] after each row (and before the first with [includeEdge]), filled with [color];
 * the fill stops [margin] short of both sides of the row.
 */
fun RecyclerView.divider(
    color: Int,
    orientation: Int = RecyclerView.VERTICAL,
    includeEdge: Boolean = false,
    size: Int = 0,
    margin: Int = 0,
): RecyclerView =
    withItemDecoration(object : SpaceItemDecoration(size, orientation, includeEdge) {
        private val paint = Paint().apply { this.color = color }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (size <= 0) return
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                if (orientation == RecyclerView.HORIZONTAL) {
                    c.drawRect(v.right.toFloat(), (v.top + margin).toFloat(), (v.right + size).toFloat(), (v.bottom - margin).toFloat(), paint)
                } else {
                    c.drawRect((v.left + margin).toFloat(), v.bottom.toFloat(), (v.right - margin).toFloat(), (v.bottom + size).toFloat(), paint)
                }
            }
        }
    })

/** The same gaps, their size given as [space]. */
fun RecyclerView.divider(color: Int, orientation: Int = RecyclerView.VERTICAL, includeEdge: Boolean = false, space: Int): RecyclerView =
    divider(color, orientation, includeEdge, size = space)

/** Makes a [BindingAdapter], lets [block] register its type and binder, and sets it on the list. */
fun <T> RecyclerView.set(block: BindingAdapter<T>.() -> Unit): BindingAdapter<T> =
    BindingAdapter<T>().apply(block).also { adapter = it }
