/*
 * Declares the contract for app configuration held by the server. It exposes banners, the banner
 * switch, popup settings and multi-role settings as StateFlows. Two loaders fill them, one from
 * the server and one from local storage.
 */
package com.solviria.app.data.repository.serverconfig

import android.content.Context
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import kotlinx.coroutines.flow.StateFlow

/**
 * Callers read the flows for current values and call either loader to refresh them.
 */
interface IServerConfigRepository {

    /**
     * 广告条
     */
    val bannerListFlow: StateFlow<List<Banner>>
    
    /**
     * 广告条显示开关
     */
    val showHomeBannerFlow: StateFlow<Boolean>

    /**
     * 弹窗配置
     */
    val popupConfigFlow: StateFlow<PopupConfig>

    /**
     * 多身份配置
     */
    val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?>

    /**
     * 从服务器获取配置
     */
    suspend fun getConfigsFromServer()
    
    /**
     * 从本地加载配置
     */
    suspend fun loadConfigsFromLocal(context: Context)
}
