/*
 * Wraps the app preference store and adds two in-memory pieces: a tab-bar flag that starts true,
 * and a stream of night-mode saves. nightModeFlow reads the stored mode once per collector, then
 * forwards later saves. saveNightMode persists the mode, applies it, then emits it, in that order.
 * The device id is created at most once, under a lock.
 */
package com.solviria.app.data.repository.config

import com.solviria.app.core.utils.DarkModeUtil
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** [IAppConfigRepository] kept in the app's preference store. */
class AppConfigRepository(private val appPreference: IAppPreference) : IAppConfigRepository {

    /**
     * With no replay, a mode emitted while nobody collects is not kept. The single slot of buffer
     * lets emit return without waiting on a slow collector.
     */
    private val nightModeChanges = MutableSharedFlow<Int>(extraBufferCapacity = 1)
    private val showHomeTabBar = MutableStateFlow(true)

    override val nightModeChange: Flow<Int> = nightModeChanges

    override val nightModeFlow: Flow<Int> = flow {
        // 0 is the fallback when nothing is stored, which the interface documents as following the
        // system.
        emit(appPreference.getAppNightMode(0))
        emitAll(nightModeChanges)
    }

    override suspend fun hasShownGuidePage(): Boolean = appPreference.hasShownGuidePage()

    override suspend fun saveHasShownGuidePage() = appPreference.saveHasShownGuidePage()

    /** One caller at a time: two first callers would each make and save an id (the guest's sign-in signs one, the headers send the other). */
    private val uuidLock = Mutex()

    override suspend fun getOrGenerateUUID(): String = uuidLock.withLock {
        val saved = appPreference.getUUID()
        // An id already saved is returned unchanged. Otherwise a random UUID is saved before the
        // lock is released, so a caller waiting on the lock reads that saved id.
        if (saved.isNotEmpty()) return saved
        UUID.randomUUID().toString().also { appPreference.saveUUID(it) }
    }

    override suspend fun hasShownDisclaimerDialog(): Boolean = appPreference.hasShownDisclaimerDialog()

    override suspend fun saveShownDisclaimerDialog() = appPreference.saveShownDisclaimerDialog()

    override suspend fun getHomeAllBookDisplayMode(): HomeAllBookDisplayMode =
        HomeAllBookDisplayMode.fromValue(appPreference.getHomeAllBookDisplayMode())

    override suspend fun saveHomeAllBookDisplayMode(mode: HomeAllBookDisplayMode) =
        appPreference.saveHomeAllBookDisplayMode(mode.value)

    override suspend fun getShelvesSortType(): Int = appPreference.getShelvesSortType()

    override suspend fun saveShelvesSortType(type: Int) = appPreference.saveShelvesSortType(type)

    override fun getShowHomeTabBar(): Flow<Boolean> = showHomeTabBar

    override suspend fun updateHomeTabBar(show: Boolean) {
        // Kept in memory only, so the flag is back to true after the process restarts.
        showHomeTabBar.value = show
    }

    override suspend fun saveNightMode(mode: Int) {
        appPreference.setAppNightMode(mode)
        DarkModeUtil.setDarkMode(mode)
        nightModeChanges.emit(mode)
    }
}
