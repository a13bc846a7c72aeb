/*
 * Runs the same SQL as ReadRecordDao's annotations through DaoSql on the given database.
 */
package com.solviria.reader.nativ.legado.data.dao

import androidx.room.RoomDatabase
import com.solviria.reader.nativ.legado.data.entities.ReadRecord
import data.dao.DaoSql

/** Room's implementation of [ReadRecordDao], written by hand. */
class ReadRecordDao_Impl(private val db: RoomDatabase) : ReadRecordDao {

    /**
     * Takes the first row's first column as a Long; with no row the result is null.
     */
    override suspend fun getReadTime(bookName: String): Long? = DaoSql.list(
        db, "SELECT readTime FROM read_record WHERE bookName = :bookName", mapOf("bookName" to bookName),
    ) { it.longAt(0) }.firstOrNull()

    override suspend fun insert(record: ReadRecord) {
        // One row with all three columns, conflict mode REPLACE to match the interface's
        // onConflict.
        DaoSql.insertAll(
            db, "read_record", "REPLACE",
            listOf(listOf("bookName" to record.bookName, "readTime" to record.readTime, "lastRead" to record.lastRead)),
        )
    }
}
