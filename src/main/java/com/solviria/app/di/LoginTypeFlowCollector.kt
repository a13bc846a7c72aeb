/*
 * Resets or reloads entitlements for each login type, pushes the stored user id to analytics,
 * session, notes and highlights, then either falls back to a guest login or finishes member setup.
 * emit only forwards to handleLoginType. The user id comes from the repository's login info, not
 * from the emitted value.
 */
package com.solviria.app.di

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import logging.Logger

/**
 * 监听登录类型变化, 执行登录后处理.
 */
class LoginTypeFlowCollector(
    private val container: AppContainer,
) : FlowCollector<LoginType> {
    override suspend fun emit(value: LoginType) {
        handleLoginType(value)
    }

    internal suspend fun handleLoginType(loginType: LoginType) {
        Logger.d(container.logTag, "loginTypeFlow collect: loginType=$loginType")
        // UNDEFINED is ignored, so no entitlement, user id, listening or TTS change happens.
        if (loginType == LoginType.UNDEFINED) return
        if (!LoginType.isLoggedIn(loginType)) {
            container.entitlementsRepository.clearEntitlements()
        } else {
            container.entitlementsRepository.loadEntitlementsFromLocal()
            container.entitlementsRepository.refreshEntitlements()
        }

        val userId = container.userRepository.loginInfo.userId
        AnalyticsUtil.setUserId(userId)
        container.userSessionManager.setUserId(userId)
        container.userSessionManager.setLoginType(loginType)
        container.noteManager.syncNotes(userId)
        container.highlightManager.syncHighlights(userId)
        // A logged-in type with an empty stored user id also takes the guest path.
        if (!LoginType.isLoggedIn(loginType) || userId.isEmpty()) {
            Logger.d(container.logTag, "guestLogin")
            container.accountManager.clear()
            container.userRepository.run {
                ensureGuestUseStatisticFunTimeIfAbsent()
                guestLogin(container.appConfigRepository.getOrGenerateUUID())
            }
        } else {
            // Only member logins move guest data over to the new user id.
            if (LoginType.isMemberLogin(loginType)) {
                val guestLoginInfo = container.userRepository.getGuestLoginInfo()
                container.accountManager.migrateGuestData(guestLoginInfo.userId, userId)
            }
            container.accountManager.setUserIdForReader(userId)
            Reader.readingStatManager.stop()
            if (LoginType.isMemberLogin(loginType)) {
                // Sync runs on the container scope, so this method returns without waiting for it.
                container.scope.launch {
                    syncMemberDataAfterLogin(container)
                }
            }
            container.readingSessionTracker.flush()
        }
        container.listeningManager.onLoginTypeChanged()
        // Only NONE stops TTS; any other type leaves playback running.
        if (loginType == LoginType.NONE) {
            Logger.d(container.logTag, "loginTypeFlow collect: loginType is None, stop tts")
            container.ttsService.stop()
        }
    }
}
