package com.solviria.app.page.external

import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.di.AppContainer
import kotlinx.coroutines.flow.StateFlow

/** True once the app's start-up work is done (the app's container is always an [AppContainer]). */
fun BaseAppContainer.initState(): StateFlow<Boolean> = (this as AppContainer).initState()
