/*
 * Stores app-wide settings and one-time flags in a DataStore whose name comes from the environment
 * manager, so each environment keeps its own file. Each setting is a delegated property, and
 * getters fall back to a default such as false, 0 or an empty string when nothing has been
 * written. Most getters switch to the IO dispatcher, while setters write straight through the
 * delegate. Per-popup flags use keys built at runtime and go through the raw DataStore instead of
 * a delegated property. No call order is required, because every method reads or writes its own
 * key.
 */
package com.solviria.app.data.preference.app

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.IDataStoreOwner
import environment.EnvironmentConfig
import com.solviria.app.env.EnvManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * App 配置 DataStore 实例
 * 配置项
 */
class AppPreference(
    private val envManager: EnvManager<EnvironmentConfig>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IDataStoreOwner by DataStoreOwner(
    envManager.dataStoreName("app_config_pref")
), IAppPreference {

    /**
     * Boolean flags are read with a false fallback, so a flag that was never written reads the
     * same as one set to false.
     */
    private val hasShownGuidePagePref by booleanPreference()
    private val hasCompletedGuestOnboardingPref by booleanPreference()
    private val hasPendingGuestOnboardingSourcePref by booleanPreference()
    private val hasShowFirstOpen by booleanPreference()
    private val uuidPref by stringPreference()
    /** JSON string: get with [getBannerListJson], set with [saveBannerListJson] */
    private val bannerListJson by stringPreference()
    /** JSON string: get with [getMultiRoleConfigJson], set with [saveMultiRoleConfigJson] */
    private val multiRoleConfigJson by stringPreference()
    /** JSON string: get with [getPopupConfigJson], set with [savePopupConfigJson] */
    private val popupConfigJson by stringPreference()
    private val androidTtsPlayerPref by stringPreference() //安卓TTS 引擎
    private val androidTtsChunkPref by stringPreference() //安卓TTS 音频分块
    private val showHomeBanner by booleanPreference()
    private val hasShownDisclaimerDialogPref by booleanPreference()
    /**
     * Int settings default to 0 in their getters, except night mode, whose default comes from the
     * caller.
     */
    private val homeAllBookDisplayMode by intPreference()
    private val shelvesSortType by intPreference()
    private val domainConfigJson by stringPreference()
    /**
     * Both time values read as 0L until first saved.
     */
    private val serverTimeOffset by longPreference()
    private val lastSyncWallTime by longPreference()
    private val nightMode by intPreference()
    // Stored as "<version>:<shown>"
    private val appUpgradeStatusPref by stringPreference()
    private val hasAgreedPrivacyPolicyPref by booleanPreference()
    private val hasShownOptimizeBackgroundPlayDialogPref by booleanPreference()

    /**
     * Builds one key per popup, so "abc" maps to has_shown_config_popup_abc; popups with different
     * ids never share a flag.
     */
    private fun hasShownConfigPopupKey(uniqueId: String) =
        booleanPreferencesKey("has_shown_config_popup_$uniqueId")

    override suspend fun hasShownDisclaimerDialog(): Boolean = withContext(ioDispatcher) {
        hasShownDisclaimerDialogPref.get() ?: false
    }

    override suspend fun hasShownOptimizeBackgroundPlayDialog(): Boolean = withContext(ioDispatcher) {
        hasShownOptimizeBackgroundPlayDialogPref.get() ?: false
    }

    override suspend fun hasAgreedPrivacyPolicy(): Boolean = withContext(ioDispatcher) {
        hasAgreedPrivacyPolicyPref.get() ?: false
    }

    override suspend fun hasShownGuidePage(): Boolean =
        withContext(ioDispatcher) {
            hasShownGuidePagePref.get() ?: false
        }

    override suspend fun hasCompletedGuestOnboarding(): Boolean =
        withContext(ioDispatcher) {
            hasCompletedGuestOnboardingPref.get() ?: false
        }

    override suspend fun hasPendingGuestOnboardingSource(): Boolean =
        withContext(ioDispatcher) {
            hasPendingGuestOnboardingSourcePref.get() ?: false
        }

    override suspend fun hasShowFirstOpen(): Boolean = withContext(ioDispatcher) {
        hasShowFirstOpen.get() ?: false
    }

    /**
     * These save methods only ever write true, and nothing in this class resets these flags to
     * false.
     */
    override suspend fun saveShownDisclaimerDialog() {
        hasShownDisclaimerDialogPref.set(true)
    }

    override suspend fun saveShownOptimizeBackgroundPlayDialog() {
        hasShownOptimizeBackgroundPlayDialogPref.set(true)
    }

    override suspend fun saveAgreedPrivacyPolicy() {
        hasAgreedPrivacyPolicyPref.set(true)
    }

    override suspend fun saveHasShownGuidePage() {
        hasShownGuidePagePref.set(true)
    }

    override suspend fun saveCompletedGuestOnboarding() {
        hasCompletedGuestOnboardingPref.set(true)
    }

    /**
     * Writes false to both guest flags instead of removing the keys; the getters report false
     * either way.
     */
    override suspend fun clearGuestOnboardingState() {
        hasCompletedGuestOnboardingPref.set(false)
        hasPendingGuestOnboardingSourcePref.set(false)
    }

    override suspend fun savePendingGuestOnboardingSource() {
        hasPendingGuestOnboardingSourcePref.set(true)
    }

    override suspend fun saveShowFirstOpen() {
        hasShowFirstOpen.set(true)
    }

    /**
     * Returns an empty string when no UUID is stored, so callers must treat "" as missing.
     */
    override suspend fun getUUID(): String = withContext(ioDispatcher) {
        uuidPref.get() ?: ""
    }

    override suspend fun saveUUID(uuid: String) {
        uuidPref.set(uuid)
    }

    /**
     * An unset value comes back as "", which is not valid JSON, so the parser that receives it
     * must handle empty input.
     */
    override suspend fun getBannerListJson(): String = withContext(ioDispatcher) {
        bannerListJson.get() ?: ""
    }

    override suspend fun saveBannerListJson(json: String) {
        bannerListJson.set(json)
    }

    override suspend fun getMultiRoleConfigJson(): String = withContext(ioDispatcher) {
        multiRoleConfigJson.get() ?: ""
    }

    override suspend fun saveMultiRoleConfigJson(json: String) {
        multiRoleConfigJson.set(json)
    }

    override suspend fun getPopupConfigJson(): String = withContext(ioDispatcher) {
        popupConfigJson.get() ?: ""
    }

    override suspend fun savePopupConfigJson(json: String) {
        popupConfigJson.set(json)
    }

    /**
     * Takes a single snapshot of the store with first(); a missing key gives null, which is not
     * equal to true, so the result is false.
     */
    override suspend fun hasShownPopupConfig(uniqueId: String): Boolean {
        val prefs = dataStore.data.first()
        return prefs[hasShownConfigPopupKey(uniqueId)] == true
    }

    /**
     * edit applies the change in one transaction, and shown = false is stored explicitly rather
     * than removing the key.
     */
    override suspend fun saveShownPopupConfig(uniqueId: String, shown: Boolean) {
        dataStore.edit { prefs ->
            prefs[hasShownConfigPopupKey(uniqueId)] = shown
        }
    }

    /**
     * An empty or blank value counts as no engine selected, which matches the save method storing
     * "" for null.
     */
    override suspend fun getAndroidTtsPlayer(): String? = withContext(ioDispatcher) {
        androidTtsPlayerPref.get()?.takeIf { it.isNotBlank() }
    }

    /**
     * Null is stored as an empty string, because the preference holds text and never null.
     */
    override suspend fun saveAndroidTtsPlayer(player: String?) {
        androidTtsPlayerPref.set(player ?: "")
    }

    /**
     * The chunk size is kept as text, so 512 is saved as "512" and read back as 512; "" or any
     * non-numeric text reads as null.
     */
    override suspend fun getAndroidTtsChunk(): Int? = withContext(ioDispatcher) {
        androidTtsChunkPref.get()?.toIntOrNull()
    }

    /**
     * Passing null clears the value by storing "".
     */
    override suspend fun saveAndroidTtsChunk(chunk: Int?) {
        androidTtsChunkPref.set(chunk?.toString() ?: "")
    }

    /**
     * Comparing with true makes an unset key read as false.
     */
    override suspend fun getShowHomeBanner(): Boolean = withContext(ioDispatcher) {
        showHomeBanner.get() == true
    }

    override suspend fun saveShowHomeBanner(show: Boolean) {
        showHomeBanner.set(show)
    }

    override suspend fun getHomeAllBookDisplayMode(): Int = withContext(ioDispatcher) {
        homeAllBookDisplayMode.get() ?: 0
    }

    override suspend fun saveHomeAllBookDisplayMode(mode: Int) {
        homeAllBookDisplayMode.set(mode)
    }

    override suspend fun getShelvesSortType(): Int = withContext(ioDispatcher) {
        shelvesSortType.get() ?: 0
    }

    override suspend fun saveShelvesSortType(type: Int) {
        shelvesSortType.set(type)
    }

    /**
     * Like the other JSON getters, this returns "" when nothing is stored.
     */
    override suspend fun getDomainConfigJson(): String = withContext(ioDispatcher) {
        domainConfigJson.get() ?: ""
    }

    override suspend fun saveDomainConfigJson(json: String) {
        domainConfigJson.set(json)
    }

    override suspend fun getServerTimeOffset(): Long = withContext(ioDispatcher) {
        serverTimeOffset.get() ?: 0L
    }

    override suspend fun saveServerTimeOffset(time: Long) {
        serverTimeOffset.set(time)
    }

    override suspend fun getLastSyncWallTime(): Long = withContext(ioDispatcher) {
        lastSyncWallTime.get() ?: 0L
    }

    override suspend fun saveLastSyncWallTime(time: Long) {
        lastSyncWallTime.set(time)
    }

    /**
     * Because the caller supplies the fallback, an unset preference returns whatever default the
     * caller passes.
     */
    override suspend fun getAppNightMode(defaultValue: Int): Int = withContext(ioDispatcher) {
        nightMode.get() ?: defaultValue
    }

    override suspend fun setAppNightMode(mode: Int) {
        nightMode.set(mode)
    }

    /**
     * Only an exact match counts. After saveShownAppUpgrade("2.1", true) the stored value is
     * "2.1:true", so "2.1" gives true and "2.2" gives false. After saving "2.1" with false, the
     * value "2.1:false" reads as false.
     */
    override suspend fun hasShownAppUpgrade(version: String): Boolean = withContext(ioDispatcher) {
        val shownVersion = appUpgradeStatusPref.get() ?: ""
        shownVersion == "$version:true"
    }

    /**
     * Only one version is kept, so saving a status for a new version overwrites the previous
     * record.
     */
    override suspend fun saveShownAppUpgrade(version: String, shown: Boolean) {
        appUpgradeStatusPref.set("$version:$shown")
    }
}
