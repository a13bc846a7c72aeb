package com.solviria.app.page.profile

import com.solviria.app.data.model.domain.AppVersionInfo
import com.solviria.app.data.repository.upgrade.IUpgradeRepository
import kotlinx.coroutines.flow.StateFlow

/** The newest version the server offers, as the profile page reads it. */
val IUpgradeRepository.appVersionInfo: StateFlow<AppVersionInfo> get() = getAppVersionInfo()
