/*
 * Room DAO for per-day reading statistics kept for guest users, one row per dayStr. It offers
 * lookup by day, reads of all rows or of an inclusive day range, the latest row with status 1,
 * replacing upsert and a full clear.
 */
package data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.GuestReadingDailyStatEntity

@Dao
interface GuestReadingDailyStatDao {

    /**
     * findByDay and getByDay run the same query and return null when that day has no row.
     */
    @Query("SELECT * FROM guest_reading_daily_stat WHERE dayStr = :day LIMIT 1")
    suspend fun findByDay(day: String): GuestReadingDailyStatEntity?

    @Query("SELECT * FROM guest_reading_daily_stat ORDER BY dayStr DESC")
    suspend fun getAll(): List<GuestReadingDailyStatEntity>

    /**
     * dayStr is compared as text, both ends inclusive. The range and the descending order are
     * chronological only if every dayStr uses the same fixed-width, year-first format.
     */
    @Query(
        "SELECT * FROM guest_reading_daily_stat " +
            "WHERE dayStr >= :startDay AND dayStr <= :endDay " +
            "ORDER BY dayStr DESC"
    )
    suspend fun getByDayRange(startDay: String, endDay: String): List<GuestReadingDailyStatEntity>

    /**
     * Only rows whose status is 1 count. The result is null if there are none.
     */
    @Query("SELECT * FROM guest_reading_daily_stat WHERE status = 1 ORDER BY dayStr DESC LIMIT 1")
    suspend fun getLatest(): GuestReadingDailyStatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(stat: GuestReadingDailyStatEntity)

    @Query("SELECT * FROM guest_reading_daily_stat WHERE dayStr = :day LIMIT 1")
    suspend fun getByDay(day: String): GuestReadingDailyStatEntity?

    @Query("DELETE FROM guest_reading_daily_stat")
    suspend fun clear()
}
