/*
 * Declares the contract for app upgrades: local and remote version checks, version info and
 * upgrade-dialog events exposed as StateFlows, install events as a SharedFlow, and APK download
 * with cancellation and observable state.
 */
package com.solviria.app.data.repository.upgrade

import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharedFlow
import util.holder.ConsumableHolder

interface IUpgradeRepository {

    /**
     * Status of a version check, with each case a singleton object.
     */
    sealed class CheckStatus {
        object Idle : CheckStatus()
        object Loading : CheckStatus()
        object NoUpdate : CheckStatus()
    }

    suspend fun loadLocalUpgradeInfo()

    suspend fun checkAppVersion()


    fun getAppVersionInfo(): StateFlow<AppVersionInfo>

    fun getUpgradeDialogInfoEvent(): StateFlow<ConsumableHolder<UpgradeDialogInfo>>

    fun getInstallEvent(): SharedFlow<String>

    suspend fun updateAppUpgradeCheckRecord(
        innerVersion: Int
    )

    suspend fun downloadApk(downloadUrl: String)

    /**
     * Cancels a download begun by downloadApk.
     */
    fun cancelDownloadAPk()

    fun getDownloadApkState(): StateFlow<ApkDownloadState>
}
