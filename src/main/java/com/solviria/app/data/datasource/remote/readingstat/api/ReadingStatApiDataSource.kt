package com.solviria.app.data.datasource.remote.readingstat.api

import app.api.ReadingStatApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall

/** Reading statistics on the server, through [ReadingStatApi]. */
class ReadingStatApiDataSource(private val api: ReadingStatApi) {
    /** Marks, once, when this account began using the statistics. */
    suspend fun setGuestUseStatisticFunTime(): Result<Any> = apiCall { api.setUseStatisticFunTime() }
}
