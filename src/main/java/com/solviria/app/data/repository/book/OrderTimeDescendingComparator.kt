/*
 * Orders books newest first, using orderTimeMillis and falling back to updatedAtMillis when it is
 * zero.
 */
package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.Book
import kotlin.comparisons.compareValues

/**
 * 降序比较器
 */
class OrderTimeDescendingComparator : Comparator<Book> {
    override fun compare(a: Book, b: Book): Int {
        // Descending: b versus a
        val orderA = if (a.orderTimeMillis != 0L) a.orderTimeMillis else a.updatedAtMillis
        val orderB = if (b.orderTimeMillis != 0L) b.orderTimeMillis else b.updatedAtMillis
        // Example: a with order 0 and update 500 against b with order 300 gives compareValues(300,
        // 500) < 0, so a sorts first.
        return compareValues(orderB, orderA)
    }
}
