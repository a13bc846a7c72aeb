/*
 * Holds the server's banner list and the home-banner switch as state flows, writing each update
 * through to app preferences and reloading both from there at start. The list is kept whole in
 * preferences but exposed filtered to the installed version code, which loadBannerData reads;
 * until that code is read, nothing is filtered.
 */
package com.solviria.app.data.repository.serverconfig.handler.banner

import android.content.Context
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.preference.app.IAppPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

interface IBannerHandler {
    val bannerListFlow: StateFlow<List<Banner>>
    val showHomeBannerFlow: StateFlow<Boolean>
    suspend fun updateBannerList(list: List<ServerConfigsDTO.BannerDTO>)
    suspend fun updateShowHomeBanner(show: Boolean)
    suspend fun loadBannerData(context: Context)
}

/** Keeps the banners (cached as JSON) and the home banner switch. */
class BannerHandler(private val appPreference: IAppPreference) : IBannerHandler {
    private val banners = MutableStateFlow<List<Banner>>(emptyList())
    override val bannerListFlow: StateFlow<List<Banner>> = banners
    private val showHomeBanner = MutableStateFlow(true)
    override val showHomeBannerFlow: StateFlow<Boolean> = showHomeBanner

    /** The app's version code once known; banners outside their version range are dropped. */
    private var versionCode: Long? = null

    override suspend fun updateBannerList(list: List<ServerConfigsDTO.BannerDTO>) {
        val all = list.map { Banner(it.id, it.description, it.imgUrl, it.link, it.androidMinVersion, it.androidMaxVersion) }
        // The unfiltered list is saved, so a later load with a known version code filters it
        // afresh.
        appPreference.saveBannerListJson(MoshiProvider.toJson(all))
        banners.value = forThisVersion(all)
    }

    override suspend fun updateShowHomeBanner(show: Boolean) {
        appPreference.saveShowHomeBanner(show)
        showHomeBanner.value = show
    }

    override suspend fun loadBannerData(context: Context) {
        // If the package lookup fails, versionCode becomes null and every banner is shown.
        versionCode = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        }.getOrNull()
        // A null parse result becomes an empty list.
        banners.value = forThisVersion(MoshiProvider.fromJson<List<Banner>>(appPreference.getBannerListJson()).orEmpty())
        showHomeBanner.value = appPreference.getShowHomeBanner()
    }

    private fun forThisVersion(list: List<Banner>): List<Banner> {
        // Example: at version code 120, a banner is kept only if isForVersion(120) is true.
        val code = versionCode ?: return list
        return list.filter { it.isForVersion(code) }
    }
}
