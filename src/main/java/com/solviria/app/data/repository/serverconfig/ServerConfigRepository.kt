/*
 * Fetches remote app configuration and sends each part to a handler that owns the matching
 * StateFlow. The parts are banners, the banner switch, popups and multi-role settings. It also
 * stores the TTS player and chunk settings in app preferences and pushes them to Reader.
 * loadConfigsFromLocal rebuilds the same state from local storage. It then applies the stored TTS
 * values through the same applyTtsConfig path, so both loaders set Reader in the same way.
 */
package com.solviria.app.data.repository.serverconfig

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.config.ServerConfigApiSource
import com.solviria.app.data.model.domain.serverconfig.Banner
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.data.model.enums.TTSPlayer
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.serverconfig.handler.banner.BannerHandler
import com.solviria.app.data.repository.serverconfig.handler.banner.IBannerHandler
import com.solviria.app.data.repository.serverconfig.handler.multirole.IMultiRoleConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.multirole.MultiRoleConfigHandler
import com.solviria.app.data.repository.serverconfig.handler.popup.IPopupHandler
import com.solviria.app.data.repository.serverconfig.handler.popup.PopupHandler
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.StateFlow

class ServerConfigRepository(
    private val appPreference: IAppPreference,
    private val serverConfigApiSource: ServerConfigApiSource,
    private val userRepository: IUserRepository
) : IServerConfigRepository {
    
    // Lazy initialization of handlers
    private val bannerHandler: IBannerHandler by lazy {
        // The banner handler keeps its data through the app preference.
        BannerHandler(appPreference)
    }
    
    private val popupConfigHandler: IPopupHandler by lazy {
        // The popup handler also gets the user repository in addition to the preference.
        PopupHandler(appPreference, userRepository)
    }
    
    private val multiRoleConfigHandler: IMultiRoleConfigHandler by lazy {
        MultiRoleConfigHandler(appPreference)
    }
    
    /**
     * Reading the handler here runs its lazy initializer while the repository is built, so each
     * handler exists as soon as the repository does.
     */
    override val bannerListFlow: StateFlow<List<Banner>> = bannerHandler.bannerListFlow
    override val showHomeBannerFlow: StateFlow<Boolean> = bannerHandler.showHomeBannerFlow
    override val popupConfigFlow: StateFlow<PopupConfig> = popupConfigHandler.popupConfigFlow
    override val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?> =
        multiRoleConfigHandler.multiRoleConfigFlow

    /**
     * Both loaders share this step, so remote and local values reach Reader the same way.
     */
    private fun applyTtsConfig(androidTtsPlayer: String?, androidTtsChunk: Int?) {
        checkAndUpdateTtsPlayer(androidTtsPlayer)
        checkAndUpdateRemoteChunkTts(androidTtsChunk)
    }

    private fun checkAndUpdateRemoteChunkTts(androidTtsChunk: Int?) {
        // The chunk value goes to Reader unchanged, including null.
        Reader.setStatus(androidTtsChunk)
    }

    private fun checkAndUpdateTtsPlayer(androidTtsPlayer: String?) {
        val ttsPlayerEnum = TTSPlayer.fromValue(androidTtsPlayer)
        // The flag is true only when the value maps to TTSPlayer.EXO_PLAYER. Any other result,
        // including an unknown string, sets it to false.
        Reader.setEnabledFlag(ttsPlayerEnum == TTSPlayer.EXO_PLAYER)
    }
    
    override suspend fun getConfigsFromServer() {
        // Only a Success result changes state. Any other result leaves the current flows and
        // preferences as they are.
        when (val result = serverConfigApiSource.fetchConfigs()) {
            is Result.Success -> {
                val data = result.data

                // Handle multi-role configuration
                multiRoleConfigHandler.updateMultiRoleConfig(data.multiRole)

                // Handle banner list
                if (!data.bannerList.isNullOrEmpty()) {
                    // A null or empty list keeps the banners already held, so the server cannot
                    // clear them with an empty list.
                    bannerHandler.updateBannerList(data.bannerList)
                }

                // Handle banner switch
                // 0 就是关闭广告条，其它情况都展示
                val showBanner = data.bannerSwitch != 0
                // A bannerSwitch of 0 gives false. Any other value, such as 1, gives true.
                bannerHandler.updateShowHomeBanner(showBanner)

                // Handle popup configuration
                popupConfigHandler.updatePopupData(data.popupConfig)

                // Handle android tts player configuration and chunking tts switch
                appPreference.saveAndroidTtsPlayer(data.androidTtsPlayer)
                // The TTS values are saved before they are applied, so a later
                // loadConfigsFromLocal reads back the same settings.
                appPreference.saveAndroidTtsChunk(data.androidTtsChunk)

                applyTtsConfig(data.androidTtsPlayer, data.androidTtsChunk)

            }
            else -> {
                // Local config is left unchanged when the request did not succeed
            }
        }
    }
    
    /**
     * Each handler loads its own stored data. Then the TTS preferences are read and applied.
     */
    override suspend fun loadConfigsFromLocal(context: Context) {
        // Load configurations from local storage
        bannerHandler.loadBannerData(context)
        popupConfigHandler.loadPopupDataFromLocal()
        multiRoleConfigHandler.loadMultiRoleConfigFromLocal()

        // Handle android tts player configuration and chunking tts switch
        val androidTtsPlayer = appPreference.getAndroidTtsPlayer()
        val androidTtsChunk = appPreference.getAndroidTtsChunk()
        // The TTS preferences are read only after the handlers load, and they are then passed to
        // Reader.
        applyTtsConfig(androidTtsPlayer, androidTtsChunk)
    }
}
