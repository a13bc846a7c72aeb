package com.vip.list.util

import androidx.recyclerview.widget.RecyclerView
import listadapter.MultiTypeBindingAdapter

/** Makes a [MultiTypeBindingAdapter], lets [block] register its rows, and sets it on the list. */
fun <T> RecyclerView.setup(hasFixedSize: Boolean = false, block: MultiTypeBindingAdapter<T>.() -> Unit): MultiTypeBindingAdapter<T> {
    setHasFixedSize(hasFixedSize)
    return MultiTypeBindingAdapter<T>().apply(block).also { adapter = it }
}
