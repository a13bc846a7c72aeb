/*
 * Launches three independent collectors in the receiver scope, wiring sync navigation events, TTS
 * positions and overlay visibility to the fragment.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.initListenReadSync(fragment: VisualReaderFragment) {
    launch {
        fragment.viewModel.listenReadSyncManager.navigationEvents.collect(NavigationEventCollector(fragment))
    }

    launch {
        // When there is no TTS view model, nothing is collected.
        fragment.viewModel.getTtsViewModel()?.positionFlow?.collect(ChunkNavigationCollector(fragment))
    }

    launch {
        fragment.viewModel.listenReadSyncManager.visibilityFlow.collect(VisibilityCollector(fragment))
    }
}
