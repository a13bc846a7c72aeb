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

/** Gaps of [size] after each row (and before the first with [includeEdge]), filled with [color]. */
fun RecyclerView.divider(color: Int, orientation: Int, includeEdge: Boolean, size: Int): RecyclerView =
    withItemDecoration(object : SpaceItemDecoration(size, orientation, includeEdge) {
        private val paint = Paint().apply { this.color = color }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            if (size <= 0) return
            for (i in 0 until parent.childCount) {
                val v = parent.getChildAt(i)
                if (orientation == RecyclerView.HORIZONTAL) {
                    c.drawRect(v.right.toFloat(), v.top.toFloat(), (v.right + size).toFloat(), v.bottom.toFloat(), paint)
                } else {
                    c.drawRect(v.left.toFloat(), v.bottom.toFloat(), v.right.toFloat(), (v.bottom + size).toFloat(), paint)
                }
            }
        }
    })

/** Makes a [BindingAdapter], lets [block] register its type and binder, and sets it on the list. */
fun <T> RecyclerView.set(block: BindingAdapter<T>.() -> Unit): BindingAdapter<T> =
    BindingAdapter<T>().apply(block).also { adapter = it }
