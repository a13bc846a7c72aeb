package com.solviria.app.reader.data.bookstate.repository

import app.reader.ReaderBookStateEntity
import java.util.concurrent.ConcurrentHashMap

/** The reader's state per book (whether it reads as a novel, by which rule version). */
class BookStateRepository {
    private val states = ConcurrentHashMap<String, ReaderBookStateEntity>()

    /** A deleted book's state goes with it. */
    suspend fun deleteByBookId(bookId: String) {
        states.remove(bookId)
    }
}
