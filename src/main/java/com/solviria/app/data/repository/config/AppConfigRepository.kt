package com.solviria.app.data.repository.config

import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.core.utils.UuidUtil
import com.solviria.app.core.utils.sharedFlow
import com.solviria.app.data.preference.app.IAppPreference
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AppConfigRepository(
    private val appPreference: IAppPreference,
) : IAppConfigRepository {

    private val nightMode = MutableStateFlow<Int?>(null)
    private val nightModeChanges = sharedFlow<Int>()
    private val showHomeTabBar = MutableStateFlow(true)
    private val uuidLock = Mutex()

    override val nightModeFlow: Flow<Int> = nightMode
        .onStart { nightMode.compareAndSet(null, appPreference.getAppNightMode(DEFAULT_NIGHT_MODE)) }
        .filterNotNull()

    override val nightModeChange: Flow<Int> = nightModeChanges.asSharedFlow()

    override suspend fun getOrGenerateUUID(): String = uuidLock.withLock {
        appPreference.getUUID().ifEmpty { UuidUtil.generateUuid().also { appPreference.saveUUID(it) } }
    }

    /** Saves and applies the mode; a change from the stored mode is announced on [nightModeChange]. */
    override suspend fun saveNightMode(mode: Int) {
        val old = appPreference.getAppNightMode(DEFAULT_NIGHT_MODE)
        appPreference.setAppNightMode(mode)
        nightMode.value = mode
        DarkModeUtil.setDarkMode(mode)
        if (old != mode) nightModeChanges.emit(mode)
    }

    override suspend fun hasShownGuidePage(): Boolean = appPreference.hasShownGuidePage()

    override fun getShowHomeTabBar(): Flow<Boolean> = showHomeTabBar.asStateFlow()

    override suspend fun updateHomeTabBar(show: Boolean) {
        showHomeTabBar.value = show
    }

    override suspend fun saveShelvesSortType(type: Int) = appPreference.saveShelvesSortType(type)

    override suspend fun getShelvesSortType(): Int = appPreference.getShelvesSortType()

    override suspend fun saveHomeAllBookDisplayMode(mode: Int) = appPreference.saveHomeAllBookDisplayMode(mode)

    override suspend fun getHomeAllBookDisplayMode(): Int = appPreference.getHomeAllBookDisplayMode()

    override suspend fun hasShownDisclaimerDialog(): Boolean = appPreference.hasShownDisclaimerDialog()

    override suspend fun saveShownDisclaimerDialog() = appPreference.saveShownDisclaimerDialog()

    private companion object {
        const val DEFAULT_NIGHT_MODE = 0
    }
}
