/*
 * Stores and clears pending "reading finished" records, keyed by day and bookId, in
 * reading_finished_pending_record through DaoSql. insert replaces any conflicting row. The read
 * returns records whose businessReadyState is in a given set, oldest id first.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity

/** Room's implementation of [ReadingFinishedPendingRecordDao], written by hand. */
class ReadingFinishedPendingRecordDao_Impl(private val db: RoomDatabase) : ReadingFinishedPendingRecordDao {
    /**
     * When record.id is 0, the id column is left out of the insert, so the database supplies its
     * value instead of storing 0.
     */
    override suspend fun insert(record: ReadingFinishedPendingRecordEntity) {
        DaoSql.insertAll(
            db, "reading_finished_pending_record", "REPLACE",
            listOf(
                listOfNotNull(
                    ("id" to record.id).takeIf { record.id != 0L }, "day" to record.day, "bookId" to record.bookId,
                    "businessReadyState" to record.businessReadyState, "createdAt" to record.createdAt,
                ),
            ),
        )
    }

    /**
     * The state list expands to one ? per value. Ordering by id ascending returns records in
     * insert order when ids increase.
     */
    override suspend fun getByBusinessReadyStates(businessReadyStates: List<Int>): List<ReadingFinishedPendingRecordEntity> =
        DaoSql.list(
            db,
            "SELECT * FROM reading_finished_pending_record WHERE businessReadyState IN (:businessReadyStates) ORDER BY id ASC",
            mapOf("businessReadyStates" to businessReadyStates),
        ) {
            ReadingFinishedPendingRecordEntity(
                id = it.long("id"), day = it.text("day"), bookId = it.text("bookId"),
                businessReadyState = it.int("businessReadyState"), createdAt = it.long("createdAt"),
            )
        }

    /**
     * Removes only the record matching both day and bookId.
     */
    override suspend fun deleteByDayAndBookId(day: String, bookId: String) = DaoSql.exec(
        db, "DELETE FROM reading_finished_pending_record WHERE day = :day AND bookId = :bookId",
        mapOf("day" to day, "bookId" to bookId),
    )

    override suspend fun deleteByBookId(bookId: String) =
        DaoSql.exec(db, "DELETE FROM reading_finished_pending_record WHERE bookId = :bookId", mapOf("bookId" to bookId))
}
