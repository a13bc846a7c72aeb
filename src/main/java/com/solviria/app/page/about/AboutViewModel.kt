/*
 * Keeps the About page's state in one StateFlow. The installed version name is read once at
 * construction. The upgrade repository's version info and APK download state are merged in
 * whenever either emits. The version check is requested once, on creation. downloadApk can only
 * act after a version info with a download URL has arrived through that merge.
 */
package com.solviria.app.page.about

import android.content.Context
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/** What the About page shows: this version, a newer one with its notes, and the APK download. */
data class AboutUiState(
    val versionName: String,
    val hasNewVersion: Boolean = false,
    val newVersionName: String = "",
    val updateContent: String = "",
    val downloadState: ApkDownloadState = ApkDownloadState.Idle,
)

/** Checks for a newer app version and downloads it; a finished download is handed on to install. */
class AboutViewModel(
    context: Context,
    private val upgradeRepository: IUpgradeRepository,
) : BaseViewModel() {

    /**
     * PackageInfo.versionName may be null, so orEmpty keeps the field a non-null String.
     */
    private val _uiState = MutableStateFlow(
        AboutUiState(context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty())
    )
    val uiState: StateFlow<AboutUiState> = _uiState

    /** Paths of downloaded APKs, ready to install. */
    val installApkEvent: Flow<String> = upgradeRepository.getInstallEvent()

    /**
     * Kept from the last combined emission so downloadApk can read its downloadUrl.
     */
    private var versionInfo: AppVersionInfo? = null

    init {
        viewModelScope.launch {
            // combine first emits once both flows have a value, then again on each later emission
            // of either one. Copying the current state keeps versionName, which neither flow
            // supplies.
            combine(upgradeRepository.getAppVersionInfo(), upgradeRepository.getDownloadApkState()) { info, download ->
                versionInfo = info
                _uiState.value.copy(
                    hasNewVersion = info.hasHigherVersion,
                    newVersionName = info.upgradeVersionName.orEmpty(),
                    updateContent = info.upgradeContent.orEmpty(),
                    downloadState = download,
                )
            }.collect { _uiState.value = it }
        }
        // Runs in its own coroutine, so the check does not wait on the collection above, which
        // never completes.
        viewModelScope.launch { upgradeRepository.checkAppVersion() }
    }

    fun downloadApk(context: Context) {
        // Does nothing until a version info has arrived, or when it carries no download URL.
        val url = versionInfo?.downloadUrl ?: return
        viewModelScope.launch { upgradeRepository.downloadApk(url) }
    }
}
