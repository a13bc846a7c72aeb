/*
 * Room DAO over read_record, keyed by book name. An insert with REPLACE overwrites the book's row,
 * so the stored readTime is whatever the last insert carried.
 */
package com.solviria.reader.nativ.legado.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.reader.nativ.legado.data.entities.ReadRecord

@Dao
interface ReadRecordDao {

    /** Null when the book has no record yet. */
    @Query("SELECT readTime FROM read_record WHERE bookName = :bookName")
    suspend fun getReadTime(bookName: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadRecord)
}
