/*
 * Suspends while collecting the service's in-flow flag into ValneTroFlowCollector, which pauses
 * TTS when the flag is true.
 */
package com.solviria.app.di

import com.solviria.feature.valnetro.impl.ValneTroServiceImpl

suspend fun collectInValneTroFlow(valneTroService: ValneTroServiceImpl, container: AppContainer) {
    valneTroService.isInValneTroFlow().collect(ValneTroFlowCollector(container))
}
