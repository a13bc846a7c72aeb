/*
 * Declares suspend accessors for app-wide settings: cached JSON strings, one-time flags, display
 * and sort modes, clock-sync values and text-to-speech options. Most values come as a save/get
 * pair. One-time flags instead pair a save method that takes no argument with a Boolean check.
 * Every method suspends, so callers must run them inside a coroutine.
 */
package com.solviria.app.data.preference.app

interface IAppPreference {

    suspend fun getUUID(): String

    suspend fun saveUUID(uuid: String)

    // 获取缓存的Banner列表
    suspend fun getBannerListJson(): String

    // 缓存最新的Banner列表
    suspend fun saveBannerListJson(json: String)

    /**
     * Its save method takes no argument, so this interface can set the flag but cannot clear it.
     */
    suspend fun hasShownGuidePage(): Boolean

    suspend fun saveHasShownGuidePage()

    /* 用户首次打开App */
    suspend fun saveShowFirstOpen()

    /* 是否首次打开App */
    suspend fun hasShowFirstOpen(): Boolean

    // 保存开关 首页是否显示Banner
    suspend fun saveShowHomeBanner(show: Boolean)

    // Banner开关 首页是否显示Banner
    suspend fun getShowHomeBanner(): Boolean

    // 保存首页[全部小说]界面的显示方式
    suspend fun saveHomeAllBookDisplayMode(mode: Int)

    // 获取首页[全部小说]界面的显示方式
    suspend fun getHomeAllBookDisplayMode(): Int

    // 保存书架的排序类型
    suspend fun saveShelvesSortType(type: Int)

    // 获取书架的排序类型
    suspend fun getShelvesSortType(): Int

    // 保存域名配置json字符串
    suspend fun saveDomainConfigJson(json: String)

    /**
     * Returns a non-null String, so callers that parse it must handle whatever value comes back
     * before any save.
     */
    suspend fun getDomainConfigJson(): String

    // 保存多角色配置json字符串
    suspend fun saveMultiRoleConfigJson(json: String)

    suspend fun getMultiRoleConfigJson(): String

    // 保存是否同意隐私政策
    suspend fun saveAgreedPrivacyPolicy()

    // 是否同意隐私政策
    suspend fun hasAgreedPrivacyPolicy(): Boolean

    // 保存当前App的夜间模式
    suspend fun setAppNightMode(mode: Int)

    // 获取当前App的夜间模式
    suspend fun getAppNightMode(defaultValue: Int): Int

    // 上次同步的墙钟时间戳
    suspend fun getLastSyncWallTime(): Long
    suspend fun saveLastSyncWallTime(time: Long)

    // 服务端时间与本地时钟的差值
    suspend fun getServerTimeOffset(): Long
    suspend fun saveServerTimeOffset(time: Long)

    // 已经显示过的App升级弹窗
    suspend fun hasShownAppUpgrade(version: String): Boolean

    /**
     * Unlike the one-time flags, this takes an explicit Boolean and a version key, so each version
     * has its own flag and the flag can be reset.
     */
    suspend fun saveShownAppUpgrade(version: String, shown: Boolean)

    // 已经显示过的PopupConfig弹窗
    suspend fun hasShownPopupConfig(uniqueId: String): Boolean

    /**
     * Flags are kept per uniqueId, and the Boolean lets a flag be turned back off.
     */
    suspend fun saveShownPopupConfig(uniqueId: String, shown: Boolean)

    // 保存PopupConfig弹窗的匹配规则Json字串
    suspend fun savePopupConfigJson(json: String)

    suspend fun getPopupConfigJson(): String

    // 免责声明： 已经显示
    suspend fun saveShownDisclaimerDialog()

    suspend fun hasShownDisclaimerDialog(): Boolean

    /**
     * 保存：已经显示过后台播放的优化弹窗
     */
    suspend fun saveShownOptimizeBackgroundPlayDialog()

    suspend fun hasShownOptimizeBackgroundPlayDialog(): Boolean

    /**
     * The parameter is nullable, so passing null is an accepted input.
     */
    suspend fun saveAndroidTtsPlayer(player: String?)

    suspend fun getAndroidTtsPlayer(): String?

    /**
     * Accepts null; a saved null reads back as null.
     */
    suspend fun saveAndroidTtsChunk(chunk: Int?)

    suspend fun getAndroidTtsChunk(): Int?

    suspend fun saveCompletedGuestOnboarding()

    suspend fun hasCompletedGuestOnboarding(): Boolean

    suspend fun savePendingGuestOnboardingSource()

    suspend fun hasPendingGuestOnboardingSource(): Boolean

    /**
     * Both onboarding save methods take no argument, and this is the only onboarding member that
     * is neither a save nor a check.
     */
    suspend fun clearGuestOnboardingState()

}
