/*
 * Keeps reading-time intervals in reading_interval_record through DaoSql. insert returns the new
 * row id. finish and updateEndTime close or extend an interval and work out durationMs in SQL from
 * startTime. The delete methods filter by status codes. sumDurationByDayRange totals the time of
 * intervals that start inside a day window.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.ReadingIntervalRecordEntity

/** Room's implementation of [ReadingIntervalRecordDao], written by hand. */
class ReadingIntervalRecordDao_Impl(private val db: RoomDatabase) : ReadingIntervalRecordDao {
    /**
     * startTime and endTime may be NULL; the other columns are read as non-null.
     */
    private fun read(r: DaoSql.Row) = ReadingIntervalRecordEntity(
        id = r.long("id"), bookId = r.text("bookId"), startTime = r.longOrNull("startTime"), endTime = r.longOrNull("endTime"),
        durationMs = r.long("durationMs"), status = r.int("status"), pendingStatus = r.int("pendingStatus"),
        businessReadyState = r.int("businessReadyState"), createdAt = r.long("createdAt"), updatedAt = r.long("updatedAt"),
    )

    /**
     * When id is 0 it is left out, so the database assigns it; the returned value comes from
     * last_insert_rowid().
     */
    override suspend fun insert(record: ReadingIntervalRecordEntity): Long = DaoSql.insertAll(
        db, "reading_interval_record", "REPLACE",
        listOf(
            listOfNotNull(
                ("id" to record.id).takeIf { record.id != 0L }, "bookId" to record.bookId, "startTime" to record.startTime,
                "endTime" to record.endTime, "durationMs" to record.durationMs, "status" to record.status,
                "pendingStatus" to record.pendingStatus, "businessReadyState" to record.businessReadyState,
                "createdAt" to record.createdAt, "updatedAt" to record.updatedAt,
            ),
        ),
    )

    override suspend fun getById(id: Long): ReadingIntervalRecordEntity? =
        DaoSql.list(db, "SELECT * FROM reading_interval_record WHERE id = :id", mapOf("id" to id), ::read).firstOrNull()

    override suspend fun getByPendingStatus(pendingStatus: Int, businessReadyStates: List<Int>): List<ReadingIntervalRecordEntity> =
        DaoSql.list(
            db,
            "SELECT * FROM reading_interval_record WHERE pendingStatus = :pendingStatus " +
                "AND businessReadyState IN (:businessReadyStates) ORDER BY id ASC",
            mapOf("pendingStatus" to pendingStatus, "businessReadyStates" to businessReadyStates), ::read,
        )

    /**
     * :endTime occurs four times and is bound four times. For example, startTime 1000 and endTime
     * 4000 store durationMs 3000. An endTime at or before startTime, or a NULL startTime, stores
     * 0.
     */
    override suspend fun finish(id: Long, endTime: Long, activeStatus: Int, pendingStatus: Int) = DaoSql.exec(
        db,
        "UPDATE reading_interval_record SET endTime = :endTime, status = :activeStatus, " +
            "durationMs = CASE WHEN :endTime > startTime THEN :endTime - startTime ELSE 0 END, " +
            "updatedAt = :endTime, pendingStatus = :pendingStatus WHERE id = :id",
        mapOf("endTime" to endTime, "activeStatus" to activeStatus, "pendingStatus" to pendingStatus, "id" to id),
    )

    /**
     * Changes only rows still in activeStatus, and leaves status and pendingStatus as they are;
     * durationMs follows the same rule as finish.
     */
    override suspend fun updateEndTime(id: Long, endTime: Long, activeStatus: Int) = DaoSql.exec(
        db,
        "UPDATE reading_interval_record SET endTime = :endTime, " +
            "durationMs = CASE WHEN :endTime > startTime THEN :endTime - startTime ELSE 0 END, " +
            "updatedAt = :endTime WHERE id = :id AND status = :activeStatus",
        mapOf("endTime" to endTime, "id" to id, "activeStatus" to activeStatus),
    )

    /**
     * Both codes must match for a row to be deleted.
     */
    override suspend fun deleteByStatus(activeStatus: Int, pendingStatus: Int) = DaoSql.exec(
        db, "DELETE FROM reading_interval_record WHERE status = :activeStatus AND pendingStatus = :pendingStatus",
        mapOf("activeStatus" to activeStatus, "pendingStatus" to pendingStatus),
    )

    override suspend fun deleteByPendingStatus(pendingStatus: Int) = DaoSql.exec(
        db, "DELETE FROM reading_interval_record WHERE pendingStatus = :pendingStatus", mapOf("pendingStatus" to pendingStatus),
    )

    override suspend fun deleteByIds(ids: List<Long>) =
        DaoSql.exec(db, "DELETE FROM reading_interval_record WHERE id IN (:ids)", mapOf("ids" to ids))

    /**
     * Only rows whose startTime is in [dayStart, dayEnd), with pendingStatus 0 and
     * businessReadyState 0 or 1, are summed. An interval still open or ending after dayEnd counts
     * up to dayEnd: dayEnd 100 with startTime 90 and endTime 130 adds 10. COALESCE turns an empty
     * set into 0, so the single aggregate row always exists for first().
     */
    override suspend fun sumDurationByDayRange(dayStart: Long, dayEnd: Long, statuses: List<Int>): Long = DaoSql.list(
        db,
        "SELECT COALESCE(SUM(CASE " +
            "WHEN startTime IS NULL OR startTime < :dayStart THEN 0 " +
            "WHEN endTime IS NULL OR endTime > :dayEnd THEN :dayEnd - startTime " +
            "ELSE durationMs END), 0) " +
            "FROM reading_interval_record WHERE status IN (:statuses) AND pendingStatus = 0 " +
            "AND businessReadyState IN (0, 1) AND startTime >= :dayStart AND startTime < :dayEnd",
        mapOf("dayStart" to dayStart, "dayEnd" to dayEnd, "statuses" to statuses),
    ) { it.longAt(0) }.first()
}
