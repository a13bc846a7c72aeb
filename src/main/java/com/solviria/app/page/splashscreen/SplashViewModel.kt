/*
 * Picks the screen that follows the splash, as soon as the view model is created. If the guide
 * page has not been shown yet, it opens GuideActivity and stops. Otherwise it waits on initState
 * and opens HomeActivity once that flow holds true. Both paths finish the splash after navigating.
 */
package com.solviria.app.page.splashscreen

import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.page.guide.GuideActivity
import com.solviria.app.page.home.HomeActivity
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger

class SplashViewModel(
    private val initState: StateFlow<Boolean>,
    private val appConfigRepository: IAppConfigRepository,
) : BaseViewModel() {

    init {
        viewModelScope.launch {
            val hasShownGuidePage = appConfigRepository.hasShownGuidePage()
            Logger.debug(logTag, "init: hasShownGuidePage=$hasShownGuidePage")
            if (!hasShownGuidePage) {
                Logger.info(logTag, "navigate to GuideWelcome page")
                navigate(GuideActivity.createDefaultLaunchIntent())
                finish()
                // Returning here means initState is never collected on the guide path.
                return@launch
            }
            // Collection runs until viewModelScope is cancelled. False values are ignored, and a
            // StateFlow re-emits true only after passing through false.
            initState.collect { initialized ->
                if (initialized) {
                    Logger.info(logTag, "navigate to home page")
                    navigate(HomeActivity.buildLaunchIntent())
                    finish()
                }
            }
        }
    }
}
