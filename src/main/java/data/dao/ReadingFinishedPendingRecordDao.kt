/*
 * Room DAO for pending records of finished reading, keyed by day and book. It inserts with
 * replace, reads records by a set of businessReadyState values, and deletes records for one day
 * and book or for a whole book.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity

@Dao
interface ReadingFinishedPendingRecordDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadingFinishedPendingRecordEntity)

    /**
     * Returns rows in ascending id order. An empty state list matches no rows.
     */
    @Query(
        "SELECT * FROM reading_finished_pending_record " +
            "WHERE businessReadyState IN (:businessReadyStates) " +
            "ORDER BY id ASC"
    )
    suspend fun getByBusinessReadyStates(businessReadyStates: List<Int>): List<ReadingFinishedPendingRecordEntity>

    /**
     * Removes only the record of that day for that book. Other days of the same book remain.
     */
    @Query("DELETE FROM reading_finished_pending_record WHERE day = :day AND bookId = :bookId")
    suspend fun deleteByDayAndBookId(day: String, bookId: String)

    @Query("DELETE FROM reading_finished_pending_record WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)
}
