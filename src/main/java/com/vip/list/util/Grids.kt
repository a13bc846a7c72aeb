package com.vip.list.util

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Lays the list out in [spanCount] columns. */
fun RecyclerView.grid(spanCount: Int): RecyclerView = withLayoutManager(GridLayoutManager(context, spanCount))

fun RecyclerView.decorate(decoration: RecyclerView.ItemDecoration): RecyclerView = withItemDecoration(decoration)

/** Readies a plain vertical list (its adapter is set by the caller). */
fun RecyclerView.setup(): RecyclerView = linear()
