package com.vip.list.util

import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.widget.SpaceItemDecoration

/**
 * A [size]-thick line of [color] after each row, inset by [marginStart] and [marginEnd]; after the
 * last row only with [showLast]. [orientation] 0: lines across a vertical list, else lines down.
 */
fun RecyclerView.divider(
    color: Int,
    orientation: Int = 0,
    size: Int = 1,
    showLast: Boolean,
    marginStart: Int = 0,
    marginEnd: Int = 0,
): RecyclerView = apply {
    addDivider(color, if (orientation == 0) 1 else 0, showLast, size, marginStart, marginEnd)
}

/** A gap of [size] between the rows. */
fun RecyclerView.spacing(size: Int): RecyclerView = withItemDecoration(SpaceItemDecoration(size))
