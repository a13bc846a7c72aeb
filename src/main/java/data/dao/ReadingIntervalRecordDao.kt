/*
 * Room DAO for reading intervals, each with a startTime, an endTime and a stored durationMs.
 * insert opens a record, updateEndTime extends it while it is still in the active status, and
 * finish closes it with a final status and pendingStatus. Records can be read or deleted by
 * pendingStatus and businessReadyState. sumDurationByDayRange adds up the reading time of one day,
 * cutting intervals at the day's end.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ReadingIntervalRecordEntity

@Dao
interface ReadingIntervalRecordDao {

    /**
     * Returns the row id of the inserted record, which the caller passes to finish and
     * updateEndTime.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadingIntervalRecordEntity): Long

    @Query("SELECT * FROM reading_interval_record WHERE id = :id")
    suspend fun getById(id: Long): ReadingIntervalRecordEntity?

    @Query(
        "SELECT * FROM reading_interval_record " +
            "WHERE pendingStatus = :pendingStatus " +
            "AND businessReadyState IN (:businessReadyStates) " +
            "ORDER BY id ASC"
    )
    /**
     * Both filters must match. Results come in ascending id order.
     */
    suspend fun getByPendingStatus(
        pendingStatus: Int,
        businessReadyStates: List<Int>
    ): List<ReadingIntervalRecordEntity>

    /**
     * durationMs never goes negative. With startTime 1000 and endTime 4000 it is 3000. With
     * endTime 900 it is 0. updatedAt also becomes endTime.
     */
    @Query(
        "UPDATE reading_interval_record " +
            "SET endTime = :endTime, status = :activeStatus, " +
            "durationMs = CASE WHEN :endTime > startTime THEN :endTime - startTime ELSE 0 END, " +
            "updatedAt = :endTime, " +
            "pendingStatus = :pendingStatus " +
            "WHERE id = :id"
    )
    suspend fun finish(id: Long, endTime: Long, activeStatus: Int, pendingStatus: Int)

    /**
     * Updates only a row whose status still equals activeStatus, so a record whose status has
     * changed keeps its end time.
     */
    @Query(
        "UPDATE reading_interval_record " +
            "SET endTime = :endTime, " +
            "durationMs = CASE WHEN :endTime > startTime THEN :endTime - startTime ELSE 0 END, " +
            "updatedAt = :endTime " +
            "WHERE id = :id AND status = :activeStatus"
    )
    suspend fun updateEndTime(id: Long, endTime: Long, activeStatus: Int)

    /**
     * Deletes only rows that match both status and pendingStatus.
     */
    @Query("DELETE FROM reading_interval_record WHERE status = :activeStatus AND pendingStatus = :pendingStatus")
    suspend fun deleteByStatus(activeStatus: Int, pendingStatus: Int)

    @Query("DELETE FROM reading_interval_record WHERE pendingStatus = :pendingStatus")
    suspend fun deleteByPendingStatus(pendingStatus: Int)

    @Query("DELETE FROM reading_interval_record WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * Counts only intervals that start within [dayStart, dayEnd), have pendingStatus 0 and have
     * businessReadyState 0 or 1. An interval with no end, or one that ends after dayEnd, is cut at
     * dayEnd. With dayEnd 86400000, startTime 86000000 and a null endTime, it adds 400000.
     * COALESCE returns 0 when no row matches.
     */
    @Query(
        "SELECT COALESCE(SUM(CASE " +
            "WHEN startTime IS NULL OR startTime < :dayStart THEN 0 " +
            "WHEN endTime IS NULL OR endTime > :dayEnd THEN :dayEnd - startTime " +
            "ELSE durationMs END), 0) " +
            "FROM reading_interval_record " +
            "WHERE status IN (:statuses) " +
            "AND pendingStatus = 0 " +
            "AND businessReadyState IN (0, 1) " +
            "AND startTime >= :dayStart " +
            "AND startTime < :dayEnd"
    )
    suspend fun sumDurationByDayRange(
        dayStart: Long,
        dayEnd: Long,
        statuses: List<Int>
    ): Long
}
