/*
 * Shows the app version and, when a newer one exists, its name and notes, and drives an in-app
 * update. Tapping the update button posts the new version name on an event bus and asks the view
 * model to download the APK. observeViewModel launches two coroutines. One renders UI state:
 * version text, the new-version panel and the progress area. The other turns install events into
 * installation. On Android 8.0+ without install permission, the APK is kept in pendingApkFile and
 * permission is requested; onResume installs it once permission has been granted.
 */
package com.solviria.app.page.about

import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import androidx.lifecycle.lifecycleScope
import eventbus.EventBus
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.setOnSafeClick as onSingleClick
import com.solviria.app.core.utils.ApkInstaller
import com.solviria.app.data.model.domain.book.install.ApkDownloadState
import environment.ConfigRegistry
import app.ui.binding.ActivityAboutBinding
import events.UpdateVersionEvent
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import navigation.NavigationRequest
import java.io.File

class AboutActivity : BaseVMActivity<ActivityAboutBinding, AboutViewModel>(R.layout.activity_about) {

    companion object {
        fun createConfig() = NavigationRequest(AboutActivity::class.java)
    }

    /** 保存待安装的APK文件，等待用户授予安装权限后安装 */
    private var pendingApkFile: File? = null

    /** 数据绑定变量 ID */
    override fun getBindingVariableId(): Int = 3

    override fun observeViewModel() {
        // 监听 UI 状态
        lifecycleScope.launch {
            // collectLatest drops any unfinished handling of an older state when a new one
            // arrives; a null state leaves the views unchanged.
            viewModel.uiState.collectLatest { uiState ->
                uiState?.let {
                    // 版本信息
                    binding.tvVersion.text = it.versionName

                    // 更新信息区域
                    if (it.hasNewVersion) {
                        binding.layoutNewVersion.visibility = View.VISIBLE
                        binding.tvNewVersion.text = String.format(
                            getString(com.readify.app.cn.R.string.str_new_version),
                            it.newVersionName
                        )
                        binding.tvUpdateContent.text = it.updateContent
                    } else {
                        binding.layoutNewVersion.visibility = View.GONE
                    }

                    // 下载状态区
                    renderDownloadState(it.downloadState)
                }
            }
        }

        // 监听下载完成事件，触发安装
        lifecycleScope.launch {
            // An empty path is ignored, so only a non-empty path starts installation.
            viewModel.installApkEvent.collectLatest { filePath ->
                if (filePath.isNotEmpty()) {
                    installApk(filePath)
                }
            }
        }
    }

    override fun initView() {
        // ICP 备案号，按配置显示
        binding.tvIcpFilingNum.visibility =
            if (ConfigRegistry.getConfig().showIcpFilingNum) View.VISIBLE else View.GONE

        // 立即更新点击
        binding.btnUpdate.onSingleClick {
            // The version name is posted before the download starts.
            EventBus.get(UpdateVersionEvent::class.java)
                .post(viewModel.uiState.value.newVersionName)
            viewModel.downloadApk(this)
        }
    }

    /**
     * 执行 APK 安装
     * Android 8.0+ 若未授予"未知来源应用安装"权限，则暂存文件并请求安装权限。
     */
    private fun installApk(apkFilePath: String) {
        // Android 8.0+ 需检查安装权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !packageManager.canRequestPackageInstalls()
        ) {
            // The check covers API 26 (O) and above; older versions install directly below.
            pendingApkFile = File(apkFilePath)
            ApkInstaller.requestInstallPermission(this)
            return
        }
        ApkInstaller.install(this, File(apkFilePath))
    }

    /**
     * If the user returns without granting permission, the file stays pending and is checked again
     * on every later resume.
     */
    override fun onResume() {
        super.onResume()
        // 返回页面时检查是否已授权，已授权则安装暂存的文件
        pendingApkFile?.let { apkFile ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && packageManager.canRequestPackageInstalls()
            ) {
                // Cleared before installing so a later resume does not start the same install
                // again.
                pendingApkFile = null
                ApkInstaller.install(this, apkFile)
            }
        }
    }

    /** 按下载状态渲染进度区 */
    @SuppressLint("SetTextI18n")
    private fun renderDownloadState(state: ApkDownloadState) {
        // Idle, Canceled and DownloadSuccess all show the button with the upgrade-now label and
        // hide progress. DownloadFailed shows the button with the failure label instead.
        when (state) {
            ApkDownloadState.Idle,
            ApkDownloadState.Canceled,
            is ApkDownloadState.DownloadSuccess -> {
                binding.btnUpdate.visibility = View.VISIBLE
                binding.btnUpdate.text = getString(com.readify.app.cn.R.string.str_upgrade_now)
                binding.layoutProgress.visibility = View.GONE
            }
            is ApkDownloadState.Downloading -> {
                binding.btnUpdate.visibility = View.GONE
                binding.layoutProgress.visibility = View.VISIBLE
                binding.progressBar.progress = state.progress
                // The same value drives the bar and the label, so a progress of 42 shows as "42%".
                binding.tvProgress.text = "${state.progress}%"
            }
            is ApkDownloadState.DownloadFailed -> {
                binding.btnUpdate.visibility = View.VISIBLE
                binding.btnUpdate.text = getString(com.readify.app.cn.R.string.str_dowload_failed)
                binding.layoutProgress.visibility = View.GONE
            }
        }
    }
}
