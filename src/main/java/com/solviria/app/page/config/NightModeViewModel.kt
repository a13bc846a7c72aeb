/*
 * The page reads one integer LiveData fed by the repository's night mode flow, and its three
 * actions only ask the repository to store a mode.
 */
package com.solviria.app.page.config

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.syncFrom
import com.solviria.app.data.repository.config.AppConfigRepository
import kotlinx.coroutines.launch

/** 夜间模式页 ViewModel：0 跟随系统，1 日间，2 夜间，写入配置后由 nightModeFlow 回传。 */
class NightModeViewModel(
    private val appConfigRepository: AppConfigRepository,
) : BaseViewModel() {

    /**
     * Starts at 0 and holds that value until the flow's first emission arrives.
     */
    private val _nightModeState = MutableLiveData(0)
    val nightModeState: LiveData<Int> = _nightModeState

    init {
        viewModelScope.launch {
            appConfigRepository.nightModeFlow.collect { _nightModeState.syncFrom(it) }
        }
    }

    fun selectLightMode() = saveNightMode(1)

    fun selectNightMode() = saveNightMode(2)

    /** Turning the follow switch off keeps the day look until a theme is picked. */
    fun setFollowSystem(follow: Boolean) = saveNightMode(if (follow) 0 else 1)

    /**
     * Each call launches its own write, and nightModeState is never set directly here.
     */
    private fun saveNightMode(mode: Int) {
        viewModelScope.launch { appConfigRepository.saveNightMode(mode) }
    }
}
