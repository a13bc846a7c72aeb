package com.vip.list.util

import androidx.recyclerview.widget.RecyclerView
import listadapter.BookListAdapter

/** Sets [layoutManager] on the list, as the home pages name it. */
fun RecyclerView.bindLayoutManager(layoutManager: RecyclerView.LayoutManager): RecyclerView = withLayoutManager(layoutManager)

fun RecyclerView.applyLayoutManager(layoutManager: RecyclerView.LayoutManager): RecyclerView = withLayoutManager(layoutManager)

/** Makes the shelf's [BookListAdapter], lets [block] register its rows, and sets it on the list. */
fun RecyclerView.setMore(hasFixedSize: Boolean = false, block: BookListAdapter.() -> Unit): BookListAdapter {
    setHasFixedSize(hasFixedSize)
    return BookListAdapter().apply(block).also { adapter = it }
}
