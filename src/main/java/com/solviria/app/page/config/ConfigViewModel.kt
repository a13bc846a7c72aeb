/*
 * Holds the settings page state: whether the notification and battery-optimization permissions are
 * granted, and the current night-mode value. Construction reads both permissions once and starts
 * two repository collectors, one that mirrors the night-mode value into LiveData and one that
 * recreates the page on each change signal. Permission requests go through PermissionRequester
 * against the current foreground activity. Every outcome, and every onResume, ends in
 * refreshPermissionState, which re-reads the system and publishes only when something differs.
 */
package com.solviria.app.page.config

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.syncFrom
import com.solviria.app.core.permission.permissionimpls.BatteryOptimizationPermission
import com.solviria.app.core.permission.permissionimpls.NotificationPermission
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.data.repository.config.AppConfigRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import logging.Logger
import permission.PermissionRequester
import uistate.PermissionState

/** 配置首页 ViewModel，负责权限运行期检测、夜间模式状态订阅与权限结果回写。 */
class ConfigViewModel(
    private val appContext: Context,
    private val appConfigRepository: AppConfigRepository,
) : BaseViewModel() {

    private val _permissionState = MutableLiveData<PermissionState>()
    val permissionState: LiveData<PermissionState> = _permissionState

    // 0：跟随系统，1：关闭，2：开启
    private val _nightModeState = MutableLiveData(0)
    val nightModeState: LiveData<Int> = _nightModeState

    init {
        loadPageData()
    }

    private fun loadPageData() {
        val notificationPermissionManager = NotificationPermission()
        val batteryPermissionManager = BatteryOptimizationPermission()
        // Set synchronously, so the first observer already receives a full permission state.
        _permissionState.value = PermissionState(
            isNotificationGranted = notificationPermissionManager.isGranted(appContext),
            isBatteryOptimizationGranted = batteryPermissionManager.isGranted(appContext)
        )
        viewModelScope.launch {
            // collectLatest cancels a still-running handler when a newer signal arrives, so only
            // the latest signal goes on to recreatePage.
            appConfigRepository.nightModeChange.collectLatest {
                Logger.debug(logTag, "onClickDayNightEntry：recreateThisPage")
                recreatePage()
            }
        }
        viewModelScope.launch {
            appConfigRepository.nightModeFlow.collect { _nightModeState.syncFrom(it) }
        }
    }

    /**
     * Granted and denied both just re-read the system, so the UI shows the real permission status
     * rather than the callback's verdict.
     */
    private fun onBatteryPermissionGranted() {
        refreshPermissionState()
    }

    private fun onBatteryPermissionDenied() {
        refreshPermissionState()
    }

    private fun onNotificationPermissionGranted() {
        refreshPermissionState()
    }

    private fun onNotificationPermissionDenied() {
        refreshPermissionState()
    }

    /** 点击电池优化开关，发起权限请求。 */
    fun requestBatteryPermission() {
        Logger.info(logTag, "onClickBatteryPermission")
        // Returns without a request when no activity is registered or it is not an
        // AppCompatActivity; the tap then does nothing.
        val activity = ActivityRegistry.currentActivity as? AppCompatActivity ?: return
        PermissionRequester.request(
            activity,
            BatteryOptimizationPermission(),
            { onBatteryPermissionGranted() },
            { onBatteryPermissionDenied() }
        )
    }

    /** 点击夜间模式入口，跳转到夜间模式页面。 */
    fun openNightMode() {
        navigate(NightModeActivity.createRoute())
    }

    /** 点击通知权限开关，发起权限请求。 */
    fun requestNotificationPermission() {
        Logger.info(logTag, "onClickNotificationPermission")
        val activity = ActivityRegistry.currentActivity as? AppCompatActivity ?: return
        PermissionRequester.request(
            activity,
            NotificationPermission(),
            { onNotificationPermissionGranted() },
            { onNotificationPermissionDenied() }
        )
    }

    /** 重新读取权限状态，有变化时更新 UI 当前展示值。 */
    fun refreshPermissionState() {
        val notificationPermissionManager = NotificationPermission()
        val batteryPermissionManager = BatteryOptimizationPermission()
        val isNotificationGranted = notificationPermissionManager.isGranted(appContext)
        val isBatteryOptimizationGranted = batteryPermissionManager.isGranted(appContext)
        // Falls back to both false when nothing has been published yet. With that fallback, a
        // fresh read of both false counts as unchanged and publishes nothing.
        val current = _permissionState.value ?: PermissionState(
            isNotificationGranted = false,
            isBatteryOptimizationGranted = false
        )
        // Skipping equal values avoids a redundant LiveData emission. For example, current (true,
        // false) and fresh reads (true, true) differ in the battery flag, so a copy with both true
        // is published.
        if (current.isNotificationGranted == isNotificationGranted && current.isBatteryOptimizationGranted == isBatteryOptimizationGranted) {
            return
        }

        _permissionState.value = current.copy(
            isNotificationGranted = isNotificationGranted,
            isBatteryOptimizationGranted = isBatteryOptimizationGranted
        )
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Re-reads on every resume, so changes made in system settings while the page was in the
        // background show up on return.
        refreshPermissionState()
    }
}
