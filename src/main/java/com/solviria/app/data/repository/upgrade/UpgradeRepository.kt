/*
 * Checks the config API for a newer build, publishes the answer and a dialog event, and downloads
 * the APK while reporting progress through a state flow. checkAppVersion saves each answer to the
 * app_upgrade preferences, and loadLocalUpgradeInfo restores it at start.
 * updateAppUpgradeCheckRecord stores the prompted inner version, which later checks compare
 * against. A finished download emits the file path on the install event.
 */
package com.solviria.app.data.repository.upgrade

import android.content.Context
import app.api.ConfigApi
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.apiCall
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.model.domain.UpgradeDialogInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import util.holder.ConsumableHolder

/**
 * The newest app version from the config API, against the installed one; the last answer and the
 * last version the user was prompted for are kept in preferences. The APK downloads to the cache.
 */
class UpgradeRepository(
    private val context: Context,
    private val api: ConfigApi,
    private val downloader: IDownloader,
) : IUpgradeRepository {
    private val prefs = context.getSharedPreferences("app_upgrade", Context.MODE_PRIVATE)
    private val versionInfo = MutableStateFlow(AppVersionInfo())
    /**
     * Starts out holding null; each qualifying check replaces it with a new holder.
     */
    private val dialogEvent = MutableStateFlow(ConsumableHolder<UpgradeDialogInfo>(null))
    /**
     * extraBufferCapacity 1 lets the non-suspending tryEmit succeed when a collector is slow. With
     * no collector the path is lost, since there is no replay.
     */
    private val installEvent = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val downloadState = MutableStateFlow<ApkDownloadState>(ApkDownloadState.Idle)

    /**
     * The version code narrowed to Int; checkAppVersion sends it to the API and compares the
     * answer against it.
     */
    private val installedVersion: Int
        get() = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()

    /** A kept answer counts only while it is still newer than the installed app. */
    override suspend fun loadLocalUpgradeInfo() {
        val kept = MoshiProvider.fromJson<AppVersionInfo>(prefs.getString(KEY_INFO, null)) ?: return
        // Example: a kept inner version 130 is restored while version 129 is installed, but it is
        // dropped once the app is at 130, so a finished upgrade stops offering itself.
        if (kept.hasHigherVersion && kept.upgradeInnerVersion > installedVersion) versionInfo.value = kept
    }

    /** A newer version is offered in the dialog if it is forced or the user was not prompted for it yet. */
    override suspend fun checkAppVersion() {
        val installed = installedVersion
        // Only a success or an empty answer updates the state; any other result returns early,
        // leaving the previous info and the saved copy untouched.
        val info = when (val result = apiCall { api.getUpgradeInfo(installed) }) {
            is Result.Success -> result.data?.let { dto ->
                val inner = dto.innerVersion ?: 0
                // A missing innerVersion becomes 0, which yields hasHigherVersion false for any
                // positive installed version.
                AppVersionInfo(
                    hasHigherVersion = inner > installed,
                    upgradeVersionName = dto.versionName.orEmpty(),
                    upgradeInnerVersion = inner,
                    forceUpgrade = dto.forceUpgrade == true,
                    description = dto.description.orEmpty(),
                    downloadUrl = dto.downloadUrl.orEmpty(),
                )
            } ?: AppVersionInfo()
            is Result.EmptyData -> AppVersionInfo()
            else -> return
        }
        versionInfo.value = info
        prefs.edit().putString(KEY_INFO, MoshiProvider.toJson(info)).apply()
        // Example: with 130 recorded as prompted, an offer of 131 shows the dialog; an offer of
        // 130 again shows it only when forced.
        if (info.hasHigherVersion && (info.forceUpgrade || info.upgradeInnerVersion > prefs.getInt(KEY_PROMPTED, 0))) {
            dialogEvent.value = ConsumableHolder(
                UpgradeDialogInfo(info.upgradeVersionName, info.upgradeInnerVersion, info.forceUpgrade, info.description, info.downloadUrl),
            )
        }
    }

    override fun getAppVersionInfo(): StateFlow<AppVersionInfo> = versionInfo

    override fun getUpgradeDialogInfoEvent(): StateFlow<ConsumableHolder<UpgradeDialogInfo>> = dialogEvent

    override fun getInstallEvent(): SharedFlow<String> = installEvent

    override suspend fun updateAppUpgradeCheckRecord(innerVersion: Int) {
        prefs.edit().putInt(KEY_PROMPTED, innerVersion).apply()
    }

    /** Downloads the APK; once it is complete its path goes out as an install event. */
    override suspend fun downloadApk(downloadUrl: String) {
        val params = IDownloader.DownloadParams(
            identifier = downloadUrl, url = downloadUrl, targetDirectory = File(context.cacheDir, "apk"),
            targetFileName = "upgrade.apk", isDownloadImmediately = true, downloadType = DOWNLOAD_TYPE,
            priority = IDownloader.DownloadPriority.HIGH,
        )
        downloader.download(params).collect { progress ->
            when (progress) {
                is IDownloader.DownloadProgress.Downloading -> if (progress.totalBytes > 0) {
                    // The percent is downloaded times 100 divided by total, computed in Long
                    // before narrowing; for example, 512 of 2048 bytes gives 25. A total of 0 or
                    // less leaves the state as it was.
                    downloadState.value = ApkDownloadState.Downloading((progress.downloadedBytes * 100 / progress.totalBytes).toInt())
                }
                is IDownloader.DownloadProgress.Completed -> {
                    downloadState.value = ApkDownloadState.DownloadSuccess(progress.filePath)
                    installEvent.tryEmit(progress.filePath)
                }
                is IDownloader.DownloadProgress.Failed -> downloadState.value = ApkDownloadState.DownloadFailed(progress.errorMessage)
                else -> downloadState.value = ApkDownloadState.Downloading(0)
            }
        }
    }

    override fun cancelDownloadAPk() {
        // Cancels by the download type rather than by the URL identifier; Canceled is set
        // regardless of what the downloader had running.
        downloader.cancel(DOWNLOAD_TYPE)
        downloadState.value = ApkDownloadState.Canceled
    }

    override fun getDownloadApkState(): StateFlow<ApkDownloadState> = downloadState

    private companion object {
        const val KEY_INFO = "version_info"
        /**
         * Holds the inner version last recorded as prompted; it reads as 0 when never set.
         */
        const val KEY_PROMPTED = "prompted_inner_version"
        const val DOWNLOAD_TYPE = "app_upgrade"
    }
}
