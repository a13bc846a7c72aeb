package com.solviria.app.data.repository.config

import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import kotlinx.coroutines.flow.Flow

/** The app's own settings: first-run flags, device id, shelf layout, night mode, tab bar. */
interface IAppConfigRepository {

    /** The stored night mode (0 follow system, 1 day, 2 night), then each new one saved. */
    val nightModeFlow: Flow<Int>

    /** Emits the mode each time [saveNightMode] saves one. */
    val nightModeChange: Flow<Int>

    suspend fun hasShownGuidePage(): Boolean

    suspend fun saveHasShownGuidePage()

    /** The device id kept in the config; made and saved on first use. */
    suspend fun getOrGenerateUUID(): String

    suspend fun hasShownDisclaimerDialog(): Boolean

    suspend fun saveShownDisclaimerDialog()

    suspend fun getHomeAllBookDisplayMode(): HomeAllBookDisplayMode

    suspend fun saveHomeAllBookDisplayMode(mode: HomeAllBookDisplayMode)

    suspend fun getShelvesSortType(): Int

    suspend fun saveShelvesSortType(type: Int)

    /** Whether the home page shows its bottom tab bar. */
    fun getShowHomeTabBar(): Flow<Boolean>

    suspend fun updateHomeTabBar(show: Boolean)

    /** Saves and applies the night mode. */
    suspend fun saveNightMode(mode: Int)
}
