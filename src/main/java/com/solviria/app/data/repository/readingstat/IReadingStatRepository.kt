package com.solviria.app.data.repository.readingstat

import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import kotlinx.coroutines.flow.Flow

/** Reading time statistics: a member's from the server, a guest's kept on the device. */
interface IReadingStatRepository {
    /** Emits whenever reading time was recorded. */
    fun getReadingStatChangedFlow(): Flow<Unit>

    suspend fun getTodayReadingStatForHome(): TodayReadingStatDTO

    suspend fun getTodayGuestReadingStat(): TodayReadingStatDTO
}
