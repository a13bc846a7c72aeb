package com.solviria.app.data.repository.config

import kotlinx.coroutines.flow.Flow

/** The app's local settings, over the app preferences. */
interface IAppConfigRepository {
    /** The stored night mode (0 follows the system, 2 dark, else light), then each change. */
    val nightModeFlow: Flow<Int>

    /** Each night mode change, once saved and applied. */
    val nightModeChange: Flow<Int>

    /** The install's id, made and stored on the first call. */
    suspend fun getOrGenerateUUID(): String

    suspend fun saveNightMode(mode: Int)

    suspend fun hasShownGuidePage(): Boolean

    fun getShowHomeTabBar(): Flow<Boolean>

    suspend fun updateHomeTabBar(show: Boolean)

    suspend fun saveShelvesSortType(type: Int)

    suspend fun getShelvesSortType(): Int

    suspend fun saveHomeAllBookDisplayMode(mode: Int)

    suspend fun getHomeAllBookDisplayMode(): Int

    suspend fun hasShownDisclaimerDialog(): Boolean

    suspend fun saveShownDisclaimerDialog()
}
