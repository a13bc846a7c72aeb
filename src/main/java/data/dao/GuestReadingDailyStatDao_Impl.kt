/*
 * Maps the guest_reading_daily_stat table, one row per dayStr, to GuestReadingDailyStatEntity
 * through DaoSql. Reads list rows newest day first by comparing dayStr strings, upsert replaces a
 * conflicting row, and clear empties the table.
 */
package data.dao

import androidx.room.RoomDatabase
import com.solviria.data.db.entity.GuestReadingDailyStatEntity

/** Room's implementation of [GuestReadingDailyStatDao], written by hand. */
class GuestReadingDailyStatDao_Impl(private val db: RoomDatabase) : GuestReadingDailyStatDao {
    private fun read(r: DaoSql.Row) = GuestReadingDailyStatEntity(
        dayStr = r.text("dayStr"), durationMs = r.long("durationMs"), status = r.int("status"), updatedAt = r.long("updatedAt"),
    )

    /**
     * LIMIT 1 with firstOrNull gives null when no row has that day.
     */
    override suspend fun findByDay(day: String): GuestReadingDailyStatEntity? = DaoSql.list(
        db, "SELECT * FROM guest_reading_daily_stat WHERE dayStr = :day LIMIT 1", mapOf("day" to day), ::read,
    ).firstOrNull()

    override suspend fun getAll(): List<GuestReadingDailyStatEntity> =
        DaoSql.list(db, "SELECT * FROM guest_reading_daily_stat ORDER BY dayStr DESC", read = ::read)

    /**
     * Both bounds are inclusive. They are compared as text, so the days only sort in calendar
     * order when dayStr has a fixed-width, zero-padded form.
     */
    override suspend fun getByDayRange(startDay: String, endDay: String): List<GuestReadingDailyStatEntity> = DaoSql.list(
        db,
        "SELECT * FROM guest_reading_daily_stat WHERE dayStr >= :startDay AND dayStr <= :endDay ORDER BY dayStr DESC",
        mapOf("startDay" to startDay, "endDay" to endDay), ::read,
    )

    /**
     * Only rows with status 1 count; the newest such day is returned, or null when none exists.
     */
    override suspend fun getLatest(): GuestReadingDailyStatEntity? = DaoSql.list(
        db, "SELECT * FROM guest_reading_daily_stat WHERE status = 1 ORDER BY dayStr DESC LIMIT 1", read = ::read,
    ).firstOrNull()

    /**
     * INSERT OR REPLACE deletes any row that conflicts on a unique column before inserting, so
     * calling it again for a day overwrites that day's values.
     */
    override suspend fun upsert(stat: GuestReadingDailyStatEntity) {
        DaoSql.insertAll(
            db, "guest_reading_daily_stat", "REPLACE",
            listOf(listOf("dayStr" to stat.dayStr, "durationMs" to stat.durationMs, "status" to stat.status, "updatedAt" to stat.updatedAt)),
        )
    }

    /**
     * Same query as findByDay.
     */
    override suspend fun getByDay(day: String): GuestReadingDailyStatEntity? = findByDay(day)

    override suspend fun clear() = DaoSql.exec(db, "DELETE FROM guest_reading_daily_stat")
}
