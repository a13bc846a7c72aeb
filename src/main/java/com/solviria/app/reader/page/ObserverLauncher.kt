/*
 * Starts the fragment's observers. Locator and UI state flows run in the given scope, and
 * reader-ready collection runs in a child coroutine.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class ObserverLauncher(
    private val fragment: VisualReaderFragment,
) {
    suspend fun launchObservers(scope: CoroutineScope) {
        fragment.navigator.currentLocator
            .onEach { fragment.applyLocator(it) }
            .launchIn(scope)

        fragment.viewModel.onUiStateChanged()
            .onEach { fragment.applyUiState(it) }
            .launchIn(scope)

        scope.launch {
            ReaderReadyCollector(fragment).collectReaderReady(this)
        }

        // This collects in the calling coroutine, so it must come last, or the launches above
        // would wait for it.
        UiVisibilityCollector(fragment).collectUiVisibility()
    }
}
