package com.solviria.app.data.repository.readingstat

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Today's reading statistics kept on the device: the daily target the user set (minutes). */
class ReadingStatRepository(context: Context) : IReadingStatRepository {
    private val prefs = context.getSharedPreferences("reading_stat", Context.MODE_PRIVATE)
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    override fun getReadingStatChangedFlow(): Flow<Unit> = changed.asSharedFlow()

    override suspend fun getTodayReadingStatForHome(): TodayReadingStatDTO = getTodayGuestReadingStat()

    override suspend fun getTodayGuestReadingStat(): TodayReadingStatDTO =
        TodayReadingStatDTO(targetReadingTime = prefs.getInt(KEY_TARGET, 0))

    /** Keeps the daily target; the home page reads it back on the next change. */
    suspend fun setTargetReadingTime(minutes: Int): Result<Unit> {
        prefs.edit().putInt(KEY_TARGET, minutes).apply()
        changed.tryEmit(Unit)
        return Result.Success(Unit)
    }

    private companion object {
        const val KEY_TARGET = "target_reading_time"
    }
}
