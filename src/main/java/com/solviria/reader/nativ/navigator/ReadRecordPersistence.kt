/*
 * Saves a read record for the current book, keeping its stored read time (0 if none) and setting
 * lastRead to now. It does nothing when there is no current book.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.data.entities.ReadRecord
import state.AppState
import app.readbook.ReadBookController

internal suspend fun persistReadRecord() {
    val book = ReadBookController.book ?: return
    val readRecord = AppState.readRecordDao.getReadTime(book.name)
    AppState.readRecordDao.insert(
        ReadRecord(
            bookName = book.name,
            readTime = readRecord ?: 0L,
            lastRead = System.currentTimeMillis()
        )
    )
}
